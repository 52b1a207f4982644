/*
 * Reads or replaces a file's whole content as UTF-8 text in one call. setContents creates the file
 * or truncates an existing one, but neither method creates missing parent folders.
 */
package com.dorvizo.hstuploader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads and writes a whole text file at once.
 */
public class ReadWriteTextFile {

	public static String getContents(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	public static void setContents(File file, String contents) throws IOException {
		Files.write(file.toPath(), contents.getBytes(StandardCharsets.UTF_8));
	}

}
