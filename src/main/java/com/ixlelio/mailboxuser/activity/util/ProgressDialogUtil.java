/*
 * Keeps at most one progress dialog open, in a static field: each show first dismisses the one
 * before it, and showing a warning closes the progress dialog before
 * DialogBuilderUtil.showWarningMessageDialog is called.
 */
package com.ixlelio.mailboxuser.activity.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * One progress dialog at a time, shown while a request runs.
 */
public class ProgressDialogUtil {

	private static ProgressDialog progressDialog;

	public static void showProgressDialog(Context context, int messageId) {
		dismissProgressDialog();
		// The title is null and the dialog is indeterminate: a spinner with no progress value.
		progressDialog = ProgressDialog.show(context, null, context.getString(messageId), true);
	}

	public static void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (IllegalArgumentException e) {
				// its window is already gone with its screen
				e.printStackTrace();
			}
		}
		// The field is cleared even when the dialog was not showing, so it holds neither the
		// dialog nor its context for the next call.
		progressDialog = null;
	}

	public static void showWarningMessageDialog(Context context, int messageId) {
		dismissProgressDialog();
		DialogBuilderUtil.showWarningMessageDialog(context, messageId);
	}
}
