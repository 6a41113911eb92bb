/*
 * Shared helpers for the mail app. It caches envelope and picture JPEGs under ROOT_FOLDER on
 * external storage and expires them by creation time. It also parses server date strings, shifting
 * them by the gap between local and server offsets. The remaining helpers handle bitmap
 * downsampling, once-per-day checks in shared preferences, network state and the soft keyboard.
 * The static fields are mutable globals, and every time calculation here reads mMistiming and
 * localMistiming.
 */
package com.ixlelio.mailboxuser.activity.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ixlelio.mailboxuser.activity.application.MailboxUserApplication;
import com.ixlelio.mailboxuser.activity.bean.MailInfo;
import com.ixlelio.mailboxuser.activity.bean.UserAddress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class MailBoxUserUtil {

	public static final String ROOT_FOLDER = Environment
			.getExternalStorageDirectory().getPath() + "/smart_scan_user/";
	/**
	 * mMistiming is subtracted from parsed server times, together with localMistiming, whenever
	 * creation times are compared with the device clock.
	 */
	public static int mMistiming = 0;
	public static int expiretime = 0;
	/**
	 * The raw offset of the default time zone in milliseconds, without daylight saving. It is read
	 * once when the class loads.
	 */
	public static int localMistiming = TimeZone.getDefault().getRawOffset();
	public static String Status;

	/**
	 * Returns 0 for null or an unrecognised name as well as for "inbox_tab".
	 */
	public static int getCurrentTab(String checkName) {
		int tag = 0;
		if (checkName != null) {
			if (checkName.equals("inbox_tab")) {
				tag = 0;
			} else if (checkName.equals("sent_tab")) {
				tag = 1;
			} else if (checkName.equals("archive_tab")) {
				tag = 2;
			}
		}
		return tag;
	}

	/**
	 * The single formatter behind getDateByStr, deleteImageFileInSdcard and calculateDays. A
	 * string in another layout makes parse throw ParseException.
	 */
	static SimpleDateFormat myFormatter = new SimpleDateFormat(
			"MM-dd-yyyy HH:mm:ss");

	public static Date getDateByStr(String dateStr) throws ParseException {
		Date date = null;
		if (dateStr != null) {
			date = myFormatter.parse(dateStr);
			return date;
		}
		return null;
	}

	public static int getRandomNumber() {
		// Math.random()*90+10 lies in [10,100), and rounding can reach 100, so the result ranges
		// from 10 to 100. For example, 99.6 rounds to 100.
		return (int) Math.round(Math.random() * 90 + 10);
	}

	/**
	 * @Title:getAddress
	 * @Descripiton:to get user address
	 * @param userAddress
	 * @return String
	 */
	public static String getAddress(UserAddress userAddress) {
		// Null fields are appended as the text "null", and the result ends with a space. A null
		// address gives "".
		StringBuffer addressSB = new StringBuffer();
		if (userAddress != null) {
			addressSB.append(userAddress.getStreet1());
			addressSB.append(" ");
			addressSB.append(userAddress.getStreet2());
			addressSB.append(" ");
			addressSB.append(userAddress.getCity());
			addressSB.append(" ");
			addressSB.append(userAddress.getState());
			addressSB.append(" ");
			addressSB.append(userAddress.getZipCode());
			addressSB.append(" ");
			addressSB.append(userAddress.getCountry());
			addressSB.append(" ");
		}
		return addressSB.toString();
	}

	/**
	 * Doubles the factor while both halved sides divided by it stay above the target, so the
	 * result is a power of two. For example, a 4000x3000 image with a 1000x750 target gives half
	 * sides of 2000x1500; a factor of 2 is allowed, then 2000/2=1000 is not above 1000, so the
	 * result is 2.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	public static Bitmap decodeSampledBitmapFromResource(byte[] data,
			int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass only fills outWidth and outHeight, so the sample size can be chosen
		// before any pixels are allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);

		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/**
	 * Does nothing if the bitmap is null or envelopeId.jpg already exists, so an existing file is
	 * never overwritten. mkdir creates only the last directory level. The JPEG is written at
	 * quality 100.
	 */
	public static void copyImageToSdcard(String envelopeId, Bitmap Btmp) {
		if ((Btmp != null)
				&& !(new File(ROOT_FOLDER + envelopeId + ".jpg").exists())) {
			File file = new File(ROOT_FOLDER);
			if (!file.exists() || !file.isDirectory()) {
				file.mkdir();
			}

			FileOutputStream fos = null;
			try {
				File fileSd = new File(ROOT_FOLDER + envelopeId + ".jpg");
				fos = new FileOutputStream(fileSd);
				Btmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.flush();
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			}
		}
	}

	/**
	 * Same as copyImageToSdcard but returns the file. The result is null when the bitmap is null,
	 * the file already exists or the write fails.
	 */
	public static File copyImageFileToSdcard(String envelopeId, Bitmap Btmp) {
		File fileSd = null;
		if ((Btmp != null)
				&& !(new File(ROOT_FOLDER + envelopeId + ".jpg").exists())) {
			File file = new File(ROOT_FOLDER);
			if (!file.exists() || !file.isDirectory()) {
				file.mkdir();
			}

			FileOutputStream fos = null;
			try {
				fileSd = new File(ROOT_FOLDER + envelopeId + ".jpg");
				fos = new FileOutputStream(fileSd);
				Btmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				// a file that was not written whole is no copy
				fileSd.delete();
				fileSd = null;
			}
		}
		return fileSd;
	}

	/**
	 * Returns null when envelopeId.jpg is absent or cannot be decoded.
	 */
	public static Bitmap readImageFromSdcard(String envelopeId) {
		Bitmap bitmap = null;
		File fileSd = new File(ROOT_FOLDER + envelopeId + ".jpg");
		if (fileSd.exists()) {
			bitmap = BitmapFactory.decodeFile(ROOT_FOLDER + envelopeId + ".jpg");
		}
		return bitmap;
	}

	/**
	 * Deletes depth-first, children before the directory itself, because a non-empty directory
	 * cannot be deleted.
	 */
	public static void deleteFile(File file) {
		if (file.exists()) {
			
			if (file.isFile()) {
				
				file.delete();
			} else if (file.isDirectory()) {
				File files[] = file.listFiles();
				for (File file2 : files) {
					deleteFile(file2);
				}
			}
			
			file.delete();
		}
	}

	/**
	 * Each item gets an expiry 60 days after its creation time, adjusted by the offset fields. If
	 * the creation time is null or fails to parse, the time stays 0, so the expiry falls in 1970
	 * and the item counts as expired.
	 */
	public static void deleteImageFileInSdcard(List<MailInfo> mlist,
			String status) {
		if (mlist.size() == 0) {
			return;
		} else {
			for (int i = 0; i < mlist.size(); i++) {
				MailInfo mailBoxInfo = mlist.get(i);
				calculateDays(mailBoxInfo);
				long result = 0;
				try {
					if (mailBoxInfo.getCreateTime() != null) {

						result = myFormatter.parse(mailBoxInfo.getCreateTime())
								.getTime() + (localMistiming - mMistiming);
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}

				// images expire 60 days after creation
				long expireTime = result + 6 * 864000000L;
				if (expireTime < Calendar.getInstance()
						.getTimeInMillis()) {
					if (mailBoxInfo.getPictureId() != null) {
						// In a picture id, the character at index 17 is the picture count and the
						// first 17 characters are the file prefix, so the files are prefix0.jpg up
						// to prefix(count-1).jpg. A picture id shorter than 18 characters throws
						// here.
						int size = Integer.parseInt(mailBoxInfo.getPictureId()
								.substring(17, 18));
						for (int j = 0; j < size; j++) {
							deleteFile(new File(ROOT_FOLDER+ mailBoxInfo.getPictureId().substring(0, 17)
									+ j + ".jpg"));
						}
					}
				}
				if (expireTime < Calendar.getInstance()
						.getTimeInMillis()) {
					deleteFile(new File(ROOT_FOLDER + mailBoxInfo.getEnvelopeId() + ".jpg"));
					// Setting i to -1 makes the loop's i++ restart the scan at 0. This is needed
					// because remove shifts the later items left; it also means earlier items are
					// checked again.
					mlist.remove(i);
					i = -1;
				}

			}

		}
	}

	/**
	 * Counts the whole days since the adjusted creation time, with integer division dropping any
	 * remainder, so 36 hours gives 1. A null or unparseable time gives 0.
	 */
	public static int calculateDays(MailInfo mailBoxInfo) {
		int day = 0;
		long result = 0;
		try {
			if (mailBoxInfo.getCreateTime() != null) {

				result = myFormatter.parse(mailBoxInfo.getCreateTime())
						.getTime()
						+ (localMistiming - mMistiming);
				long systemCurrentTime = Calendar.getInstance()
						.getTimeInMillis();
				day = (int) ((systemCurrentTime - result)/24/3600/1000);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return day;
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;

		// Adding 0.5 before the int cast rounds to the nearest pixel. For example, 3dp at density
		// 1.5 gives 4.5+0.5, so 5px.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * @Title:anotherDay
	 * @Descripiton:today or another day
	 * @return boolean
	 */
	public static boolean anotherDay(Context context, String valueName) {
		// Returns true on the first call of each calendar day for a given valueName and stores
		// that day under "today <valueName>". Later calls on the same day return false. The date
		// comes from the device clock in its default time zone.
		SimpleDateFormat sb = new SimpleDateFormat("MM/dd/yyyy");
		String today = sb.format(new Date()) + " " + valueName;
		SharedPreferences shared = MailboxUserApplication.getInstance()
				.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
		String currentDate = shared.getString("today " + valueName, "");
		boolean tag = true;
		if (!today.equals(currentDate)) {
			tag = true;
			Editor editor = MailboxUserApplication.getInstance()
					.getSharedPreferences("user_preferences",
							Context.MODE_PRIVATE).edit();
			editor.putString("today " + valueName, today).commit();
		} else {
			tag = false;
		}
		return tag;

	}

	/**
	 * @Title:hasAvaliableNetWork
	 * @Descripiton:whether the network is available
	 * @param context
	 * @return boolean
	 */
	public static boolean hasAvaliableNetWork(Context context) {
		// True if Wi-Fi is on with a non-zero IP address, or if the active network reports itself
		// available.
		return isWiFiActive(context) || isNetworkAvailable(context) ? true
				: false;
	}

	public static boolean isWiFiActive(Context context) {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo == null ? 0 : wifiInfo.getIpAddress();
		if (wifiManager.isWifiEnabled() && ipAddress != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 判断网络是否有效
	 */
	public static boolean isNetworkAvailable(Context context) {

		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null) {
			return false;
		} else {
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info == null) {
				return false;
			}
			if (info.isAvailable()) {
				return true;
			} else {
				return false;
			}

		}
	}

	public static void closeBoard(View v) {
		InputMethodManager imm = (InputMethodManager) MailboxUserApplication
				.getInstance().getSystemService(
						Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	public static void disappearKeyBoard(View v) {
		try {
			InputMethodManager imm = (InputMethodManager) v.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Defers to whatever default verifier HttpsURLConnection holds at the moment of each verify
	 * call.
	 */
	public static HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(
					hostname, session);
		}
	};
}
