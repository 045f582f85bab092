/*
 * Holds the twelve leads of one record as separate int arrays so the whole set can go into a
 * Bundle as one Serializable. Each setter stores the array it is given, not a copy.
 */
package com.quavavo.health.util;

import java.io.Serializable;

/**
 * The twelve leads of one record, handed on in a Bundle.
 */
public class EcgDataParam implements Serializable {
    /**
     * Leads in the order I, II, III, aVR, aVL, aVF, V1 to V6; a lead never set stays null.
     */
    private int[] intI;
    private int[] intII;
    private int[] intIII;
    private int[] intAvr;
    private int[] intAvl;
    private int[] intAvf;
    private int[] intV1;
    private int[] intV2;
    private int[] intV3;
    private int[] intV4;
    private int[] intV5;
    private int[] intV6;

    /**
     * No check is made, so null or arrays of different lengths are kept as given.
     */
    public void setIntI(int[] intI) {
        this.intI = intI;
    }

    public void setIntII(int[] intII) {
        this.intII = intII;
    }

    public void setIntIII(int[] intIII) {
        this.intIII = intIII;
    }

    public void setIntAvr(int[] intAvr) {
        this.intAvr = intAvr;
    }

    public void setIntAvl(int[] intAvl) {
        this.intAvl = intAvl;
    }

    public void setIntAvf(int[] intAvf) {
        this.intAvf = intAvf;
    }

    public void setIntV1(int[] intV1) {
        this.intV1 = intV1;
    }

    public void setIntV2(int[] intV2) {
        this.intV2 = intV2;
    }

    public void setIntV3(int[] intV3) {
        this.intV3 = intV3;
    }

    public void setIntV4(int[] intV4) {
        this.intV4 = intV4;
    }

    public void setIntV5(int[] intV5) {
        this.intV5 = intV5;
    }

    public void setIntV6(int[] intV6) {
        this.intV6 = intV6;
    }
}
