package app.zip;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;
import java.util.zip.ZipException;

import lombok.SneakyThrows;

/**
 * This class reads the records from the END of the central directory.
 */
public final class  ZipUtils {

    public static long computeCrc(RandomAccessFile raf, EndRecord endRecord) throws IOException {

        CRC32 crc = new CRC32();

        long size = endRecord.centralDirSize;

        raf.seek(endRecord.centralDirOffset);

        int r;
        int count = (int) Math.min(16384, size);
        byte[] buffer = new byte[16384];

        // A directory size of 0 reads 0 bytes, not -1, and breaks at once with CRC 0. If the file
        // ends early, read returns -1 and the CRC covers only what was read.
        while ((r = raf.read(buffer, 0, count)) != -1) {

            crc.update(buffer, 0, r);
            size -= r;

            // Stop exactly at the end of the directory so the bytes after it are not hashed.
            if (size == 0) {
                break;
            }

            count = (int) Math.min(16384, size);
        }

        return crc.getValue();
    }

    /**
      * Finds the end of central directory record.
      */
    public static EndRecord findEndRecord(RandomAccessFile raf) throws IOException {

        // 22 is the minimum size of the record, without any comment
        long scanOffset = raf.length() - 22;

        if (scanOffset < 0) {
            throw new ZipException("File too short to be a zip file: " + raf.length());
        }

        // A zip comment can be up to 65535 bytes, so the record cannot start further back than
        // this; the scan is bounded here, clamped to 0 for short files.
        long stopOffset = scanOffset - 65536;

        if (stopOffset < 0) {
            stopOffset = 0;
        }

        //Ensure to change byte order
        // 0x06054b50 is the end of central directory signature
        int expectedByteOrder =  Integer.reverseBytes(0x06054b50),
                readValue;

        while (true) {

            raf.seek(scanOffset);
            // readInt is big-endian while zip fields are little-endian, hence the reversed
            // signature here and reverseBytes on the fields below.
            readValue = raf.readInt();

            if ( readValue == expectedByteOrder) {
                break;
            }

            scanOffset--;

            if (scanOffset < stopOffset) {
                throw new ZipException("End Of Central Directory signature not found");
            }
        }

        raf.skipBytes(2); // numberOfThisDisk
        raf.skipBytes(2); // diskWithCentralDir
        raf.skipBytes(2); // numEntriesInDirectory
        raf.skipBytes(2); // totalNumEntries

        // read and fill an end of central directory (ECDR) record
        EndRecord endRecord = new EndRecord();
        // Mask to read the 32-bit field as unsigned: 0xFFFFFFFF would be -1 as an int but becomes
        // 4294967295 here.
        endRecord.centralDirSize =  Integer.reverseBytes(raf.readInt()) & 0xffffffffl;
        endRecord.centralDirOffset = Integer.reverseBytes(raf.readInt()) & 0xffffffffl;

        return endRecord;
    }

    /**
     * Compute the CRC of the central directory of the zip file provided
     * @param file The zip file to compute the CRC from
     *
     * @return the CRC32 value of the central directory
     */
    @SneakyThrows
    public static long computeZipCrc(File file) {

        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            EndRecord ecdr = findEndRecord(raf);

            return computeCrc(raf, ecdr);

        } finally {
            if(raf != null) {
                raf.close();
            }
        }
    }

    /**
     * The "End of Central Directory" (ECDR).
     */
    public static class EndRecord {
        public long centralDirOffset;
        public long centralDirSize;
    }
}
