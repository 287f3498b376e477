/*
 * Test fixtures for books. pdf renders text into a real PDF with PDFBox, and install records a
 * finished download in the app database and places the PDF where the reader looks. The
 * chapter-table writers and container build binary inputs byte by byte with the little-endian
 * int16 and int32 helpers. Every method returns its bytes, file or Book for the test to check
 * against.
 */
package com.example.win.koo;

import android.content.Context;

import com.example.win.koo.bean.Book;
import com.example.win.koo.bean.BookChapter;
import com.example.win.koo.db.dao.BookDBManager;
import com.example.win.koo.util.SDCard;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

/**
 * Builds the files the jobs read: small PDFs, and book containers as BookDataParse reads them
 * (byte 2 the encryption flag, byte 5 the block count, then 9-byte entries: type, offset, length,
 * little-endian; block 1 the cover, 2 the deflated chapter table, 3 the original file).
 */
public class TestBooks {

    /** A PDF with one page per text; each text's lines are drawn one under the other. */
    public static byte[] pdf(String... pages) throws IOException {
        PDDocument document = new PDDocument();
        // A standard 14 font needs no font file, so the texts must use characters it can encode.
        PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        for (String text : pages) {
            PDPage page = new PDPage();
            document.addPage(page);
            PDPageContentStream content = new PDPageContentStream(document, page);
            content.beginText();
            content.setFont(font, 14);
            content.setLeading(18);
            // PDF coordinates start at the bottom left, so 700 points is near the top of a default
            // page; each newLine then moves down by the 18-point leading.
            content.newLineAtOffset(72, 700);
            // showText draws a single line only, so each line of a text is drawn and then followed
            // by newLine.
            for (String line : text.split("\n")) {
                content.showText(line);
                content.newLine();
            }
            content.endText();
            // Each page's content stream is closed before the document is saved.
            content.close();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        document.save(out);
        document.close();
        return out.toByteArray();
    }

    /**
     * A downloaded book as the shelf leaves it: its row in Books (status 2), its chapters
     * ({page, level, title}) and its PDF in Cache/<id>/, where the reader opens it.
     */
    public static Book install(Context context, long id, byte[] pdf, int pageCount, Object[]... chapters)
            throws IOException {
        Book book = new Book();
        book.setBook_id(id);
        book.setBook_name("Book " + id);
        book.setAuthor("Author " + id);
        book.setPage_count(pageCount);
        // The recorded file size is the PDF's byte length, which matches the file written below.
        book.setFile_size(pdf.length);
        book.setCover_url("");
        book.setDownload_status(Book.BOOK_STATUS_COMPLETE);
        BookDBManager dbManager = new BookDBManager(context);
        dbManager.insertBooks(book);
        for (Object[] chapter : chapters) {
            BookChapter bookChapter = new BookChapter();
            // Each chapter array is read by position, page and level as Integer and title as
            // String; any other type throws ClassCastException.
            bookChapter.setPage_no((Integer) chapter[0]);
            bookChapter.setLevel((Integer) chapter[1]);
            bookChapter.setChapter_tile((String) chapter[2]);
            dbManager.insertBookChapter(bookChapter, book);
        }
        File file = new File(SDCard.getInstance(context).path() + "/indaa/Cache/" + id + "/" + book.getBookFmFileName());
        // The id directory is created first so the output stream can open the file.
        file.getParentFile().mkdirs();
        FileOutputStream stream = new FileOutputStream(file);
        stream.write(pdf);
        stream.close();
        return book;
    }

    /** A PDF chapter table: each chapter is {page, level, title}. */
    public static byte[] pdfChapters(Object[]... chapters) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Layout: a 4-byte count, then per chapter a 2-byte page, a level byte, the UTF-8 title
        // and a 0 terminator. Example: the one chapter {3, 1, "A"} gives 9 bytes: 1 0 0 0, then 3
        // 0, then 1, then the title byte, then 0.
        int32(out, chapters.length);
        for (Object[] chapter : chapters) {
            int16(out, (Integer) chapter[0]);
            // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so a level above 255
            // wraps.
            out.write((Integer) chapter[1]);
            out.write(((String) chapter[2]).getBytes("UTF-8"));
            out.write(0);
        }
        return out.toByteArray();
    }

    /** An EPUB chapter table: each chapter is {page, level, title, href}. */
    public static byte[] epubChapters(Object[]... chapters) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int32(out, chapters.length);
        for (Object[] chapter : chapters) {
            int16(out, (Integer) chapter[0]);
            out.write((Integer) chapter[1]);
            byte[] title = ((String) chapter[2]).getBytes("UTF-8");
            // Here the title and href carry 2-byte length prefixes instead of terminators, and one
            // 0 byte closes each chapter.
            int16(out, title.length);
            out.write(title);
            byte[] href = ((String) chapter[3]).getBytes("UTF-8");
            int16(out, href.length);
            out.write(href);
            out.write(0);
        }
        return out.toByteArray();
    }

    /** Writes a container with the cover, the deflated chapter table and the original file. */
    public static File container(File file, boolean encrypted, byte[] cover, byte[] chapterTable, byte[] original)
            throws IOException {
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(deflated);
        deflater.write(chapterTable);
        // close finishes the deflate stream; without it the compressed block would be incomplete.
        deflater.close();
        byte[][] blocks = {cover, deflated.toByteArray(), original};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{'B', 'K', (byte) (encrypted ? 2 : 0), 1, 0, (byte) blocks.length});
        // Blocks start right after the 6 header bytes and the 9-byte entries. Example: three
        // blocks put the cover at 6 + 27 = 33 and the chapter table at 33 plus the cover length.
        int offset = 6 + 9 * blocks.length;
        for (int i = 0; i < blocks.length; i++) {
            out.write(i + 1);
            int32(out, offset);
            int32(out, blocks[i].length);
            offset += blocks[i].length;
        }
        // Block data follows in the same order as the entries, which keeps every recorded offset
        // correct.
        for (byte[] block : blocks) {
            out.write(block);
        }
        file.getParentFile().mkdirs();
        FileOutputStream stream = new FileOutputStream(file);
        stream.write(out.toByteArray());
        stream.close();
        return file;
    }

    private static void int16(ByteArrayOutputStream out, int value) {
        // Low byte first. Example: 0x1234 is written as 0x34 then 0x12; bits above 16 are dropped.
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    private static void int32(ByteArrayOutputStream out, int value) {
        int16(out, value);
        // The high half is shifted down with >>> and written as a second int16. Example: 33
        // becomes 33, 0, 0, 0.
        int16(out, value >>> 16);
    }
}
