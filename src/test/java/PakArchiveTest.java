/*
 * Checks PakArchive against the layout PakPacker writes. Entry offsets follow file sizes in sorted
 * name order, lookups ignore a name's first character, getString strips a UTF-8 byte order mark,
 * and getData inflates LZSS entries. Private fields are swapped by reflection to feed hand-made
 * entries, and a separate class loader runs a fresh PakArchive over a newly packed archive.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** PakArchive: the index, names, strings and LZSS entries of data.pak. */
public class PakArchiveTest {

    static PakArchive menuPak;

    @BeforeClass
    public static void open() {
        PakArchive.init();
        menuPak = new PakArchive("/oe.pak", true);
    }

    @Test
    public void indexGivesEachEntryItsOffset() {
        // PakPacker sorts a folder's files and stores them plain, back to back. Each offset is
        // therefore the sum of the sizes of the files before it, starting at 0.
        String[] names = new File("src/main/pak/oe").list();
        java.util.Arrays.sort(names);
        int offset = 0;
        for (int i = 0; i < names.length; i++) {
            int index = menuPak.indexOf("/" + names[i]);
            assertEquals(i, index);
            assertEquals(offset, menuPak.offsets[index]);
            offset += new File("src/main/pak/oe", names[i]).length();
        }
        assertEquals(names.length, menuPak.offsets.length);
    }

    @Test
    public void namesMatchWithoutTheirFirstCharacter() {
        // Only the first character is skipped when matching. "/" and "\" both find x.spr, while
        // "x.spr" loses its x and misses.
        int index = menuPak.indexOf("/x.spr");
        assertTrue(index >= 0);
        assertEquals(index, menuPak.indexOf("\\x.spr"));
        assertEquals(-1, menuPak.indexOf("x.spr"));
        assertEquals(-1, menuPak.indexOf("/nothing.i"));
        // Null and unknown names give -1, and getImage gives null for an unknown name.
        assertEquals(-1, menuPak.indexOf(null));
        assertNull(menuPak.getImage("/nothing.i"));
    }

    @Test
    public void getStringDropsTheByteOrderMark() {
        assertEquals("7task,0\r\n7boss,0\r\n", menuPak.getString("/var.s"));
        // The archive that init opens holds 5 entries.
        assertEquals(5, PakArchive.instance.offsets.length);
    }

    @Test
    public void getDataInflatesLzssEntriesAndCopiesPlainOnes() throws Exception {
        byte[] packed = {10, 11, 12, 33, 0x07, 'a', 'b', 'c', (byte) 0xEE, (byte) 0xF3};
        byte[] plain = {10, 11, 12, 46, 'x'};
        // A real archive is opened, then its name, offset, length and data fields are replaced
        // with two hand-made entries, so getData runs on known bytes.
        PakArchive pak = new PakArchive("/oe.pak", true);
        set(pak, "entries", new byte[][] {"p.z".getBytes(), "q.z".getBytes()});
        // Offsets count from the start of data, so the second entry begins after the packed
        // entry's 10 bytes.
        pak.offsets = new int[] {0, packed.length};
        set(pak, "entryLengths", new short[] {(short) packed.length, (short) plain.length});
        byte[] data = new byte[packed.length + plain.length];
        System.arraycopy(packed, 0, data, 0, packed.length);
        System.arraycopy(plain, 0, data, packed.length, plain.length);
        set(pak, "data", data);
        // The first entry is inflated to nine bytes, and the second is copied as stored.
        assertEquals("abcabcabc", new String(pak.getData("/p.z")));
        assertArrayEquals(plain, pak.getData("/q.z"));
    }

    /**
     * A nested archive over 32 KiB, packed by the build's packer, read from a stream that hands out
     * one byte for each read.
     */
    @Test
    public void bigArchiveReadByteByByte() throws Exception {
        File folder = new File("target/big-pak/big");
        folder.mkdirs();
        // Two 20000-byte entries push the nested archive past 32 KiB. t.s starts with the UTF-8
        // byte order mark.
        Files.write(new File(folder, "a.i").toPath(), new byte[20000]);
        Files.write(new File(folder, "b.i").toPath(), new byte[20000]);
        Files.write(new File(folder, "t.s").toPath(), new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'o', 'k'});
        File out = new File("target/big-pak.data");
        String javaCommand = System.getProperty("java.home") + "/bin/java";
        // Runs PakPacker as a single-file source program, which packs the folder big as big.pak
        // inside the output file, and requires exit status 0.
        assertEquals(0, new ProcessBuilder(javaCommand, "src/build/PakPacker.java", "target/big-pak", out.getPath()).inheritIO().start().waitFor());
        final byte[] data = Files.readAllBytes(out.toPath());
        // This loader defines PakArchive itself from target/classes, so that copy keeps static
        // state apart from the one the other tests use. It also answers every resource request
        // with the packed bytes.
        ClassLoader loader = new ClassLoader(PakArchiveTest.class.getClassLoader()) {
            protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals("PakArchive")) {
                    return super.loadClass(name, resolve);
                }
                Class loaded = findLoadedClass(name);
                if (loaded == null) {
                    try {
                        byte[] code = Files.readAllBytes(new File("target/classes/PakArchive.class").toPath());
                        loaded = defineClass(name, code, 0, code.length);
                    } catch (java.io.IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
                return loaded;
            }

            public InputStream getResourceAsStream(String name) {
                return new ByteArrayInputStream(data) {
                    public synchronized int read(byte[] b, int off, int len) {
                        // Each read call hands out at most one byte, so the reader has to keep
                        // calling read until it has everything it asked for.
                        return super.read(b, off, Math.min(len, 1));
                    }
                };
            }
        };
        // The class from this loader is a different type from the test's own PakArchive, so it is
        // driven only through reflection.
        Class pak = loader.loadClass("PakArchive");
        pak.getMethod("init").invoke(null);
        Object archive = pak.getConstructor(String.class, boolean.class).newInstance("/big.pak", true);
        assertEquals("ok", pak.getMethod("getString", String.class).invoke(archive, "/t.s"));
    }

    /**
     * Sets a private PakArchive field by name, so the target must be a PakArchive.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = PakArchive.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
