/*
 * Checked exception for an unrecognized file, built either from the file or from a reader.
 */
package com.valbedor.file.exception;

import com.valbedor.file.StreamReader;

import java.io.File;

public class UnknowFileException extends MedFileException {


	private static final long serialVersionUID = -4427570958671835843L;
	File file;

	public UnknowFileException(File file) {
		super("UnknowFileException " + file.toString());
		this.file = file;
	}

	public UnknowFileException(StreamReader reader){
		// This form stores no file, so getFile returns null for exceptions built from a reader.
		super("UnknowFileException " + reader.hashCode());
	}

	public File getFile() {
		return file;
	}
}
