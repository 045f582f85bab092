/*
 * Holds the library's version, last-edit and document fields as static strings and joins them into
 * one tagged string on demand.
 */
package com.valbedor.audio;

public class Version {
    /**
     * These fields are public and not final, so any caller can reassign them; getString and the
     * getters read whatever values they hold at call time.
     */
    public static String Version = "0.1.9";
    public static String LastEdit = "2015.01.08";
    public static String document = "1.2";

    /**
     * Joins the fields in the order Version, LastEdit, document, separated by underscores, so the
     * result always has exactly two underscores unless a field contains one itself.
     */
    public static String getString() {
        return Version + "_" + LastEdit + "_" + document;
    }

    public static String getVersion() {
        return Version;
    }

    public static String getLastEdit() {
        return LastEdit;
    }

    public void ver20130516(){
    }
    public void ver20130708(){
    }
    public void ver20130712(){
    }
    public void ver20130716(){
    }
    public void ver20130815(){
    }
    public void ver20130822(){
    }
    public void ver20130827(){
    }
    public void ver20131010(){
    }
    public void ver20131024(){
    }
    public void ver20131028(){
    }
    public void ver20131120(){
    }
    public void ver20131130(){
    }
    public void ver20131127(){
    }
    public void ver20140402(){
    }
    public void ver20140414(){
    }
    public void ver20140816(){
    }
    public void ver20150108(){
    }
}
