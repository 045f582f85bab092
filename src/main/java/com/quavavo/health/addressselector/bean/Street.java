/*
 * Plain holder for a street's numeric id, code and name.
 */
package com.quavavo.health.addressselector.bean;

public class Street {
    public int id;
    public String code;
    public String name;
}
