/*
 * Holds a report subject's id, name, sex and age as strings.
 */
package com.valbedor.paper;

public class ReportProfile {
    public String id = "";
    public String name = "";
    public String sex = "";
    public String age = "";
    public ReportProfile(){

    }

}
