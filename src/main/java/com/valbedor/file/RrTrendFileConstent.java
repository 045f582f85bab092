/*
 * Constants for RR trend files: name affixes, a marker value and bytes per point.
 */
package com.valbedor.file;

public interface RrTrendFileConstent {
    String head = "RR";
    String tail = ".rr";
    short R_TYPE_N = Short.MIN_VALUE;
    /**
     * RR文件中每个点的字节数，short-2个字节
     */
    int RR_BYTES = 2;
}
