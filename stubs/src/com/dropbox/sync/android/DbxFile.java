package com.dropbox.sync.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the cloud storage SDK's file, written for this project: writing copies the local
 * file into the stand-in's folder.
 */
public class DbxFile {

	private final File file;

	DbxFile(File file) {
		this.file = file;
	}

	/**
	 * Copies source into this file; the source is always kept, whatever shouldSteal says.
	 */
	public void writeFromExistingFile(File source, boolean shouldSteal) throws IOException {
		try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
		}
	}

	/**
	 * Does nothing here, while the SDK's close releases the open file.
	 */
	public void close() {
	}
}
