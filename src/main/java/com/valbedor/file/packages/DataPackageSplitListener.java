/*
 * Receives each framed package's id byte and payload from the splitter.
 */
package com.valbedor.file.packages;

public interface DataPackageSplitListener
{
	boolean addPackage(byte packageid, byte[] pd);
}
