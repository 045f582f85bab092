/*
 * Base checked exception for this package's file errors, carrying only a message.
 */
package com.valbedor.file.exception;

public class MedFileException extends Exception {

	public MedFileException(String detailMessage) {
		super(detailMessage);
	}
}
