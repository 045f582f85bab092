/*
 * Packs files and directory trees into a zip archive, and extracts archives into a folder. Packing
 * goes through the stream overload of ZipFiles, which recurses into directories with a growing
 * entry-name prefix; the File overload only opens and closes the stream around it. Extraction
 * resolves each entry against the destination, rejects any that lands outside it, creates parent
 * folders and copies file contents. isDir decides from the archive's first entry alone.
 */
package com.calnenex.osdk.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Zip文件处理工具类。
 */
public class ZipUtil {

    /**
     * 将给定的文件压缩成zip文件。
     * @param descFile 压缩后的文件
     * @param pathName 给定的目录
     * @param srcFiles 给定的源文件
     * @throws java.io.IOException
     */
    public static void ZipFiles(File descFile, String pathName, File... srcFiles) throws IOException {
        // Creates or truncates descFile. The stream is closed once writing ends, also on
        // failure.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(descFile));
        try {
            ZipFiles(out, pathName, srcFiles);
        } finally {
            out.close();
        }
    }

    /**
     * 将给定的源文件写入zip输出流，目录会递归写入。
     * @param out 压缩后输出的文件
     * @param pathName 给定的目录
     * @param srcFiles 给定的源文件
     */
    public static void ZipFiles(ZipOutputStream out, String pathName, File... srcFiles) {
        // Normalises the prefix: '*' becomes '/' and a trailing '/' is added. So "data" gives
        // "data/", and an empty prefix gives "/", producing entries such as "/report.xml".
        pathName = pathName.replaceAll("\\*", "/");
        if (!pathName.endsWith("/")) {
            pathName += "/";
        }
        // One 1024-byte buffer serves every plain file at this level; each recursive call
        // allocates its own.
        byte[] buf = new byte[1024];
        try {
            for (int i = 0; i < srcFiles.length; i++) {
                if (!srcFiles[i].isDirectory()) {
                    FileInputStream in = new FileInputStream(srcFiles[i]);
                    try {
                    // The entry name is the prefix plus the file's bare name, so the folders in
                    // the source path are not stored.
                    out.putNextEntry(new ZipEntry(pathName + srcFiles[i].getName()));
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    out.closeEntry();
                    } finally {
                    in.close();
                    }
                } else {
                    // listFiles returns null when the listing fails, which ends in the
                    // RuntimeException below.
                    File[] files = srcFiles[i].listFiles();
                    String pathNamei = srcFiles[i].getName().replaceAll("\\*", "/");
                    if (!pathNamei.endsWith("/")) {
                        pathNamei += "/";
                    }
                    // A directory gets its own entry ending in '/' that is left open; the next
                    // putNextEntry or closing the stream closes it.
                    out.putNextEntry(new ZipEntry(pathName + pathNamei));
                    // Children go under the extended prefix, so folder "img" under "data/" yields
                    // entries "data/img/...".
                    ZipFiles(out, pathName + pathNamei, files);
                }
            }
        } catch (Exception e) {
            // Any failure is printed and stops the remaining files at this level; it is then
            // rethrown unchecked so the caller is told.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * unZip 的重载函数。
     * @param zipPath 压缩文件路径
     * @param path 需要解压出来的文件路径-不包含文件名
     * @throws java.io.IOException
     */
    public static void unZipFiles(String zipPath, String path) throws IOException {
        File file = new File(zipPath);
        unZipFiles(file, path);
    }

    /**
     * 压缩文件中，是目录的文件类型的判断。
     * @param zipFile 压缩文件
     * @throws java.io.IOException
     */
    public static boolean isDir(File zipFile) throws IOException {
        // Only the first entry is examined. A '/' anywhere in its name gives true, an empty
        // archive gives false, and each of these branches closes the archive.
        ZipFile zip = new ZipFile(zipFile);
        Enumeration<? extends ZipEntry> enumeration = zip.entries();
        if (enumeration.hasMoreElements()) {
            ZipEntry entry = enumeration.nextElement();
            String zipEntryName = entry.getName();
            if (zipEntryName.contains("/")) {
                zip.close();
                return true;
            }
            zip.close();
            return false;
        } else {
            zip.close();
        }
        return false;
    }

    /**
     * 解压 zip 文件。
     * @param zipFile 压缩文件
     * @param descDir 需要解压出来的文件路径-不包含文件名
     * @throws java.io.IOException
     */
    @SuppressWarnings("rawtypes")
    public static void unZipFiles(File zipFile, String descDir) throws IOException {
        File pathFile = new File(descDir);
        if (!pathFile.exists()) {
            pathFile.mkdirs();
        }
        // The canonical base with a trailing separator is the prefix every target must start with.
        // Without the separator, "/x/out" would also admit "/x/output".
        String basePath = pathFile.getCanonicalPath();
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        ZipFile zip = new ZipFile(zipFile);
        try {
        for (Enumeration entries = zip.entries(); entries.hasMoreElements(); ) {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            String zipEntryName = entry.getName();
            InputStream in = zip.getInputStream(entry);
            // Target paths are built by plain concatenation, so descDir needs a trailing '/'. For
            // example, "/x/out" plus "a.txt" gives "/x/outa.txt", which fails the check below.
            zipEntryName = (descDir + zipEntryName).replaceAll("\\*", "/");
            String entryPath = new File(zipEntryName).getCanonicalPath();
            // An entry resolving outside the destination, for example through "../", aborts the
            // whole extraction; files from earlier entries stay on disk.
            if (!entryPath.equals(basePath) && !entryPath.startsWith(basePrefix)) {
                in.close();
                zip.close();
                throw new IOException("Invalid zip entry: " + entry.getName());
            }

            // 判断路径是否存在,不存在则创建文件路径
            File file = new File(zipEntryName.substring(0, zipEntryName.lastIndexOf('/')));
            if (!file.exists()) {
                file.mkdirs();
            }
            // 判断文件全路径是否为文件夹,如果是上面已经创建,不需要解压
            if (new File(zipEntryName).isDirectory()) {
                continue;
            }
            // An existing file at the target path is overwritten.
            OutputStream out = new FileOutputStream(zipEntryName);
            try {
            byte[] buf1 = new byte[1024];
            int len;
            while ((len = in.read(buf1)) > 0) {
                out.write(buf1, 0, len);
            }
            } finally {
            in.close();
            out.close();
            }
        }
        } finally {
            // Runs on every path, including after the explicit close on the rejection path.
            zip.close();
        }
    }

    public static void main(String[] args) throws IOException {
        ArrayList<String> mainFiles = new ArrayList<String>();
        ArrayList<String> subfiles = new ArrayList<String>();
        ArrayList<String> subfiles2 = new ArrayList<String>();

        mainFiles.add("D:/20150129101935/10-19-36-588fabca-7633-431b-ab3a-c9bf2d78a13f_main.MED");

        subfiles.add("D:/20150129101935/10-20-14-c6b4626f-1574-43e2-800a-6807453b7bf5_main.MED");
        subfiles.add("D:/20150129101935/10-20-14-c6b4626f-1574-43e2-800a-6807453b7bf5_trend.MED");

        subfiles2.add("D:/20150129101935/10-22-40-87a4f621-1110-42dd-9fa5-04fec9cac98c_main.MED");

        File[] files = new File[mainFiles.size() + subfiles.size() + subfiles2.size()];
        for (int i = 0; i < mainFiles.size(); i++) {
            files[i] = new File(mainFiles.get(i));
        }
        for (int i = 0; i < subfiles.size(); i++) {
            files[mainFiles.size() + i] = new File(subfiles.get(i));
        }
        for (int i = 0; i < subfiles2.size(); i++) {
            // Entries of subfiles2 go to index mainFiles.size() + i + subfiles2.size() + 1. With
            // sizes 1, 2 and 1 this is 3, the array's last slot.
            files[mainFiles.size() + i + subfiles2.size() + 1] = new File(subfiles2.get(i));
        }

        for (int i = 0; i < files.length; i++) {
        }

        unZipFiles(new File("d:/1935.zip"), "d:/1935/");
    }
}
