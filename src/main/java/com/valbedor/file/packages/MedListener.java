/*
 * Empty class that declares no fields or methods.
 */
package com.valbedor.file.packages;

public class MedListener {
}
