/*
 * Declares an empty public class with no fields or methods.
 */
package com.valbedor.paper;

public class PdfMaker {
}
