/*
 * Declares an empty class with no fields or methods.
 */
package com.valbedor.common;

public class ViewBuffer {
}
