package kr.co.solledor.sasapi.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * XPlatform bodies: a zlib stream (RFC 1950). sasXPlatform drops its first 2 bytes, the zlib
 * header, and inflates the raw deflate data that follows.
 */
public class byteCompress {

	/**
	 * @return the UTF-8 bytes of data as a zlib stream
	 */
	public static byte[] xPlatformDeFlate(String data) {
		Deflater deflater = new Deflater();
		deflater.setInput(data.getBytes(StandardCharsets.UTF_8));
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!deflater.finished())
			out.write(buf, 0, deflater.deflate(buf));
		deflater.end();

		return out.toByteArray();
	}

	/**
	 * @param data raw deflate data (RFC 1951), without the zlib header
	 */
	public static byte[] inflater(byte[] data) throws DataFormatException {
		Inflater inflater = new Inflater(true);
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		try {
			while (!inflater.finished()) {
				int n = inflater.inflate(buf);
				if (n == 0 && inflater.needsInput())
					throw new DataFormatException("truncated deflate data");
				out.write(buf, 0, n);
			}
		} finally {
			inflater.end();
		}

		return out.toByteArray();
	}
}
