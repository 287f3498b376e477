/*
 * Reads a packed book container through a shared RandomReader: a small header holds an encryption
 * marker, a block table mapping type codes to offset and length, and the offset and length of an
 * embedded original file. Cover and chapter readers each re-read the block table, seek to their
 * block and copy it while holding one ReentrantLock, because every call moves the same reader
 * position. The chapter block is zlib-inflated outside the lock and built into a tree of
 * BookChapter arrays; EPUB and PDF records use different layouts. The export methods copy the
 * embedded original into a temporary file and then rename it to the requested name.
 */
package com.example.win.koo.bean;

import android.util.Log;

import com.example.win.koo.util.Config;
import com.example.win.koo.util.FileRandomReader;
import com.example.win.koo.util.RandomReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Stack;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.InflaterInputStream;

//书籍数据文件解析
public class BookDataParse {

	private final static String TAG = "BookInfo";//调试标志
	private Book book;//记录打开的书籍

	private RandomReader reader = null;//随机访问读取器

	private boolean isEncrypted;//判断是否加密标志
	private int fontSize = 0;
	/**
	 * Guards every seek-and-read sequence on reader, since two threads interleaving seeks would
	 * read from each other's positions.
	 */
	private Lock lock = new ReentrantLock();//线程锁
	private Users user = Users.getInstance();//用户信息对象


	private BookDataParse() {
		super();
	}

