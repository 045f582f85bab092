package com.calnenex.hrv;

/**
 * HRV 计算库接口，输入为 NN 间期（单位 s）
 */
public interface HrvLibInterface {

    /**
     * 计算一段 NN 间期的时域、频域参数
     */
    HrvResult hrvResultInputNN(double[] nn);

    /**
     * 计算全程 NN 间期的参数及心率统计
     */
    HrvSummary hrvSummaryInputNN(double[] nn);

    void clear();

    String name();

    String version();
}
