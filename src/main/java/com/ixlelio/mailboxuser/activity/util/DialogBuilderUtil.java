/*
 * Each method builds the dialog, shows it at once and returns it so the caller can dismiss it. The
 * OK button has no listener, so it only closes the dialog.
 */
package com.ixlelio.mailboxuser.activity.util;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Warning dialogs with a single OK button.
 */
public class DialogBuilderUtil {

	public static AlertDialog showWarningMessageDialog(Context context, String message) {
		return new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	public static AlertDialog showWarningMessageDialog(Context context, int messageId) {
		// The id is resolved through the context, so it must name a string resource.
		return showWarningMessageDialog(context, context.getString(messageId));
	}

	public static AlertDialog showWarningMessageDialog(Context context, int titleId,
			int messageId) {
		return new AlertDialog.Builder(context).setTitle(titleId).setMessage(messageId)
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
