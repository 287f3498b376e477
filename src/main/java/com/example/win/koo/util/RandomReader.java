/*
 * A reader implements seek and two reads; any of them may throw IOException.
 */
package com.example.win.koo.util;

import java.io.IOException;

/**
 * Random access to a book file, as BookDataParse reads it.
 */
public interface RandomReader {

    void seek(long pos) throws IOException;

    int read() throws IOException;

    int read(byte[] b) throws IOException;
}
