/*
 * Content subtype for PDF pages; adds no fields or methods.
 */
package com.calnenex.report.page;

import com.valbedor.paper.Content;

public class PdfPage extends Content {
}
