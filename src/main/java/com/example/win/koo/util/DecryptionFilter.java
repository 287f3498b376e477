/*
 * Serves a file whose content is RC4-encrypted in independent 1 KB blocks to PDFNet as a read-only
 * stream, decrypting it as it is read. The constructor decrypts the file's tail once into cache.
 * onRead reads raw bytes at the current pointer and then either copies them from that cache or
 * XORs them with their block's key stream, which rc4 rebuilds from the key on every call. onSeek
 * and onTell move and report the pointer of the RandomAccessFile that the callbacks get as
 * user_object, and onWrite refuses writes.
 */
package com.example.win.koo.util;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import pdftron.Common.PDFNetException;
import pdftron.Filters.CustomFilter;

public class DecryptionFilter extends CustomFilter
{
	private byte[] key;
	private byte[] cache; // 파일 끝부분을 복호화해 담을 캐쉬
	private long fileSize; // 파일크기
	private long currentFilePointer; // 현재 파일포인터 위치
	private long lastBytesStartOffset; // 끝 몇 바이트의 그 포인트 위치
	private int cacheCapacity; // 캐쉬할 1KB 블록 수

	public DecryptionFilter(RandomAccessFile file, byte[] key) throws PDFNetException, FileNotFoundException
	{
		// The callbacks below cast user_object back to RandomAccessFile, so this file is the
		// object they work on.
		super(0, file);
		this.fileSize = 0;
		this.currentFilePointer = 0;
		this.lastBytesStartOffset = 0;
		this.cacheCapacity = 5;
		this.key = key;
		
		// 캐쉬에 초기 데이터 세팅
		try
		{
			this.fileSize = file.length();
			// Start of the trailing partial block: for a 10,500-byte file this is 10,240, leaving
			// 260 bytes after it.
			this.lastBytesStartOffset = (this.fileSize / 1024) * 1024;
			// A file under 1 KB has no full blocks, so its cache holds only the trailing bytes.
			this.cacheCapacity = (int) Math.min(this.cacheCapacity, this.fileSize / 1024);
			// The cache holds the last cacheCapacity KB (fewer in a smaller file) plus the trailing
			// 0~1023 bytes of the file.
			int cacheSize = (cacheCapacity * 1024) + (int) (this.fileSize - this.lastBytesStartOffset);
			this.cache = new byte[cacheSize];
			// The cache start, fileSize minus cacheSize, always falls on a 1 KB boundary: 10,500
			// bytes with 5 blocks plus 260 gives 5,120, so each decrypted chunk lines up with its
			// encrypted block.
			file.seek(this.fileSize - cacheSize);
			byte[] temp = new byte[1024];
			int pointer = 0;
			for (int i = 0; i <= cacheCapacity; i++)
			{
				// The last pass reads only the trailing partial block, whose size may be zero.
				if(i == cacheCapacity)
					temp=new byte[(int) (this.fileSize - this.lastBytesStartOffset)];
				
				file.read(temp);
				rc4(temp);
				System.arraycopy(temp, 0, this.cache, pointer, temp.length);
				pointer += temp.length;
            }
			// Rewinds so that reading through the filter starts at offset zero.
			file.seek(0);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

	}

	@Override
    public long onRead(byte buf[], Object user_object)
    {
		long result = 0;
		
		RandomAccessFile file = (RandomAccessFile) user_object;
		
		// 버퍼 길이만큼 읽어서 buf에 담는다.
        try
        {
        	// Taken before the read, because the read moves the pointer and decryption needs each
        	// byte's file offset.
        	long position = file.getFilePointer();
        	int n = file.read(buf, 0, buf.length);
        	Log.e("onRead","read bytes => "+n);

        	if (n >= 0)
                result = n;
        	else
        		result = 0;
        	// Each 1 KB block is RC4-encrypted on its own: the tail comes from the decrypted cache,
        	// other bytes are XORed with their block's key stream.
        	long cacheStart = fileSize - cache.length;
        	// Trace for position 1000 with 100 bytes read: the first pass has offset 1000, builds
        	// a 1,024-byte key stream and XORs its last 24 bytes; the second starts at 1,024 with
        	// offset 0 and XORs 76 bytes from a 76-byte stream.
        	for (int i = 0; i < result; )
        	{
        		// Once the read reaches the cached tail, the rest of buf is copied already
        		// decrypted and the loop ends.
        		if (position + i >= cacheStart)
        		{
        			System.arraycopy(cache, (int) (position + i - cacheStart), buf, i, (int) result - i);
        			break;
        		}
        		int offset = (int) ((position + i) % 1024);
        		// The key stream stops at the end of the read or the end of the block, whichever
        		// comes first.
        		byte[] stream = new byte[(int) Math.min(1024, offset + result - i)];
        		rc4(stream); // zeros in, the block's key stream out
        		for (int k = offset; k < stream.length; k++)
        			buf[i++] ^= stream[k];
        	}
        }
        catch(IOException e)
        {  
        }
          
		return result;
    }
	
	@Override
    public long onSeek(long offset, int origin, Object user_object)
    {
    	// Returns 0 on success and -1 when the seek throws.
    	long result=0;
        
        try
        {
        	RandomAccessFile file = (RandomAccessFile) user_object;
        	 
  	        // Origins 0, 1 and 2 count from the start, the current pointer and fileSize. A
  	        // negative absolute offset is clamped to 0, and any other origin leaves the pointer
  	        // where it is.
  	        if (origin == 0)
            {
                file.seek((offset < 0 ? 0 : offset));
            }
  	        else if (origin == 1)
            {
  	        	long seekTo = offset + file.getFilePointer();
  	        	file.seek(seekTo);
            }
  	        else if (origin == 2)
            {
  	        	file.seek(fileSize + offset);
            }
        }
  	      catch (IOException e)
          {
  	    	result = -1;
          }
        
        return result;
    }
    
    @Override
    public long onTell(Object user_object)
    {
    	// Returns -1 when the pointer can't be read, and currentFilePointer records the same
    	// result.
    	long result = -1;
    	
    	RandomAccessFile file = (RandomAccessFile) user_object;
    	try
        {
    		result = file.getFilePointer();
    		currentFilePointer = result;
	    }
	    catch (IOException e)
	    {
	    	currentFilePointer = -1;
	    }
    	
    	return result;
    }
    
    @Override
    public long onFlush(Object user_object)
    {
        return 0;
    }

	@Override
	public long onWrite(byte[] buffer, Object user_object) {
		// Writing is never supported.
		return -1;
	}
	/**
	 * Encrypts or decrypts data in place with a key stream started fresh from key, so each call
	 * covers one block from its first byte. Reading through a ByteArrayInputStream over the same
	 * array works because each byte is read before its slot is overwritten. An IOException is only
	 * logged.
	 */
	private void rc4(byte[] data)
	{
		RC4InputStream rcis = null;
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			rcis = new RC4InputStream(bais, key);

			rcis.read(data);
		}
		catch (IOException e)
		{
			Log.e("rc4", ""+e.getMessage());
		}
		finally
		{
			if (rcis != null)
			{
				try
				{
					rcis.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	private int read1KB(RandomAccessFile raf, byte[] buff) throws IOException {
		// 입력 버퍼 크기가 1KB 크기에 채워질 때까지 해당 파일을 읽게 되는
		// 경우에 해당 버퍼 변수를 활용하도록 한다.
		int length = 1024;
		byte[] tempBuff = new byte[length];
		int bodyData = raf.read();
		int index = 0;
		int numberOfBytes = 0;
		while(bodyData != -1) {
			if (index != length) {
				tempBuff[index] = (byte)bodyData;
				bodyData = raf.read();
				index++;
				numberOfBytes++;
				continue;
			}
			else {
				RC4InputStream rcis = null;
				ByteArrayInputStream bais = null;
				try {
					bais = new ByteArrayInputStream(tempBuff);
					rcis = new RC4InputStream(bais, key);
					rcis.read(buff);
				} catch (IOException ie) {
					throw ie;
				} finally {
					index = 0;
					if (bais != null) {
						bais.close();
					}
					if (rcis != null) {
						rcis.close();
					}
				}
				break;
			}
		}
		if (index > 0) {
			RC4InputStream rcis = null;
			ByteArrayInputStream bais = null;
			try {
				byte[] lastBytes = new byte[index + 1];
				System.arraycopy(tempBuff, 0, lastBytes, 0, lastBytes.length);
				
				bais = new ByteArrayInputStream(lastBytes);
				rcis = new RC4InputStream(bais, key);
				rcis.read(buff, 0, lastBytes.length);
			} catch (IOException e) {
				throw e;
			} finally {
				if (bais != null) {
					bais.close();
				}
				if (rcis != null) {
					rcis.close();
				}
			}
		}
		return numberOfBytes;
	}
}
