/*
 * Reads a packed archive from the "/data.pak" classpath resource: a 12-byte header of three
 * big-endian ints (total length, index length, entry count), an index of name records, then entry
 * bytes stored back to back. init builds the shared instance from the top-level index alone; an
 * archive built with loadAllData true locates itself as an entry of that instance, reads the same
 * layout at that entry's position, and keeps its data bytes in memory. Accessors map a name
 * through indexOf to an entry number whose offset and length slice data, and getData also expands
 * entries that begin with signatureA through decompress. init must run before any nested archive
 * is built.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class PakArchive
{

    /**
     * Top-level archive set by init; nested archives locate themselves through it.
     */
    static PakArchive instance = null;

    public static final void init() {instance = new PakArchive("/data.pak", false);}

    private byte[][] entries;

    /**
     * Start of each entry within data, the running sum of earlier lengths: lengths 100 and 250
     * give offsets 0 and 100.
     */
    public int[] offsets;

    private short[] entryLengths;

    /**
     * Entry bytes, filled only when loadAllData is true.
     */
    private byte[] data;

    public PakArchive(String filename, boolean loadAllData)
    {
        try
        {
            int index = 0;

            //Nested archive stored as an entry of the main archive
            if (loadAllData) {
                int mainIndex = instance.indexOf(filename);
                // Skips the outer header, the outer index and the data before this entry.
                index = 12 + instance.indexLength + instance.offsets[mainIndex];
            }
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/data.pak"));
            stream.skipBytes(index);
            byte[] bytArray = new byte[4];
            stream.readFully(bytArray);
            totalLength = readInt(bytArray);
            stream.readFully(bytArray);
            indexLength = readInt(bytArray);
            stream.readFully(bytArray);
            entryCount = readInt(bytArray);
            byte[] bIndex = new byte[indexLength];
            stream.readFully(bIndex);

            entries = new byte[entryCount][];
            offsets = new int[entryCount];
            entryLengths = new short[entryCount];
            int startIndex = 0;
            int entryNum = 0;
            int offsetVar = 0;

            String indexString = new String(bIndex);
            int oldStart = 0;
            // Each index record is a 4-byte big-endian length then name bytes, closed at a 0x0D
            // byte.
            for (int i = 0; i < bIndex.length; i++)
            {
                if ((bIndex[i] != 0xd) && (i != indexString.length()))
                    continue;
                // A 0x0D inside the 4 length bytes does not end the record.
                if (i - startIndex - 4 < 0)
                    continue;
                // A record with an empty name is dropped: no entry and no offset advance.
                if (i - startIndex - 4 == 0) {
                    startIndex = i + 1;
                    continue;
                }
                int k = startIndex;
                // The short cast keeps only the low 16 bits of the four length bytes.
                entryLengths[entryNum] = (short)(bIndex[(k++)] << 24 | bIndex[(k++)] << 16 | bIndex[(k++)] << 8 | bIndex[(k++)] & 0xFF);
                offsets[entryNum] = offsetVar;
                offsetVar += entryLengths[entryNum];
                int strLength = i - startIndex - 4;
                entries[entryNum] = new byte[strLength];
                for (int j = 0; j < strLength; j++)
                {
                    entries[entryNum][j] = bIndex[k + j];
                }
                System.out.println(new String(entries[entryNum]));
                startIndex = i + 1;
                entryNum++;
            }

            if (loadAllData)
            {
                // totalLength counts the 12-byte header and the index, so this is the data size.
                this.data = new byte[this.totalLength - this.indexLength - 12];
                stream.readFully(this.data);
            }

            stream.close();
            System.gc();
        }
        catch (IOException ioex)
        {
        }
    }

    private int indexLength;
    private int entryCount;
    private int totalLength;
    private int readInt(byte[] bytArray)
    {
        // Big-endian signed int: bytes 0, 0, 1, 2 give 258.
        return bytArray[0] << 24 | (bytArray[1] & 0xFF) << 16 | (bytArray[2] & 0xFF) << 8 | bytArray[3] & 0xFF;
    }

    public final Image getImage(String filename)
    {
        Image image = null;
        int j;

        if ((j = indexOf(filename)) == -1) return null;


        try
        {
            // Returns null when the name is absent or the bytes fail to decode as an image.
            image = Image.createImage(this.data, offsets[j], entryLengths[j]);
        }
        catch (Exception e) {
        }
        return image;
    }

    public final String getString(String filename) {
        // The name must exist: an index of -1 makes offsets[-1] throw.
        int entryNum = indexOf(filename);

        int stringOffset = offsets[entryNum];
        int stringLength = entryLengths[entryNum];

        return readUtf(this.data, stringOffset, stringLength);
    }

    public static final String readUtf(byte[] strData, int offset, int length) {
        char[] chArray = new char[length * 2];
        int i = 0;
        int charCount = 0;
        while (i < length) try {
            char c = '\0';
            // Decodes 1-, 2- and 3-byte UTF-8 forms, choosing by bits 0x80 and 0x20 of the lead
            // byte: C3 A9 gives (0x03 << 6) + 0x29 = 0xE9.
            if ((strData[i + offset] & 0x80) != 0)
            {
                if ((strData[i + offset] & 0x20) != 0) {
                    c = (char)(c + (char)((strData[offset + i] & 0xF) << 12));
                    c = (char)(c + (char)((strData[offset + i + 1] & 0x3F) << 6));
                    c = (char)(c + (char)((strData[offset + i + 2] & 0x3F) << 0));
                    i += 3;
                } else {
                    c = (char)(c + (char)((strData[offset + i] & 0x1F) << 6));
                    c = (char)(c + (char)((strData[offset + i + 1] & 0x3F) << 0));
                    i += 2;
                }
            } else {
                c = (char)(c + (char)strData[offset + i]);
                i++;
            }

            chArray[(charCount++)] = c;
        } catch (Exception e) {
        }

        // The first decoded character is left out of the result.
        return new String(chArray, 1, charCount - 1);
    }
    public final byte[] getData(String filename) {
        int j = indexOf(filename);

        byte[] entryData = new byte[this.entryLengths[j]];
        System.arraycopy(this.data, this.offsets[j], entryData, 0, entryData.length);
        byte kind = 0;
        ByteArrayInputStream bais = new ByteArrayInputStream(entryData);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
            //Entries starting with signatureA are compressed
            byte[] signature = new byte[4];
            // read moves bais past the signature, so decompress starts on the byte after it.
            bais.read(signature);
            // kind ends as 0 for signatureA, 2 for signatureB, and 1 for anything else.
            for (int i = 2; i >= 0; i--) {
                if (signature[i] != signatureA[i])
                    kind = 1;
            }
            if ((kind == 0) && (signature[3] != signatureA[3]))
            {
                if (signature[3] == signatureB[3])
                    kind = 2;
                else {
                    kind = 1;
                }
            }
            // Only kind 0 is expanded; other kinds return the raw copy, signature bytes included.
            if (kind == 0) {
                decompress(bais, baos, 0, 1);
                entryData = baos.toByteArray();
            }
        }
        catch (Exception e) {
        }
        return entryData;
    }

    public static final byte[] signatureA = { 10, 11, 12, 33 };
    public static final byte[] signatureB = { 10, 11, 12, 46 };

    public final int indexOf(String str)
    {
        if (str == null) {
            return -1;
        }
        // Linear search on the name's default-charset bytes; the first matching entry wins.
        byte[] nameBytes = str.getBytes();
        for (int i = 0; i < offsets.length; i++) {
            if (matchesEntry(i, nameBytes))
                return i;
        }
        return -1;
    }

    private boolean matchesEntry(int index, byte[] nameBytes)
    {
        // The query's first byte is skipped, so stored names are one byte shorter: "/img.png"
        // matches a stored "img.png".
        if (this.entries[index].length != nameBytes.length - 1) {
            return false;
        }
        for (int i = 1; i < nameBytes.length;) {
            if (this.entries[index][(i - 1)] != nameBytes[i])
                return false;
            i++;
        }

        return true;
    }

    //LZSS with a 4096-byte window
    public final int decompress(ByteArrayInputStream bais, ByteArrayOutputStream baos, int offset, int step) {
        int result = 0;
        int mode = 0;
        int copied = 0;
        int matchPos = 0;
        int matchLength = 0;
        byte[] window = new byte[4113];
        // Output starts at window position 4078 (0xFEE) over a zero-filled window.
        int writePos = 0xFEE;
        int flags = 0;

        while (true) {
            // A back-reference copies one byte per pass through the window, so a match may overlap
            // bytes it just wrote.
            if ((mode == 2) && (copied <= matchLength))
            {
                byte value = window[(matchPos + copied & 4095)];
                window[(writePos++)] = value;
                baos.write(value);
                writePos &= 4095;
                copied++;
                result++;
            } else {
                flags = flags >>> 1;
                // The OR with 0xFF00 keeps bit 8 set through seven more shifts, so a new flag byte
                // is read once its eight bits are used; a 1 bit means a literal, a 0 bit a
                // two-byte reference.
                if ((flags & 0x100) == 0) {
                    int flagByte;
                    if ((flagByte = bais.read()) == -1) {
                        break;
                    }
                    flags = flagByte | 0xFF00;
                }
                if ((flags & 0x1) == 1) {
                    int literal;
                    if ((literal = bais.read()) == -1)
                        break;
                    window[(writePos++)] = (byte)literal;
                    writePos &= 4095;
                    baos.write(literal);
                    result++;
                    mode = 1;
                } else {
                    int low;
                    if ((low = bais.read()) == -1)
                        break;
                    int high;
                    if ((high = bais.read()) == -1)
                        break;
                    // Example: bytes 0x34 and 0xA5 give window position 0xA34 and matchLength 7,
                    // which copies 8 bytes.
                    matchPos = low | (high & 0xF0) << 4;
                    matchLength = (high & 0xF) + 2;
                    copied = 0;
                    mode = 2;
                }
            }
        }
        // Returns the count of bytes written, or -1 when nothing was written.
        if (result == 0) {
            return -1;
        }
        return result;
    }

    public final InputStream openStream(String filename)
    {
        // Wraps getData, so signatureA entries come back expanded.
        return new ByteArrayInputStream(getData(filename));
    }

}
