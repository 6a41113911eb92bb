package com.hjq.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the permission library, written for this project: only what the app calls.
 * request checks each permission with the platform and asks for those not granted through an
 * invisible fragment, which gets the result and reports it to the OnPermission.
 */
public final class XXPermissions {

	private final Activity activity;
	private String[] permissions;

	private XXPermissions(Activity activity) {
		this.activity = activity;
	}

	public static XXPermissions with(Activity activity) {
		return new XXPermissions(activity);
	}

	public XXPermissions permission(String... permissions) {
		this.permissions = permissions;
		return this;
	}

	/**
	 * Every permission goes through one runtime request here, while the library itself sends
	 * special ones, such as the overlay or install-packages permission, to their own settings
	 * screens.
	 */
	public void request(OnPermission callback) {
		List<String> denied = new ArrayList<String>();
		// Below API 23 the manifest grants them at install.
		if (Build.VERSION.SDK_INT >= 23) {
			for (String permission : permissions) {
				if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
					denied.add(permission);
				}
			}
		}
		if (denied.isEmpty()) {
			callback.hasPermission(Arrays.asList(permissions), true);
			return;
		}
		PermissionFragment fragment = new PermissionFragment();
		fragment.all = permissions;
		fragment.asked = denied.toArray(new String[0]);
		fragment.callback = callback;
		activity.getFragmentManager().beginTransaction().add(fragment, PermissionFragment.TAG).commitAllowingStateLoss();
	}

	/**
	 * Opens the system settings screen of this app, where permissions are granted by hand.
	 */
	public static void gotoPermissionSettings(Context context) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", context.getPackageName(), null));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * Asks for the permissions when added and reports the answer, then removes itself.
	 */
	public static final class PermissionFragment extends Fragment {

		static final String TAG = "com.hjq.permissions.PermissionFragment";
		private static final int REQUEST_CODE = 0x3a11;
		String[] all;
		String[] asked;
		OnPermission callback;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Kept across a rotation so the answer still reaches the callback.
			setRetainInstance(true);
			requestPermissions(asked, REQUEST_CODE);
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] names, int[] results) {
			if (requestCode != REQUEST_CODE) {
				return;
			}
			List<String> granted = new ArrayList<String>(Arrays.asList(all));
			granted.removeAll(Arrays.asList(asked));
			List<String> denied = new ArrayList<String>();
			boolean quick = false;
			for (int i = 0; i < names.length; i++) {
				if (results[i] == PackageManager.PERMISSION_GRANTED) {
					granted.add(names[i]);
				} else {
					denied.add(names[i]);
					// No rationale to show after a denial means "don't ask again".
					quick |= !shouldShowRequestPermissionRationale(names[i]);
				}
			}
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
			if (!granted.isEmpty()) {
				callback.hasPermission(granted, granted.size() == all.length);
			}
			if (!denied.isEmpty()) {
				callback.noPermission(denied, quick);
			}
		}
	}
}