	/**
	 * If the reader cannot be opened, the exception is only printed and reader stays null;
	 * encrypt() then catches the failure and reports false.
	 */
	public BookDataParse(Book book, String path) {
		this();
		this.book = book;
		try {
			this.reader = new FileRandomReader(path);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wraps an already opened reader; this constructor leaves book unset.
	 */
	private BookDataParse(RandomReader randomReader) {
		this();
		this.reader = randomReader;
	}

	/**
	 * 判断文件是否加密
	 *
	 * @return boolean
	 */
	public boolean encrypt() {
		// The marker is the single byte at offset 2. A value of 2 means encrypted; any other value
		// or any read failure means not encrypted, and the result is also cached in isEncrypted.
		try {
			this.reader.seek(2);
			isEncrypted = (this.reader.read() == 2);
		} catch (Exception e) {
			isEncrypted = false;
		}
		return isEncrypted;
	}

	/**
	 * 由输入流，获取数据块表
	 *
	 * @return HashMap
	 */
	private HashMap<Integer, int[]> blocktable() throws IOException {
		// Byte 5 holds the entry count, one byte, so at most 255 entries. Each entry is 9 bytes: a
		// one-byte type, then a little-endian 32-bit offset and length. For example, bytes 03 00
		// 10 00 00 20 00 00 00 give type 3, offset 4096, length 32. A repeated type overwrites the
		// earlier entry in the map.
		int blockCount, type, offset, length;
		this.reader.seek(5);//跳过5字节文件头
		blockCount = this.reader.read();//循环次数
		HashMap<Integer, int[]> tabledata = new HashMap<Integer, int[]>();
		for (int i = 0; i < blockCount; i++) {
			type = this.reader.read();//数据块类型
			offset = this.reader.read();
			// Each following byte is shifted 8 bits further, assembling a little-endian int; a top
			// byte of 0x80 or more yields a negative value.
			offset += (this.reader.read() << 8);
			offset += (this.reader.read() << 16);
			offset += (this.reader.read() << 24);//偏移
			length = this.reader.read();
			length += (this.reader.read() << 8);
			length += (this.reader.read() << 16);
			length += (this.reader.read() << 24);//长度
			tabledata.put(type, new int[]{offset, length});//获取type-->偏移，长度
		}
		return tabledata;//获取数据表，其中存放个个数据块的基本信息
	}

	/**
	 * 获取封面
	 *
	 * @return byte[]
	 */
	public byte[] getBookCover() throws IOException, InterruptedException {
		// The lock is taken before the try, so unlock in finally runs only once the lock is
		// actually held; an interrupt while waiting throws InterruptedException without touching
		// the reader.
		lock.lockInterruptibly();
		try {
			int[] block = this.blocktable().get(Config.BOOK_DATA_TYPE_COVER);//获取数据块基本信息
			byte[] cover;
			this.reader.seek(block[0]);//跳到数据块偏移处，开始读取
			// The whole cover block is read into one array sized by its table entry.
			cover = new byte[block[1]];
			this.reader.read(cover);//读取cover中block[1]属性大小的数据
			return cover;
		} finally {
			lock.unlock();
		}

	}

	/**
	 * 获取书籍章节信息
	 *
	 * @return BookChapter[]
	 */
	public BookChapter[] getBookChapter() throws IOException,
			InterruptedException {
		// Dispatches on the book type; any other type returns null rather than an empty array.
		if (book.getBook_type() == Book.BOOK_TYPE_PDF) {
			return parsePDFChapter();
		} else if (book.getBook_type() == Book.BOOK_TYPE_EPUB) {
			return parseEPUBChapter();
		}
		return null;
	}

	/**
	 * 获取EPUB书籍章节信息
	 *
	 * @return BookChapter[]
	 */
	public BookChapter[] parseEPUBChapter() throws IOException,
			InterruptedException {
		// 获取解压后的数据
		lock.lockInterruptibly();
		// Only the raw compressed block is copied under the lock; inflating works on this private
		// copy, so decompression does not hold up other readers.
		byte[] data = null;
		try {
			int[] block = this.blocktable().get(Config.BOOK_DATA_TYPE_CHAPTER);//目录，第2个block
			this.reader.seek(block[0]);//偏移
			data = new byte[block[1]];//长度
			this.reader.read(data);
		} finally {
			lock.unlock();
		}
		// 准备读取
		InputStream instream = new InflaterInputStream(new ByteArrayInputStream(data));
		BookChapter[] level1chapter = new BookChapter[0];//所有章节
		int chapterCount = 0;
		chapterCount = instream.read();
		chapterCount += (instream.read() << 8);
		chapterCount += (instream.read() << 16);
		chapterCount += (instream.read() << 24);//章节个数

		byte[] buf = new byte[10240];//缓存区
		// stack holds the sibling arrays of enclosing levels and chapterstack the parent chapter
		// that owns the array being filled; both are pushed and popped together.
		Stack<BookChapter[]> stack = new Stack<BookChapter[]>(); // 存放
		Stack<BookChapter> chapterstack = new Stack<BookChapter>(); // 存放
		int prelevel = 0;
		BookChapter prechapter = null;
		for (int i = 0; i < chapterCount; i++) {
			int pagenumber = instream.read();
			pagenumber += (instream.read() << 8);//前两个字节，是这个章节的页码

			int level = instream.read(); // 章节层级

			int length = instream.read(); // 章节名称的长度
			length += (instream.read() << 8);
			// The 10240-byte buffer is replaced only when a string is longer; lengths are 16-bit,
			// so at most 65535 bytes.
			if (length > buf.length) {
				buf = new byte[length];
			}
			for (int j = 0; j < length; j++) {
				buf[j] = (byte) instream.read(); // 章节名称
			}
			String chapterTitle = new String(buf, 0, length, "UTF-8");

			length = instream.read();
			length += (instream.read() << 8);
			if (length > buf.length) {
				buf = new byte[length];
			}
			for (int j = 0; j < length; j++)
				buf[j] = (byte) instream.read(); // 章节href
			String href = new String(buf, 0, length, "UTF-8");

			// 当前同级数据进入
			instream.read(); // 跳过1字节
			// The byte read just above is not stored, but it must be consumed so the next record
			// starts at its page number.
			BookChapter currentChapter = new BookChapter();// 创建空的，需要赋值章节信息
			currentChapter.page_no = pagenumber;
			currentChapter.level = level;
			currentChapter.chapter_tile = chapterTitle;
			currentChapter.href = href;
			// 如果当前的Level大于prelevel代表子级别。进入child。否则同级或返回上一级
			if (level > prelevel) {// 子级
				stack.push(level1chapter);
				chapterstack.push(prechapter);
				level1chapter = prechapter.subchapter;
				// 开始递归当前信息
				int count = level1chapter.length;
				// Arrays grow by copying into a new array one slot longer, so the appended chapter
				// always lands at index count.
				BookChapter[] grown = new BookChapter[count + 1];
				System.arraycopy(level1chapter, 0, grown, 0, count);
				level1chapter = grown;
				level1chapter[count] = currentChapter;
			} else if (level == prelevel) {// 同级
				int count = level1chapter.length;
				BookChapter[] grown = new BookChapter[count + 1];
				System.arraycopy(level1chapter, 0, grown, 0, count);
				level1chapter = grown;
				level1chapter[count] = currentChapter;
			} else {// 回到上一级
				// Pops one saved level per step from prelevel down to level, writing each finished
				// array into its parent before resuming the parent's siblings; going from level 3
				// back to level 1 pops twice.
				int l = level;
				while (true) {
					if (l++ < prelevel) {// 没有完成
						BookChapter popchapter = chapterstack.pop();
						popchapter.subchapter = level1chapter;
						level1chapter = stack.pop();
					} else {
						break;
					}
				}
				int count = level1chapter.length;
				BookChapter[] grown = new BookChapter[count + 1];
				System.arraycopy(level1chapter, 0, grown, 0, count);
				level1chapter = grown;
				level1chapter[count] = currentChapter;
			}
			prechapter = currentChapter;
			prelevel = currentChapter.level;
		}
		// 设置最后Level
		while (true) {
			// After the last record, any deeper levels still open are closed the same way until
			// only the top-level array remains.
			if (!stack.isEmpty()) { // 没有完成
				BookChapter popchapter = chapterstack.pop();
				popchapter.subchapter = level1chapter;
				level1chapter = stack.pop();
			} else {
				break;
			}
		}
		// Closing the inflating stream also releases its Inflater.
		instream.close();// 这个也需要关闭
		return level1chapter;
	}

	/**
	 * 获取PDF书籍章节
	 *
	 * @return BookChapter[]
	 */
	public BookChapter[] parsePDFChapter() throws IOException,
			InterruptedException {
		// 获取解压后的数据
		lock.lockInterruptibly();
		// Same locked copy of the chapter block. PDF records have a zero-terminated title and no
		// href length, href or trailing byte.
		byte[] data = null;
		try {
			int[] block = this.blocktable().get(Config.BOOK_DATA_TYPE_CHAPTER);
			this.reader.seek(block[0]);
			data = new byte[block[1]];
			this.reader.read(data);
		} finally {
			lock.unlock();
		}
		// 准备读取
		InputStream instream = new InflaterInputStream(new ByteArrayInputStream(data));
		BookChapter[] level1chapter = new BookChapter[0];
		int chapterCount = 0; // 章节数量
		int temp = 0;
		chapterCount = instream.read();
		chapterCount += (instream.read() << 8);
		chapterCount += (instream.read() << 16);
		chapterCount += (instream.read() << 24);
		byte[] buf = new byte[10240];
		Stack<BookChapter[]> stack = new Stack<BookChapter[]>(); // 存放
		Stack<BookChapter> chapterstack = new Stack<BookChapter>(); // 存放
		int prelevel = 0;
		BookChapter prechapter = null;
		for (int i = 0; i < chapterCount; i++) {
			int pagenumber = instream.read();
			pagenumber += (instream.read() << 8);

			int level = instream.read(); // 章节层级

			int l = 0;
			// Reading stops at the zero terminator or at -1 from the end of the stream; a full
			// buffer doubles, for example from 10240 to 20480 bytes.
			while ((temp = instream.read()) > 0) {
				if (l == buf.length) {
					buf = Arrays.copyOf(buf, buf.length * 2);
				}
				buf[l++] = (byte) temp; // 章节名称，以0结尾
			}
			String chapterTitle = new String(buf, 0, l, "UTF-8");
			// 当前同级数据进入
			BookChapter currentChapter = new BookChapter();//第二块数据的目录章节信息
			currentChapter.page_no = pagenumber;
			currentChapter.level = level;
			currentChapter.chapter_tile = chapterTitle;
			// 如果当前的Level大于prelevel代表子级别。进入child。否则同级或返回上一级
			if (level > prelevel) {// 子级
				stack.push(level1chapter);
				chapterstack.push(prechapter);
				level1chapter = prechapter.subchapter;
				// 开始递归当前信息
				int count = level1chapter.length;
				BookChapter[] grown = new BookChapter[count + 1];
				System.arraycopy(level1chapter, 0, grown, 0, count);
				level1chapter = grown;
				level1chapter[count] = currentChapter;
			} else if (level == prelevel) {// 同级
				int count = level1chapter.length;
				BookChapter[] grown = new BookChapter[count + 1];
				System.arraycopy(level1chapter, 0, grown, 0, count);
				level1chapter = grown;
				level1chapter[count] = currentChapter;
			} else {// 回到上一级
				// l is reused here as the level counter, because its title-length value is no
				// longer needed.
				l = level;
				while (true) {
					if (l++ < prelevel) {// 没有完成
						BookChapter popchapter = chapterstack.pop();
						popchapter.subchapter = level1chapter;
						level1chapter = stack.pop();
					} else {
						break;
					}
				}
				int count = level1chapter.length;
				BookChapter[] grown = new BookChapter[count + 1];
				System.arraycopy(level1chapter, 0, grown, 0, count);
				level1chapter = grown;
				level1chapter[count] = currentChapter;
			}
			prechapter = currentChapter;
			prelevel = currentChapter.level;
		}
		// 设置最后Level
		while (true) {
			if (!stack.isEmpty()) { // 没有完成
				BookChapter popchapter = chapterstack.pop();
				popchapter.subchapter = level1chapter;
				level1chapter = stack.pop();
			} else {
				break;
			}
		}
		instream.close();// 这个也需要关闭
		return level1chapter;
	}

	/**
	 * Chunk size for the export copy is 2 MiB, so a large embedded file is never held in memory
	 * all at once.
	 */
	private static int MAX_BUFFER_SIZE = 2048 * 1024;// 缓冲区大小

	/***
	 * 导出EPUB原始文件
	 *
	 * @param filename 文件名
	 * @return 0
	 * @throws IOException
	 */
	public int genEpubFile(String filename) throws IOException,
			InterruptedException {

		lock.lockInterruptibly();
		// 获取epub原始文件
		String tmpfile = filename + "tmp";
		// Output goes first to filename plus "tmp", after any leftover temp file is deleted, and
		// is renamed only after the full copy, so filename appears only once the copy is complete.
		System.out.println("tmpfiletmpfile:" + tmpfile);
		File file = new File(tmpfile);
		if (file.exists()) {
			file.delete();
		}
		FileOutputStream os = null;
		try {
			int offset = 0;
			int length = 0;
			int cur_pos = 0;
			// The embedded original file's offset and length are little-endian 32-bit values at
			// fixed header offsets 25 and 29.
			this.reader.seek(25); // 读取原始文件偏移
			offset = this.reader.read();
			offset += (this.reader.read() << 8);
			offset += (this.reader.read() << 16);
			offset += (this.reader.read() << 24);
			this.reader.seek(29); // 读取长度
			length = this.reader.read();
			length += (this.reader.read() << 8);
			length += (this.reader.read() << 16);
			length += (this.reader.read() << 24);
			os = new FileOutputStream(file);
			byte[] buffer;
			// Example: a 5 MiB length copies full chunks at 0 and 2 MiB, then a 1 MiB tail. A
			// length of exactly 4 MiB copies one full chunk and a 2 MiB tail, because the loop
			// needs strictly more than one chunk left.
			if (length > MAX_BUFFER_SIZE) {
				buffer = new byte[MAX_BUFFER_SIZE];
				while ((cur_pos + MAX_BUFFER_SIZE) < length) {
					this.reader.seek(offset + cur_pos); // 原始文件数据位置
					this.reader.read(buffer);
					os.write(buffer, 0, MAX_BUFFER_SIZE);
					os.flush();
					cur_pos += MAX_BUFFER_SIZE;
				}
				// 最后不足MAX_BUFFER_SIZE部分
				buffer = new byte[length - cur_pos];
				// The tail array is sized to exactly what remains, so the last write stops at
				// length.
				this.reader.seek(offset + cur_pos); // 原始文件数据位置
				this.reader.read(buffer);
				os.write(buffer, 0, (length - cur_pos));
				os.flush();
			} else {
				buffer = new byte[length];
				this.reader.seek(offset); // 原始文件数据位置
				this.reader.read(buffer);
				os.write(buffer);
			}
			os.close();
			file.renameTo(new File(filename));
		} finally {
			// The lock is released first, then the stream is closed again; closing an already
			// closed FileOutputStream has no effect.
			lock.unlock();
			if (os != null) {
				os.close();
			}
		}
		return 0;
	}

	/**
	 * Performs the same copy as genEpubFile from the same header offsets, with extra logging;
	 * failures are logged and rethrown.
	 */
	public int genPdfFile(String filename) throws IOException,
			InterruptedException {
		lock.lockInterruptibly();
		String tmpfile = filename + "tmp";
		File file = new File(tmpfile);
		if (file.exists()) {
			file.delete();
		}
		FileOutputStream os = null;
		try {
			int offset = 0;
			int length = 0;
			int cur_pos = 0;
			this.reader.seek(25); // 读取原始文件偏移
			offset = this.reader.read();
			offset += (this.reader.read() << 8);
			offset += (this.reader.read() << 16);
			offset += (this.reader.read() << 24);
			this.reader.seek(29); // 读取长度
			length = this.reader.read();
			length += (this.reader.read() << 8);
			length += (this.reader.read() << 16);
			length += (this.reader.read() << 24);
			os = new FileOutputStream(file);
			byte[] buffer;
			if (length > MAX_BUFFER_SIZE) {
				buffer = new byte[MAX_BUFFER_SIZE];
				while ((cur_pos + MAX_BUFFER_SIZE) < length) {
					this.reader.seek(offset + cur_pos); // 原始文件数据位置
					this.reader.read(buffer);
					os.write(buffer, 0, MAX_BUFFER_SIZE);
					os.flush();
					cur_pos += MAX_BUFFER_SIZE;
					Log.e("--->>","success");
				}
				// 最后不足MAX_BUFFER_SIZE部分
				buffer = new byte[length - cur_pos];
				this.reader.seek(offset + cur_pos); // 原始文件数据位置
				this.reader.read(buffer);
				os.write(buffer, 0, (length - cur_pos));
				os.flush();
				Log.e("--->>","failed");
			} else {
				buffer = new byte[length];
				this.reader.seek(offset); // 原始文件数据位置
				this.reader.read(buffer);
				os.write(buffer);
			}
			os.close();
			file.renameTo(new File(filename));
		}catch (Exception e){
			e.printStackTrace();
			Log.e("------>>",String.valueOf(e.getMessage()));
			throw e;
		}
		finally {
			lock.unlock();
			Log.e("--->>","jin");
			if (os != null) {
				os.close();
			}
		}
		return 0;
	}

}
