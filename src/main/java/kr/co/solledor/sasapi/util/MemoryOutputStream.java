package kr.co.solledor.sasapi.util;

import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream whose internal buffer can be reached, so that a caller can zero it.
 */
public class MemoryOutputStream extends ByteArrayOutputStream {

	public MemoryOutputStream(int size) {
		super(size);
	}

	/**
	 * @return the internal buffer itself, not a copy (toByteArray gives a copy)
	 */
	public byte[] getBuf() {
		return buf;
	}
}
