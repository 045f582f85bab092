/*
 * Declares an empty class with no fields or methods.
 */
package com.quavavo.health.util;

public class NetUtil {
}
