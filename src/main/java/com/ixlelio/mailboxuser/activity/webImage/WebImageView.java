/*
 * Shows a default drawable at once, then loads a URL's image on a new thread with
 * ImageUtil.loadImage and posts the bitmap back to the UI thread. The url field remembers the
 * latest request, so a bitmap posted for an earlier request is ignored.
 */
package com.ixlelio.mailboxuser.activity.webImage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixlelio.mailboxuser.activity.util.ImageUtil;

/**
 * An ImageView that shows a default drawable and replaces it with the image at a URL once that
 * has been loaded in the background.
 */
public class WebImageView extends ImageView {
	/** The URL last asked for; a load that arrives for an older one is dropped. */
	private String url;

	public WebImageView(Context context) {
		super(context);
	}

	public WebImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows defaultDrawable, then the image at url when it arrives. A null or empty url, or a
	 * failed load, keeps the default.
	 */
	public void setImageWithURL(Context context, final String url,
			Drawable defaultDrawable) {
		// The default is set before the URL check, so a view reused for another URL does not keep
		// showing the old image while the new one loads.
		setImageDrawable(defaultDrawable);
		this.url = url;
		if (url == null || url.length() == 0) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = ImageUtil.loadImage(url);
				// post runs the callback on the UI thread, where setImageBitmap may be called.
				post(new Runnable() {
					@Override
					public void run() {
						// A later call may have asked for another URL in the meantime.
						if (bitmap != null && url.equals(WebImageView.this.url)) {
							setImageBitmap(bitmap);
						}
					}
				});
			}
		}).start();
	}
}
