/*
 * Declares a class with no fields or methods.
 */
package com.valbedor.common.buffer;

public class RecordWriter {

}
