/*
 * Checks that EcgFile writes an EcgDataSource and reads it back with the same rate and with its
 * packages joined in order, including after the buffer has grown. It also checks refusals: an
 * empty source is not written and leaves no file behind, a rate of 0 throws
 * IllegalArgumentException, and a file that starts with other bytes makes read throw IOException.
 */
package com.quavavo.health.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EcgFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writtenRecordReadsBackWithItsSamplesAndRate() throws IOException {
        // At 2 Hz the buffer starts with room for 120 samples, so the third package makes it grow.
        EcgDataSource source = new EcgDataSource(1700000000000L, 2);
        int[] all = new int[150];
        for (int i = 0; i < all.length; i++) {
            // The values run from -300 at i = 0 to 743 at i = 149, so negative numbers are
            // round-tripped as well.
            all[i] = i * 7 - 300;
        }
        source.addPackage(Arrays.copyOfRange(all, 0, 50));
        source.addPackage(Arrays.copyOfRange(all, 50, 120));
        source.addPackage(Arrays.copyOfRange(all, 120, 150));
        File file = new File(tmp.getRoot(), "1700000000000.ecg");

        assertTrue(EcgFile.write(file, source));
        EcgDataSource read = EcgFile.read(new FileInputStream(file));

        assertEquals(2, read.getSample());
        // A start second of 0 returns the whole record.
        assertArrayEquals(all, read.getInterceptEcgData(0));
        // From second 10 on: samples 20 to the end.
        assertArrayEquals(Arrays.copyOfRange(all, 20, 150), read.getInterceptEcgData(10));
    }

    @Test
    public void emptyRecordBadRateAndForeignFileAreRefused() throws IOException {
        File empty = new File(tmp.getRoot(), "empty.ecg");
        // A source with a time and a rate but no packages is refused, and the file is never
        // created.
        assertFalse(EcgFile.write(empty, new EcgDataSource(0L, 250)));
        assertFalse(empty.exists());

        try {
            new EcgDataSource(0L, 0);
            fail("a sample rate of 0 must be refused");
        } catch (IllegalArgumentException expected) {
        }

        File png = tmp.newFile("x.png");
        FileOutputStream out = new FileOutputStream(png);
        // The bytes begin with the PNG signature, not a record header.
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 0, 0, 0, 0});
        out.close();
        try {
            EcgFile.read(new FileInputStream(png));
            fail("a file that is not a record must be refused");
        } catch (IOException expected) {
        }
    }
}
