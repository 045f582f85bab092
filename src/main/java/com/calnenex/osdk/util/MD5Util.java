/*
 * Computes MD5 digests of a UTF-8 string or of a file's contents and renders the 16 digest bytes
 * through toHex as 32 lowercase hex digits. Each failure is logged through EcgLog and reported as
 * null instead of being thrown.
 */
package com.calnenex.osdk.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要，结果为32位小写十六进制字符串
 */
public class MD5Util {

    /**
     * Indexed by a 4-bit value to give its lowercase hex digit.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * 字符串(UTF-8)的MD5，用于登录、注册时的密码
     */
    public static String getMD5(String str) {
        // Null input gives null rather than a digest.
        if (str == null) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return toHex(md.digest(str.getBytes("UTF-8")));
        } catch (Exception e) {
            EcgLog.je("MD5Util", e);
            return null;
        }
    }

    /**
     * 文件的MD5，读取失败时返回null
     */
    public static String getFileMD5String(File file) {
        InputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            // Hashes in 8 KB chunks, so a file is never loaded whole.
            byte[] buffer = new byte[8192];
            int len;
            // The loop ends when read returns -1 at end of file; only the len valid bytes of each
            // chunk feed the digest.
            while ((len = in.read(buffer)) > 0) {
                md.update(buffer, 0, len);
            }
            return toHex(md.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            EcgLog.je("MD5Util", e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static String toHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask drops sign-extended bits: byte 0xA5 is -91, -91 >> 4 is -6, and -6 & 0x0F
            // is 10, giving 'a'; then 0xA5 & 0x0F gives '5'.
            out[i * 2] = HEX[(bytes[i] >> 4) & 0x0F];
            out[i * 2 + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(out);
    }
}
