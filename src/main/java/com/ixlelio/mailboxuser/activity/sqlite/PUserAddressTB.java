/*
 * Holds the table name, the column names and the create and drop SQL for the PUserAddress table of
 * saved postal addresses, one row per address, each tagged with its owner's user id.
 */
package com.ixlelio.mailboxuser.activity.sqlite;

public class PUserAddressTB {

	public static final String TABLE_NAME = "PUserAddress";
	public static final String COLUM_NAME_PUSERADDRESSID = "PUserAddressId";
	public static final String COLUM_NAME_USERID = "userId";
	public static final String COLUM_NAME_NICKNAME = "nickName";
	public static final String COLUM_NAME_STREET1 = "street1";
	public static final String COLUM_NAME_STREET2 = "street2";
	public static final String COLUM_NAME_CITY = "city";
	public static final String COLUM_NAME_STATE = "state";
	public static final String COLUM_NAME_ZIPCODE = "zipCode";
	public static final String COLUM_NAME_COUNTRY = "country";
	

	/**
	 * Every column other than the AUTOINCREMENT key is text, and SQLite does not enforce the
	 * VARCHAR lengths, so longer input is still stored.
	 */
	public static final String CREATE_PUSERADDRESS_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
			+ "(" + COLUM_NAME_PUSERADDRESSID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ COLUM_NAME_USERID+ " VARCHAR(80), "+ COLUM_NAME_NICKNAME + "  VARCHAR(80),  " 
			+ COLUM_NAME_STREET1+ " VARCHAR(100), " + COLUM_NAME_STREET2+ " VARCHAR(100), " 
			+ COLUM_NAME_CITY + " VARCHAR(80), " + COLUM_NAME_STATE + " VARCHAR(60), "
			+ COLUM_NAME_ZIPCODE + " VARCHAR(40), " + COLUM_NAME_COUNTRY + " VARCHAR(80) " + ")";

	/**
	 * onUpgrade runs this before the table is created again.
	 */
	public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS " + TABLE_NAME;
}
