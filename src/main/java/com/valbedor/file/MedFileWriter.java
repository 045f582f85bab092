/*
 * Writes a MED file in steps. createFile writes the serialized header and a two-byte packet count
 * of 0; when the header asks for an index it also writes a table of FILE_MAX_SECONDS zero ints and
 * opens a side .index file. Callers then add data with appendbytes and record positions with
 * addindex, which writes the current main-file pointer to the index file. close goes back to just
 * after the header to store indexCount, copies the index file's content into the main file through
 * appendbytes and deletes it; repairFile does the same finishing steps from a MED file and its
 * .index file on disk. createFile, addindex, appendbytes, flush, close and delete synchronize on
 * the instance.
 */
package com.valbedor.file;

import com.valbedor.file.exception.NoFileException;
import com.valbedor.file.exception.UnknowFileException;
import com.valbedor.file.exception.UnsupportedVersionException;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

/**
 * MED格式文件写入
 *
 **/
public class MedFileWriter {
    String tag;

    /**
     * Ids of the header's data types, filled once by the constructor; later changes to the
     * header's arrays are not reflected here.
     */
    HashSet<Byte> typeSet = new HashSet<Byte>();
    Header header;
    Writer mainWriter;
    /**
     * Starts at -1 and rises by one on each addindex call, so after three calls close writes 2.
     */
    short indexCount = -1;
    /**
     * Byte length of the serialized header, which is also the offset of the packet-count short
     * that close overwrites.
     */
    long headLength;// 文件头长度
    Writer indexWriter;// 索引文件

    public MedFileWriter(Header header) {
        this.header = header;
        initTypeList();
    }

    /**
     * header.dataTypeArrayIds must be non-null here, so the header needs its types before the
     * writer is built.
     */
    private void initTypeList() {
        byte[] ids = header.dataTypeArrayIds;
        for (int i = 0; i < ids.length; i++) {
            typeSet.add(ids[i]);
        }
    }

    public boolean typeInFile(byte id) {
        return typeSet.contains(id);
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Must run before the other writer methods, since they use mainWriter. The main file is named
     * fullName plus ".MED" and the index file fullName plus ".index". With an index, the reserved
     * table adds 14400 zero bytes after the count.
     */
    public void createFile(String fullName) throws IOException {
        synchronized (this) {
            System.out.println("createFile  --name="+fullName);
            mainWriter = new Writer();
            mainWriter.setTag(tag + " main ");
            boolean createok=mainWriter.createFile(fullName + "." + Header.SIGN);
            System.out.println("createFile  --createok="+createok);
            mainWriter.open();
            byte[] headbytes = header.makePackageBytes();
            mainWriter.appendbytes(headbytes);
            headLength = headbytes.length;
            mainWriter.appendShort(0);// 包个数
            if (header.indexExist == Header.INDEX_EXIST) {
                for (long i = 0; i < Header.FILE_MAX_SECONDS; i++) {
                    mainWriter.appendInt(0);
                }
                // 索引文件
                indexWriter = new Writer();
                indexWriter.setTag(tag + " index ");
                indexWriter.createFile(fullName + ".index");
                indexWriter.open();

            }
            mainWriter.flush();
        }
    }

    public String getFullName()
    {
        return  mainWriter.getFullName();
    }

    /**
     * Stores the main-file pointer truncated to an int, with the top bit set when lithChanged is
     * true; for example, pointer 0x1234 becomes 0x80001234. indexCount grows even when there is no
     * index file.
     */
    public synchronized void addindex(boolean lithChanged) throws IOException {
        if(indexWriter!=null)
        {
            int index = (int) mainWriter.getPointer();
            if (lithChanged) {

                index|=0x80000000;

            }
            indexWriter.writeInt(index);
        }

        indexCount++;

    }

    public synchronized void appendbytes(byte[] src) throws IOException {
        mainWriter.appendbytes(src);

    }

    public synchronized void flush() throws IOException {
        mainWriter.flush();

    }

    /**
     * The count is written into the slot after the header first, and the index content is copied
     * after that. The index file is read in 1024-byte chunks, and only the i bytes actually read
     * are passed on.
     */
    public void close() throws IOException {
        synchronized (this) {
            mainWriter.close();
            mainWriter.open();
            mainWriter.seek(headLength);
            mainWriter.writeShort(indexCount);

            if (indexWriter != null) {
                indexWriter.close();
                indexWriter.open();
                indexWriter.seek(0);
                long oriLenth = indexWriter.getLength();
                long len = 0;
                while (len < oriLenth) {
                    byte[] src = new byte[1024 * 1];
                    int i = indexWriter.read(src);
                    if (i == -1) {
                        break;
                    }
                    len += i;
                    mainWriter.appendbytes(src, i);
                    mainWriter.flush();

                }

                // The side file is removed and the field cleared, so a later close skips the index
                // step.
                indexWriter.close();
                indexWriter.delete();
                indexWriter = null;
            }
            mainWriter.close();
        }

    }

    public long fileLength() {
        return mainWriter.fileLength();
    }

    /**
     * Removes the main file and, if it is still set, the side index file.
     */
    public synchronized void delete() throws IOException {
        mainWriter.delete();
        if (indexWriter != null) {
            indexWriter.delete();
        }
    }


    /**
     * Throws NoFileException if either file is missing. The index name replaces the text after the
     * last dot, so a.MED pairs with a.index. The count written is the index length divided by
     * four, one per four-byte entry; a 40-byte index gives 10.
     */
    public static void repairFile(String medFileName) throws UnknowFileException, UnsupportedVersionException, IOException, NoFileException {
        File medfile = new File(medFileName);

        if(!medfile.exists())  throw new NoFileException(medfile);
        String indexFileName = medFileName.subSequence(0, medFileName.lastIndexOf('.')) + ".index";

        File indexfile = new File(indexFileName);
        if(!indexfile.exists())  throw new NoFileException(indexfile);

        // The Reader is used only to get the header length, which is where the count short sits.
        Reader reader = new Reader();
        reader.open(medFileName);
        int headlen=reader.getHeadLength();
        reader.close();
        short indexCount = (short) (indexfile.length() / 4);

        Writer filewriter=new Writer();
        filewriter.openFile(medfile);
        filewriter.seek(headlen);
        filewriter.writeShort(indexCount);

        Writer indexWriter = new Writer();
        indexWriter.openFile(indexfile);



        long oriLenth = indexWriter.getLength();
        long len=0;

        while (len < oriLenth) {
            byte[] src = new byte[1024*1];
            int i=indexWriter.read(src);
            if(i==-1) break;
            len+=i;
            filewriter.appendbytes(src,i);
            filewriter.flush();

        }
        indexWriter.close();
        indexWriter.delete();
        filewriter.close();
    }
}
