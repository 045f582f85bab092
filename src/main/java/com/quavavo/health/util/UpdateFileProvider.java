/*
 * Subclasses the support library FileProvider without adding or overriding members.
 */
package com.quavavo.health.util;

import android.support.v4.content.FileProvider;

public class UpdateFileProvider extends FileProvider {

}
