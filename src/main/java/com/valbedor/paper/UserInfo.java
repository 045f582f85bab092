/*
 * Holds time, id, name, sex, age and hr strings, each empty by default.
 */
package com.valbedor.paper;

public class UserInfo {
    public String time = "";
    public String id = "";
    public String name = "";
    public String sex = "";
    public String age = "";
    public String hr = "";

    public UserInfo(){

    }
}
