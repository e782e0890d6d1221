import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.FileInputStream;
import java.util.Arrays;

/**
 * Build step: packs each folder under args[0] into a nested archive "<folder>.pak" and writes
 * them all as args[1] (data.pak). Both levels use PakArchive's layout: three big-endian ints
 * (total length, index length, entry count), one index record per entry (a 4-byte big-endian
 * length, the name, a 0x0D byte), then the entries back to back, stored plain.
 */
public final class PakPacker
{
    public static void main(String[] args) throws IOException
    {
        File[] folders = sorted(new File(args[0]));
        String[] names = new String[folders.length];
        byte[][] paks = new byte[folders.length][];
        for (int i = 0; i < folders.length; i++)
        {
            File[] files = sorted(folders[i]);
            String[] entryNames = new String[files.length];
            byte[][] entries = new byte[files.length][];
            for (int j = 0; j < files.length; j++)
            {
                entryNames[j] = files[j].getName();
                entries[j] = read(files[j]);
            }
            names[i] = folders[i].getName() + ".pak";
            paks[i] = pack(entryNames, entries);
        }
        File out = new File(args[1]);
        out.getParentFile().mkdirs();
        FileOutputStream stream = new FileOutputStream(out);
        stream.write(pack(names, paks));
        stream.close();
    }

    private static File[] sorted(File folder)
    {
        File[] files = folder.listFiles();
        Arrays.sort(files);
        return files;
    }

    private static byte[] read(File file) throws IOException
    {
        byte[] bytes = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        int done = 0;
        while (done < bytes.length)
            done += in.read(bytes, done, bytes.length - done);
        in.close();
        return bytes;
    }

    private static byte[] pack(String[] names, byte[][] entries) throws IOException
    {
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream indexOut = new DataOutputStream(index);
        int dataLength = 0;
        for (int i = 0; i < names.length; i++)
        {
            indexOut.writeInt(entries[i].length);
            indexOut.write(names[i].getBytes("US-ASCII"));
            indexOut.write(0x0D);
            dataLength += entries[i].length;
        }
        ByteArrayOutputStream pak = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(pak);
        out.writeInt(12 + index.size() + dataLength);
        out.writeInt(index.size());
        out.writeInt(names.length);
        index.writeTo(out);
        for (int i = 0; i < entries.length; i++)
            out.write(entries[i]);
        return pak.toByteArray();
    }
}
