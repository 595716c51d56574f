/*
 * Compresses and expands whole byte arrays as GZIP data in memory, so callers deal with no files
 * or streams.
 */
package kr.co.solledor.sasapi.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP format (RFC 1952) in memory.
 */
public class GZip {

	public static byte[] zip(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(out);
		gz.write(data);
		// Closing finishes the deflate data and writes the GZIP trailer, so out holds a complete
		// stream only after this call.
		gz.close();

		return out.toByteArray();
	}

	public static byte[] unzip(byte[] data) throws IOException {
		return unzip(data, 0, data.length);
	}

	public static byte[] unzip(byte[] data, int off, int len) throws IOException {
		GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(data, off, len));
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// read gives -1 at the end of the data; corrupt input throws an IOException instead.
			while ((n = gz.read(buf)) >= 0)
				out.write(buf, 0, n);

			return out.toByteArray();
		} finally {
			gz.close();
		}
	}
}
