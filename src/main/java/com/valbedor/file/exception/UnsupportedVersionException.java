/*
 * Checked exception that records the version byte that cannot be read and returns it through
 * getVer.
 */
package com.valbedor.file.exception;

/**
 * 当前版本无法读取该格式的数据
 *
 */
public class UnsupportedVersionException extends MedFileException {


	private static final long serialVersionUID = 3424188114916532337L;
	byte ver;

	public UnsupportedVersionException(byte ver) {
		super("UnknowFileException ver=" + ver);
		this.ver = ver;
	}

	/**
	 * @return 文件的版本号
	 */
	public byte getVer() {
		return ver;
	}
}
