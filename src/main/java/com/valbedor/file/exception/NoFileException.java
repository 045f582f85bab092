/*
 * Checked exception that keeps the missing file and includes its path in the message.
 */
package com.valbedor.file.exception;

import java.io.File;

public class NoFileException extends MedFileException {
	
	private static final long serialVersionUID = -400553013378165085L;
	File file;

	public NoFileException(File idxfile) {
		super("NoIndexFileException " + idxfile.toString());
		this.file = idxfile;
	}

	public File getFile() {
		return file;
	}
}
