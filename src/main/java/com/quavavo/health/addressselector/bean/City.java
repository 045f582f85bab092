/*
 * Plain holder for a city's numeric id, code and name.
 */
package com.quavavo.health.addressselector.bean;

public class City {
    public int id;
    public String code;
    public String name;
}
