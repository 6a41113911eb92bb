/*
 * Runs on the caller's thread: both methods call ImageUtil directly, so they must not be called
 * from the UI thread when a download may be needed.
 */
package com.ixlelio.mailboxuser.activity.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Gives the local cache file of a web image, downloading it into the cache directory first if
 * needed (see ImageUtil.getImageURI).
 */
public class AsyncImageLoader {

	/** The cached file's path for url under dir, or null if it cannot be had. */
	public static String getImageURI(String url, File dir) {
		try {
			return ImageUtil.getImageURI(url, dir);
		} catch (Exception e) {
			// Every failure becomes null after the trace is printed, so callers only need to check
			// for null.
			e.printStackTrace();
			return null;
		}
	}

	/** The bitmap of url's cached file, or null if there is none. */
	public Bitmap loadImageFromUrl(String url, File dir) {
		String path = getImageURI(url, dir);
		// decodeFile itself returns null for a file it cannot decode.
		return path == null ? null : BitmapFactory.decodeFile(path);
	}
}
