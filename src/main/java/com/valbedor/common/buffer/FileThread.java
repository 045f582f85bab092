package com.valbedor.common.buffer;

import android.util.Log;

import com.valbedor.common.Collector;
import com.valbedor.file.FileRecord;
import com.valbedor.file.packages.AccAnalysisResultPackageEncode;
import com.valbedor.file.packages.AccPackageEncode;
import com.valbedor.file.packages.EcgAnalysisResultFileData;
import com.valbedor.file.packages.EcgAnalysisResultPackageEncode;
import com.valbedor.file.packages.EcgPackageEncode;
import com.valbedor.file.packages.TempPackageEncode;
import com.valbedor.param.ecg.EcgAnalysisSimpleResult;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads DataWriter's ring and writes the record through a FileWriteControl. Nothing is written
 * before the first file-start record; each later one starts the next file. ECG samples are
 * counted per file, and every sampling-rate worth of them makes one second: its ECG,
 * accelerometer and temperature packages, the beat results that arrived in it and the last motion
 * state go out together, then the second is flushed. Stored ECG samples are 12-bit around 2048,
 * and a beat's R position counts samples from the start of its file.
 */
public class FileThread extends BufferReadThread {
    private final FileWriteControl fileWriteControl = new FileWriteControl();

    private boolean fileOpen = false;
    private int ecgSample = 200;
    private int secondSamples = 0;
    private long fileFirstEcgNum = -1;
    private EcgPackageEncode ecgEncoder;
    private AccPackageEncode accEncoder = new AccPackageEncode();
    private TempPackageEncode tempEncoder = new TempPackageEncode();
    private ArrayList<byte[]> beatPackages = new ArrayList<>();
    private double[] motionState;

    public FileThread() {
        setName("FileThread");
        setFps(50);
    }

    public void setInsertRecordCallback(RecordUpdateListener insertRecordCallback) {
        fileWriteControl.setInsertRecordCallback(insertRecordCallback);
    }

    @Override
    public void readframe() {
        while (true) {
            dataStruct.clear();
            long readNum = readAble.read(readPosition, dataStruct);
            if (dataStruct.isNoData()) return;
            // an older number is a slot the writer has not reached again on this round
            if (readNum < lastPackage.lastPackageNum) return;
            try {
                write(dataStruct);
            } catch (Exception e) {
                Log.e("FileThread", "write", e);
                fileWriteControl.recordError(e);
            }
            lastPackage.lastPackageNum = readNum;
            readPosition++;
            if (readPosition >= readAble.length()) {
                readPosition = 0;
            }
        }
    }

    private void write(DataStruct ds) throws IOException {
        int type = ds.getType();
        if (type == DataStruct.PACKAGE_ID_ECG_ANALYSIS_START) {
            // the second in progress belongs to the file that ends here
            endSecond();
            fileWriteControl.start((FileRecord) ds.getData());
            fileOpen = true;
            ecgSample = Collector.getShareCollector().getmEcgSamplingFrequency();
            secondSamples = 0;
            fileFirstEcgNum = -1;
            return;
        }
        if (!fileOpen) {
            return;
        }
        switch (type) {
            case DataStruct.PACKAGE_ID_ECG_1:
            case DataStruct.PACKAGE_ID_ECG_3:
            case DataStruct.PACKAGE_ID_ECG_8:
            case 3:
                if (ds.getData() instanceof short[]) {
                    short[] data = (short[]) ds.getData();
                    short[] stored = new short[data.length];
                    for (int i = 0; i < data.length; i++) {
                        stored[i] = (short) (data[i] + 2048);
                    }
                    if (ecgEncoder == null || ecgEncoder.getId() != type) {
                        ecgEncoder = new EcgPackageEncode((byte) type);
                    }
                    if (fileFirstEcgNum < 0) {
                        fileFirstEcgNum = ds.getPackageGroupNum();
                    }
                    ecgEncoder.addEcgData(stored);
                    if (++secondSamples >= ecgSample) {
                        endSecond();
                    }
                }
                break;
            case DataStruct.PACKAGE_ID_ECG_ANALYSIS_RESULT:
                if (ds.getData() instanceof EcgAnalysisSimpleResult) {
                    addBeat((EcgAnalysisSimpleResult) ds.getData(), ds.getPackageGroupNum());
                }
                break;
            case DataStruct.PACKAGE_ID_ACCELERATION:
                short[] acc = (short[]) ds.getData();
                accEncoder.addAccData(acc[0], acc[1], acc[2]);
                break;
            case DataStruct.PACKAGE_ID_TEMPERATURE:
                tempEncoder.addTempData((Short) ds.getData());
                break;
            case DataStruct.PACKAGE_ID_ACC_ANALYSIS_RESULT:
                motionState = (double[]) ds.getData();
                break;
            case DataStruct.PACKAGE_ID_TOUCH:
                fileWriteControl.touchEvent();
                break;
        }
    }

    /**
     * The result was stored with the group number of the sample at which it was found, which lies
     * lastDataIndex - packageIndex samples after the R peak.
     */
    private void addBeat(EcgAnalysisSimpleResult result, long groupNum) {
        EcgAnalysisResultFileData earfd = result.earfd;
        if (earfd == null || fileFirstEcgNum < 0) {
            return;
        }
        long rPosition = groupNum - (result.lastDataIndex - result.packageIndex) - fileFirstEcgNum;
        earfd.rPositionPoint = (int) Math.max(0, rPosition);
        earfd.rPositionMs = (int) (earfd.rPositionPoint * 1000L / ecgSample);
        EcgAnalysisResultPackageEncode encoder = new EcgAnalysisResultPackageEncode();
        encoder.addEcgAnalysisResultData(earfd);
        beatPackages.add(encoder.getPackage());
    }

    private void endSecond() throws IOException {
        if (!fileOpen || secondSamples == 0) {
            return;
        }
        if (ecgEncoder != null) {
            fileWriteControl.addBytes(ecgEncoder.getId(), ecgEncoder.getPackage());
        }
        fileWriteControl.addBytes(accEncoder.getId(), accEncoder.getPackage());
        fileWriteControl.addBytes(tempEncoder.getId(), tempEncoder.getPackage());
        for (byte[] beat : beatPackages) {
            fileWriteControl.addBytes(DataStruct.PACKAGE_ID_ECG_ANALYSIS_RESULT, beat);
        }
        beatPackages.clear();
        double[] motion = motionState;
        if (motion != null && motion.length >= 5) {
            AccAnalysisResultPackageEncode encoder = new AccAnalysisResultPackageEncode();
            encoder.addAccAnalysisResult((int) motion[0], (int) motion[1], (int) motion[2], (int) motion[3], (int) motion[4]);
            fileWriteControl.addBytes(encoder.getId(), encoder.getPackage());
            motionState = null;
        }
        fileWriteControl.flush();
        secondSamples = 0;
    }

    /**
     * Takes what the writer left in the ring, ends the last second and closes the record.
     */
    @Override
    protected void onFinish() throws IOException {
        super.onFinish();
        readframe();
        try {
            endSecond();
        } finally {
            if (fileOpen) {
                fileOpen = false;
                fileWriteControl.close();
            }
        }
    }
}
