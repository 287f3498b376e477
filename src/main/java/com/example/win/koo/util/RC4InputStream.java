/*
 * Encrypts or decrypts a stream by XORing each byte from the wrapped stream with the RC4 key
 * stream derived from key. initKey builds the permutation once, and read advances i, j and Sbox
 * for each byte. mark and reset save and restore that state together with the wrapped stream's
 * position, which keeps the key stream aligned.
 */
package com.example.win.koo.util;

import java.io.IOException;
import java.io.InputStream;

public class RC4InputStream extends InputStream
{
	private char[] Sbox;
	private InputStream is;
	private int i = 0;
	private int j = 0;
	private char[] markSbox; // key stream state at the mark, which reset returns to
	private int markI = 0;
	private int markJ = 0;

	public RC4InputStream(InputStream is, byte[] key)
	{
		this.is = is;
		initKey(key);
		// Saving the starting state means reset without an earlier mark restarts the key stream
		// from its beginning.
		markSbox = Sbox.clone();
	}

	private void initKey(byte[] key)
	{
		Sbox = new char[256];
		char[] k = new char[256];
		int i = 0;
		int j = 0;
		int temp = 0;

		for (i = 0; i < 256; i++)
			Sbox[i] = (char) i;

		// An empty key leaves k all zeros.
		if (key.length > 0)
		{
			for (i = 0, j = 0; i < 256; i++)
			{
				if (j == key.length)
					j = 0;

				// Key bytes are signed, but -1 becomes char 0xFFFF, and 0xFFFF mod 256 is 255, so
				// the sum below gives the same result as the unsigned byte.
				k[i] = (char) key[j++];
			}
		}

		for (i = 0, j = 0; i < 256; i++)
		{
			j = (j + Sbox[i] + k[i]) % 256;

			temp = Sbox[i];
			Sbox[i] = Sbox[j];
			Sbox[j] = (char) temp;
		}
	}


	@Override
	public int read() throws IOException
	{
        int b = this.is.read();

		// The state advances only when a byte arrives, so end of stream leaves the key stream
		// unchanged.
		if (b != -1)
		{
			// K 생성
			int temp = 0;

			i = (i + 1) % 256;
			j = (j + Sbox[i]) % 256;

			temp = Sbox[i];
			Sbox[i] = Sbox[j];
			Sbox[j] = (char) temp;

			int t = (Sbox[i] + Sbox[j]) % 256;
			char k = Sbox[t];

			b ^= k;
		}

		return b;
	}

	@Override
	public int available() throws IOException
	{
		return this.is.available();
	}

	@Override
	public void close() throws IOException
	{
		if (is != null)
			is.close();

		Sbox = null;
		is = null;
	}

	@Override
	public synchronized void mark(int readlimit)
	{
		is.mark(readlimit);
		markSbox = Sbox.clone();
		markI = i;
		markJ = j;
	}

	@Override
	public boolean markSupported()
	{
		return is.markSupported();
	}

	@Override
	public synchronized void reset() throws IOException
	{
		is.reset();
		Sbox = markSbox.clone();
		i = markI;
		j = markJ;
	}
}
