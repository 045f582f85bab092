package com.calnenex.process;

/**
 * Sample-by-sample control of the signal processors: rates and body parameters first, then ECG and
 * accelerometer samples one at a time; results go to the SignalProcessorOutput.
 */
public interface SignalProcessorController {
    void setAccSample(int hz);

    void setAccParam(int height, int weight, int age);

    void setEcgSample(int hz);

    void setThreshoid(int th);

    void clear();

    int getVersion();

    void setOutput(SignalProcessorOutput output);

    void addAccData(short x, short y, short z);

    void addEcgData(short s);
}
