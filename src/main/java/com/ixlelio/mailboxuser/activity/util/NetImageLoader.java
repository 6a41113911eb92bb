/*
 * Keeps one process-wide loader that looks for a bitmap first in a memory LRU cache, then in the
 * file copy under MailBoxUserUtil.ROOT_FOLDER, and otherwise downloads it. Downloads run one at a
 * time on a single worker thread. Their results reach the caller's NetImageCallBack through a
 * Handler, and they are then cached in memory and written to a file. Both caches are keyed by the
 * path string.
 */
package com.ixlelio.mailboxuser.activity.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.LruCache;

import com.ixlelio.mailboxuser.activity.bean.MailInfo;
import com.ixlelio.mailboxuser.activity.http.DataParsing;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetImageLoader {
	private ExecutorService mImageThreadPool = Executors.newFixedThreadPool(1);
	private static NetImageLoader mInstance;

	LruCache<String, Bitmap> mMemoryCache;

	public static synchronized NetImageLoader getInstance() {

		if (mInstance == null) {
			mInstance = new NetImageLoader();
			return mInstance;
		} else {
			return mInstance;
		}
	}

	private NetImageLoader() {
		// Both the capacity and sizeOf are in kilobytes, so the units match. For example, a 256 MB
		// heap limit gives 262144 KB, and a quarter of that is a 65536 KB cache.
		int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		int cacheSize = maxMemory / 4;
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}

			@Override
			protected void entryRemoved(boolean evicted, String key,
					Bitmap oldValue, Bitmap newValue) {

			}
		};

	}

	/**
	 * @Title:loadImage
	 * @Descripiton:loading imaging
	 * @param context
	 * @param mailboxInfo
	 * @param path
	 * @param mailBoxUserId
	 * @param tag
	 * @param callBack
	 * @return Bitmap
	 */
	public Bitmap loadImage(final Context context,
			final MailInfo mailboxInfo, final String path,
			final String mailBoxUserId, final String tag,
			final NetImageCallBack callBack) {
		Bitmap bitmap = null;
		bitmap = getBitmapFromMemCache(path);
		// new Handler() binds to the calling thread's Looper, so loadImage must be called on a
		// thread that has one, such as the main thread. The callback then runs there.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (callBack != null) {
					callBack.onImageLoader((Bitmap) msg.obj, path);
				}
			}
		};

		if (null == bitmap) {
			// When a download is needed, this call returns null at once, and the bitmap arrives
			// later through the callback. A tag other than "envelope" or "picture" sends a null
			// bitmap.
			if (null == MailBoxUserUtil.readImageFromSdcard(path)) {
				mImageThreadPool.execute(new Runnable() {
					@Override
					public void run() {

						Bitmap bitmap = null;
						if (tag.equals("envelope")) {
							bitmap = DataParsing.getInstance()
									.getEnvelopeImage(mailboxInfo, mailBoxUserId, context);
						} else if (tag.equals("picture")) {
							bitmap = DataParsing.getInstance()
									.getPictureImage(mailboxInfo.getEnvelopeId().substring(0, 17), path, mailBoxUserId,context);
						}
						Message message = handler.obtainMessage();
						// The callback is posted before the bitmap is cached and saved, so the
						// callback can run before either cache holds the bitmap.
						message.obj = bitmap;
						handler.sendMessage(message);
						addBitmapToMemoryCache(path, bitmap);
						MailBoxUserUtil.copyImageToSdcard(path, bitmap);

					}
				});

			} else {
				bitmap = MailBoxUserUtil.readImageFromSdcard(path);
				addBitmapToMemoryCache(path, bitmap);
			}
		} else {
			bitmap = getBitmapFromMemCache(path);
		}
		return bitmap;
	}

	private void addBitmapToMemoryCache(String key, Bitmap bitmap) {

		// Null bitmaps are skipped, and an existing entry is not replaced.
		if (getBitmapFromMemCache(key) == null && !(null == bitmap)) {
			mMemoryCache.put(key, bitmap);
		}
	}

	private Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	/**
	 * Empties the cache; the loader keeps using it afterwards.
	 */
	public void clearCache() {
		if (mMemoryCache != null) {
			if (mMemoryCache.size() > 0) {
				mMemoryCache.evictAll();
			}
		}
	}

	/**
	 * The removed bitmap is recycled, so any view or caller still holding it can no longer draw
	 * it.
	 */
	public synchronized void removeImageCache(String url) {
		if (url != null && mMemoryCache != null) {
			Bitmap bm = mMemoryCache.remove(url);
			if (bm != null)
				bm.recycle();
		}
	}

	public interface NetImageCallBack {
		void onImageLoader(Bitmap bitmap, String url);
	}
}
