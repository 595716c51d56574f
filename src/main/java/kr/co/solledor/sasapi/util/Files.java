package kr.co.solledor.sasapi.util;

import java.io.File;
import java.io.IOException;

public class Files {

	public static byte[] readBytes(File file) throws IOException {
		return java.nio.file.Files.readAllBytes(file.toPath());
	}

	/**
	 * Creates the file or overwrites what it held.
	 */
	public static void writeBytes(File file, byte[] data) throws IOException {
		java.nio.file.Files.write(file.toPath(), data);
	}
}
