package com.quavavo.health.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A single-lead record file (.ecg), big-endian: the marker "ECG1", the start time in millis
 * (long), the sample rate (int), the sample count (int), then each sample as an int.
 */
public class EcgFile {
    private static final int MARKER = 0x45434731;

    /**
     * Returns false and writes nothing when the record holds no samples.
     */
    public static boolean write(File file, EcgDataSource source) throws IOException {
        int size = source.getSize();
        if (size == 0) {
            return false;
        }
        int[] data = source.getData();
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            out.writeInt(MARKER);
            out.writeLong(source.getStartTime());
            out.writeInt(source.getSample());
            out.writeInt(size);
            for (int i = 0; i < size; i++) {
                out.writeInt(data[i]);
            }
        } finally {
            out.close();
        }
        return true;
    }

    /**
     * Reads a file written by write and closes the stream. Anything else, or a file cut short,
     * throws IOException.
     */
    public static EcgDataSource read(FileInputStream input) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(input));
        try {
            if (in.readInt() != MARKER) {
                throw new IOException("not an ecg file");
            }
            long startTime = in.readLong();
            int sample = in.readInt();
            int size = in.readInt();
            if (sample <= 0 || size < 0) {
                throw new IOException("bad ecg header");
            }
            int[] data = new int[size];
            for (int i = 0; i < size; i++) {
                data[i] = in.readInt();
            }
            return new EcgDataSource(startTime, sample, data);
        } finally {
            in.close();
        }
    }
}
