package com.hjq.permissions;

import java.util.List;

/**
 * Stand-in for the permission library's callback, written for this project: the two results
 * XXPermissions reports.
 */
public interface OnPermission {

	/**
	 * Some or all of the permissions are granted; isAll is true when every one is.
	 */
	void hasPermission(List<String> granted, boolean isAll);

	/**
	 * Some permissions are denied; quick is true when a denial is permanent.
	 */
	void noPermission(List<String> denied, boolean quick);
}
