/*
 * Builds server URLs for envelope, picture and logo images, fetches images over HTTP(S), and
 * manages local image folders on external storage. The envelope and picture path builders read an
 * image count from the last character of a name and emit one URL per image. loadImage decodes a
 * bitmap straight from the network and keeps nothing. getImageURI stores each download under a
 * file name derived from the MD5 of the URL, so later calls for the same URL return the stored
 * file's path without a request. deleteFile clears the folder named by
 * MailBoxUserUtil.ROOT_FOLDER.
 */
package com.ixlelio.mailboxuser.activity.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class ImageUtil {
	public static final String ENVELOPES_IMAGE_PREFIX = HttpCummunicateUtil.DOMAIN
			+ "/SASsy/files/envelopes/";// %folder%/%envelope_server_id%/%envelope_server_id%.jpg
	public static final String LOGO_IMAGE_PREFIX = HttpCummunicateUtil.DOMAIN
			+ "/SASsy/files/store/logo/";

	/**
	 * The last character of imageName is the image count and the rest is the base name, numbered
	 * from 1. For example, "ABC3" gives .../folder/ABC/ABC1.jpg through ABC3.jpg. An empty name
	 * throws StringIndexOutOfBoundsException, and a non-digit last character throws
	 * NumberFormatException.
	 */
	public static List<String> getEnvolpeImagePath(String folder,
			String imageName) {// paths
		List<String> paths = new ArrayList<String>();
		if (imageName == null) {
			return paths;
		} else {
			String imageNamePram = imageName.substring(0,
					imageName.length() - 1);
			int size = Integer.valueOf(imageName.substring(imageName.length()-1));
			for (int i = 1; i <= size; i++) {
				paths.add(ENVELOPES_IMAGE_PREFIX + folder + "/" + imageNamePram
						+ "/" + imageNamePram + String.valueOf(i) + ".jpg");
			}
			return paths;
		}
	}

	/**
	 * The count comes from pictureId's last character, and numbering starts at 0. envelopId also
	 * loses its last character, but only to form the directory. For example, envelopId "E5" and
	 * pictureId "P2" give .../folder/E/P0.jpg and .../folder/E/P1.jpg.
	 */
	public static List<String> getPictureImagePath(String folder,
			String envelopId, String pictureId) {// paths
		List<String> paths = new ArrayList<String>();
		if ((envelopId == null) || (pictureId == null)) {
			return paths;
		} else {
			String envelopIdPram = envelopId.substring(0,
					envelopId.length() - 1);
			String pictureIdPram = pictureId.substring(0,
					pictureId.length() - 1);
			int size = Integer.valueOf(pictureId.substring(pictureId.length()-1));
			for (int i = 0; i < size; i++) {
				paths.add(ENVELOPES_IMAGE_PREFIX + folder + "/" + envelopIdPram
						+ "/" + pictureIdPram + String.valueOf(i) + ".jpg");
			}
			return paths;
		}
	}

	// logo path
	public static String getLogoImagePath(String logoName) {// paths
		String paths = null;
		if (logoName == null) {
			return paths;
		} else {
			return LOGO_IMAGE_PREFIX + logoName;
		}
	}

	/**
	 * @Title:getBtmp
	 * @Descripiton: to get bitmap by file path
	 */
	public static Bitmap getBtmp(String filePath) {
		if (filePath != null) {
			return BitmapFactory.decodeFile(filePath);
		}
		return null;
	}

	/**
	 * Returns null on a non-200 response or when the URL or connection fails, since the caught
	 * exceptions leave bitmap null. The connect and read timeouts are 5 seconds each.
	 */
	public static Bitmap loadImage(final String imageUrl) {
		URL url = null;
		InputStream is = null;
		HttpURLConnection connection = null;
		Bitmap bitmap = null;
		try {
			url = new URL(imageUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(5000);
			connection.setConnectTimeout(5000);
			if (200 == connection.getResponseCode()) {

				is = connection.getInputStream();
				bitmap = BitmapFactory.decodeStream(is);
			} else {
				return null;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		return bitmap;
	}

	/**
	 * Takes the text after the last '/' as the file name and creates the PhotoWallFalls directory
	 * if needed. It returns only the would-be path and does not create the file.
	 */
	public static String getImagePath(String url) {
		String imagePath;
		String fileName = url.substring(url.lastIndexOf("/") + 1);
		imagePath = Environment.getExternalStorageDirectory().getPath()
				+ "/PhotoWallFalls/";
		File file = new File(imagePath);
		if (!file.exists()) {
			file.mkdirs();
		}
		imagePath = imagePath + fileName;
		return imagePath;
	}

	public static File getSdcardDir() {
		return new File(MailBoxUserUtil.ROOT_FOLDER);
	}

	/**
	 * Deletes only the direct children, then the root. A child directory that still has contents,
	 * or the root itself after that, stays in place, because File.delete does not remove non-empty
	 * directories.
	 */
	public static void deleteFile() {
		File root = getSdcardDir();
		if (!root.exists()) {
			return;
		}
		if (root.isDirectory()) {
			String[] names = root.list();
			for (int i = 0; i < names.length; i++) {
				File child = new File(root, names[i]);
				child.delete();
			}
		}
		root.delete();

	}

	/**
	 * The cache name is the MD5 of the URL plus the extension from the last '.'. A URL without a
	 * '.' throws here. The cast to HttpsURLConnection means a plain http URL throws
	 * ClassCastException. A non-200 response returns null.
	 */
	public static String getImageURI(String path, File cachedir)
			throws Exception {

		String fileName = MD5.getMD5(path);

		fileName += path.substring(path.lastIndexOf("."));

		File cacheFile = new File(cachedir, fileName);

		if (cacheFile.exists()) {

			return Uri.fromFile(cacheFile).getPath();

		}

		URL url = new URL(path);

		HttpsURLConnection connection = (HttpsURLConnection) url
				.openConnection();

		connection.setConnectTimeout(5000);

		connection.setRequestMethod("GET");

		connection.setDoInput(true);

		if (connection.getResponseCode() == 200) {

			InputStream is = connection.getInputStream();

			FileOutputStream fos = new FileOutputStream(cacheFile);

			byte[] buffer = new byte[1024];

			int len = 0;

			try {

				// Copies the body to the cache file in 1 KB chunks until read returns -1.
				while ((len = is.read(buffer)) != -1) {

					fos.write(buffer, 0, len);

				}

			} catch (IOException e) {

				// a part of the image must not be taken for a cached one next time
				cacheFile.delete();

				throw e;

			} finally {

				is.close();

				fos.close();

			}

			return Uri.fromFile(cacheFile).getPath();

		}

		return null;

	}
}
