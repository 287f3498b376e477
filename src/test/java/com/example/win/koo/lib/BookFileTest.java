/*
 * Checks the book-file layer. BookDataParse reads container files built by TestBooks: the
 * encryption flag, cover, chapter tree and extraction of the embedded PDF or EPUB. RC4InputStream
 * and the block-wise DecryptionFilter are tested against the JDK's ARCFOUR cipher, alongside
 * FileRandomReader's positioned reads and Book's Parcelable round trip. Each test builds its own
 * input in a temporary folder, so the tests share no state.
 */
package com.example.win.koo.lib;

import android.os.Parcel;

import com.example.win.koo.TestBooks;
import com.example.win.koo.bean.Book;
import com.example.win.koo.bean.BookChapter;
import com.example.win.koo.bean.BookDataParse;
import com.example.win.koo.util.DecryptionFilter;
import com.example.win.koo.util.FileRandomReader;
import com.example.win.koo.util.RC4InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BookFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Only needs to match between the reference cipher and the classes under test.
     */
    private static final byte[] KEY = {7, (byte) 0x80, (byte) 0xFF, 42, (byte) 0xC3};

    private static byte[] bytes(int n, long seed) {
        // A seeded Random gives the same bytes on every run, so failures repeat.
        byte[] b = new byte[n];
        new Random(seed).nextBytes(b);
        return b;
    }

    /** The JDK's RC4, started afresh. */
    private static byte[] arcfour(byte[] data, int from, int to) throws Exception {
        // A new cipher per call makes each range encrypt from the start of the key stream, which
        // the per-block encryption in the filter test depends on.
        Cipher cipher = Cipher.getInstance("ARCFOUR");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "ARCFOUR"));
        return cipher.doFinal(data, from, to - from);
    }

    /** "page:title" per chapter, children in brackets. */
    private static String tree(BookChapter[] chapters) {
        // Recurses into subchapters, so a page-2 chapter X with one page-3 child Y renders as
        // 2:X[3:Y].
        StringBuilder sb = new StringBuilder();
        for (BookChapter c : chapters) {
            sb.append(sb.length() > 0 ? "," : "").append(c.getPage_no()).append(':').append(c.getChapter_tile());
            if (c.getSubchapter().length > 0) {
                sb.append('[').append(tree(c.getSubchapter())).append(']');
            }
        }
        return sb.toString();
    }

    @Test
    public void pdfContainerGivesFlagCoverChapterTreeAndOriginal() throws Exception {
        byte[] pdf = TestBooks.pdf("One", "Two", "Three");
        byte[] cover = bytes(300, 1);
        // Each entry is page, nesting depth and title: depth 1 nests under the preceding depth-0
        // entry and depth 2 under the preceding depth-1 entry, as the expected tree shows. The
        // true flag makes encrypt() report true.
        File file = TestBooks.container(tmp.newFile("b.tbfm"), true, cover, TestBooks.pdfChapters(
                new Object[]{1, 0, "第一章"}, new Object[]{1, 1, "1.1"}, new Object[]{2, 2, "1.1.a"},
                new Object[]{2, 1, "1.2"}, new Object[]{3, 0, "第二章"}), pdf);
        Book book = new Book();
        book.setBook_type(Book.BOOK_TYPE_PDF);
        BookDataParse parse = new BookDataParse(book, file.getPath());

        assertTrue(parse.encrypt());
        assertArrayEquals(cover, parse.getBookCover());
        assertEquals("1:第一章[1:1.1[2:1.1.a],2:1.2],3:第二章", tree(parse.getBookChapter()));
        File out = new File(tmp.getRoot(), "b.bfm");
        parse.genPdfFile(out.getPath());
        assertArrayEquals(pdf, FileUtils.readFileToByteArray(out));
        // Extraction leaves no file named after the output plus tmp behind.
        assertFalse(new File(out.getPath() + "tmp").exists());
        // A missing parent folder surfaces as an IOException rather than being ignored.
        assertThrows(IOException.class, () -> parse.genPdfFile(tmp.getRoot() + "/none/b.bfm"));
    }

    @Test
    public void epubContainerGivesChapterTreeWithHrefsAndLargeOriginal() throws Exception {
        byte[] epub = bytes(2 * 2048 * 1024 + 17, 2); // over two 2 MB buffers
        File file = TestBooks.container(tmp.newFile("e.tbfm"), false, new byte[]{1}, TestBooks.epubChapters(
                new Object[]{1, 0, "序", "a.html"}, new Object[]{2, 0, "上卷", "b.html"},
                new Object[]{3, 1, "第一回", "b.html#1"}, new Object[]{4, 1, "第二回", "b.html#2"}), epub);
        Book book = new Book();
        book.setBook_type(Book.BOOK_TYPE_EPUB);
        BookDataParse parse = new BookDataParse(book, file.getPath());

        assertFalse(parse.encrypt());
        BookChapter[] chapters = parse.getBookChapter();
        assertEquals("1:序,2:上卷[3:第一回,4:第二回]", tree(chapters));
        // The href has no getter here, so it is read through reflection; the second child of the
        // second top chapter is the fourth entry.
        Field href = BookChapter.class.getDeclaredField("href");
        href.setAccessible(true);
        assertEquals("b.html#2", href.get(chapters[1].getSubchapter()[1]));
        File out = new File(tmp.getRoot(), "e.epub");
        parse.genEpubFile(out.getPath());
        // The extracted EPUB must be byte-identical past both 2 MB buffer boundaries.
        assertArrayEquals(epub, FileUtils.readFileToByteArray(out));
        // a file that is not there reads as not encrypted
        assertFalse(new BookDataParse(book, new File(tmp.getRoot(), "none").getPath()).encrypt());
    }

    @Test
    public void rc4StreamDecryptsWhatRc4Encrypted() throws Exception {
        byte[] plain = bytes(3000, 3);
        // The reference cipher encrypts, and the stream must undo it with the same key.
        RC4InputStream in = new RC4InputStream(new ByteArrayInputStream(arcfour(plain, 0, plain.length)), KEY);
        assertEquals(plain[0], (byte) in.read());
        in.mark(9);
        in.skip(5);
        in.reset();
        // the key stream goes on across reads, and back to the mark on reset
        assertArrayEquals(Arrays.copyOfRange(plain, 1, plain.length), IOUtils.toByteArray(in));
        // Past the end the stream keeps returning -1.
        assertEquals(-1, in.read());
    }

    @Test
    public void decryptionFilterCachesDecryptedTailReadsSeeksAndTells() throws Exception {
        // each 1 KB block is RC4-encrypted on its own, as the filter decrypts it
        byte[] plain = bytes(7 * 1024 + 100, 4);
        byte[] stored = new byte[plain.length];
        // 7 * 1024 + 100 = 7268 bytes form seven full blocks and a last block of 100 bytes, each
        // encrypted from a fresh key stream.
        for (int from = 0; from < plain.length; from += 1024) {
            int to = Math.min(from + 1024, plain.length);
            System.arraycopy(arcfour(plain, from, to), 0, stored, from, to - from);
        }
        File file = tmp.newFile("enc.pdf");
        FileUtils.writeByteArrayToFile(file, stored);
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        DecryptionFilter filter = new DecryptionFilter(raf, KEY);

        Field cache = DecryptionFilter.class.getDeclaredField("cache");
        cache.setAccessible(true);
        // The constructor already holds the decrypted bytes from offset 2048 to the end, 5 * 1024
        // + 100 = 5220 of them.
        assertArrayEquals(Arrays.copyOfRange(plain, 2 * 1024, plain.length), (byte[]) cache.get(filter));
        byte[] buf = new byte[2000];
        // Whence 0 seeks to an absolute position; reading 2000 bytes from 1000 crosses block edges
        // and the start of the cached tail at 2048.
        filter.onSeek(1000, 0, raf);
        assertEquals(2000, filter.onRead(buf, raf));
        assertArrayEquals(Arrays.copyOfRange(plain, 1000, 3000), buf);
        // Whence 0 sets and whence 1 moves relative, returning 0 on success: 100 + 50 = 150.
        // Moving to 150 - 1000 = -850 is refused with -1.
        assertEquals(0, filter.onSeek(100, 0, raf));
        assertEquals(0, filter.onSeek(50, 1, raf));
        assertEquals(150, filter.onTell(raf));
        assertEquals(-1, filter.onSeek(-1000, 1, raf));
        // A negative absolute seek leaves the position at 0.
        filter.onSeek(-5, 0, raf);
        assertEquals(0, filter.onTell(raf));
        // Whence 2 counts from the end: 7268 - 10 = 7258, so a 64-byte read yields 10 bytes and a
        // read at the end yields 0, not -1.
        filter.onSeek(-10, 2, raf);
        assertEquals(plain.length - 10, filter.onTell(raf));
        assertEquals(10, filter.onRead(new byte[64], raf));
        assertEquals(0, filter.onRead(new byte[64], raf));
        raf.close();
    }

    @Test
    public void fileRandomReaderReadsSeeksAndReadsStatus() throws Exception {
        File file = tmp.newFile("s");
        FileUtils.writeByteArrayToFile(file, "xx404abc".getBytes("US-ASCII"));
        FileRandomReader reader = new FileRandomReader(file.getPath());
        reader.seek(2);
        // After seeking to 2, status parses the three digits 404 and consumes them, so the next
        // read yields 'a'.
        assertEquals(404, reader.status());
        assertEquals('a', reader.read());
        byte[] two = new byte[2];
        assertEquals(2, reader.read(two));
        assertEquals("bc", new String(two, "US-ASCII"));
        assertEquals(-1, reader.read());
        reader.close();
    }

    @Test
    public void bookSurvivesParcelRoundTrip() throws Exception {
        Book book = new Book();
        int n = 0;
        // Numbers the non-static fields in declaration order: int fields get n, long fields 1000 *
        // n and String fields "s" + n, so a swapped field shows up; other types keep their
        // defaults.
        for (Field f : Book.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            n++;
            if (f.getType() == int.class) f.setInt(book, n);
            else if (f.getType() == long.class) f.setLong(book, 1000L * n);
            else if (f.getType() == String.class) f.set(book, "s" + n);
        }
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(book, 0);
        // The read must start from position 0, after the write has moved it to the end.
        parcel.setDataPosition(0);
        Book back = parcel.readParcelable(Book.class.getClassLoader());
        parcel.recycle();
        for (Field f : Book.class.getDeclaredFields()) {
            // left out of the parcel, as documented
            if (Modifier.isStatic(f.getModifiers()) || f.getType() == boolean.class
                    || Arrays.asList("isWatch", "ownType", "validityEndDate").contains(f.getName())) continue;
            f.setAccessible(true);
            // Values are compared boxed with equals, and the field name is the failure message.
            assertEquals(f.getName(), f.get(book), f.get(back));
        }
    }
}
