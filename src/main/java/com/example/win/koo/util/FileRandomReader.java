/*
 * Wraps a read-only RandomAccessFile behind RandomReader, passing reads, seeks and close straight
 * through, and adds status to read a numeric code.
 */
package com.example.win.koo.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileRandomReader implements RandomReader
{
    private RandomAccessFile m_rf;


    public FileRandomReader(String strFile) throws FileNotFoundException
    {
        m_rf = new RandomAccessFile(strFile, "r");
    }
    
    public void close() throws IOException
    {
        m_rf.close();
    }
    
    public int read() throws IOException
    {
        return m_rf.read();
    }
    
    public int read(byte[] b) throws IOException
    
    {
        return m_rf.read(b);
    }
    
    public int read(byte[] b, int off, int len) throws IOException
    {
        return m_rf.read(b,off,len);
    }
    
    public void seek(long pos) throws IOException
    {
        m_rf.seek(pos);
    }
     
    public int status() throws IOException // 3바이트를 읽어 상태 코드로 변환
    {
    	// Reads exactly three bytes at the current position, and readFully throws EOFException if
    	// fewer remain. It parses them as a decimal number, so "200" gives 200 and non-digits
    	// throw NumberFormatException.
    	byte[] buf = new byte[3];
    	buf[0] = buf[1] = buf[2] = 0;
    	
    	m_rf.readFully(buf);
    	
    	return (Integer.parseInt(new String(buf,0,3)));
    }// status
}
