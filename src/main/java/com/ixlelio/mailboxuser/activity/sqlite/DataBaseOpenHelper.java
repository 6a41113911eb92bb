/*
 * Opens the app's single SQLite file through one shared helper, built on the application context.
 * On first open it creates the mail-info and user-address tables. On a version change it drops
 * both tables and recreates them, so every stored row is lost on upgrade.
 */
package com.ixlelio.mailboxuser.activity.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseOpenHelper extends SQLiteOpenHelper{
	//数据库名字
	private static final String DBNAME = "MAILBOX_DB.sqlite.db";
	private static DataBaseOpenHelper sInstance; 
	/**
	 * Raising this number makes the next open of the database run onUpgrade.
	 */
	private static final int version = 1;
	
	public static DataBaseOpenHelper getInstance(Context mContext){
		if(sInstance == null){
			sInstance = new DataBaseOpenHelper(mContext.getApplicationContext());
		}
		return sInstance;
	}
	
	public DataBaseOpenHelper(Context mContext) {
		this(mContext, DBNAME, null, version);
	}
	
	public DataBaseOpenHelper(Context mContext, String name, SQLiteDatabase.CursorFactory factory, int version){
		super(mContext, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(PMailInfoTB.CREATE_MAILINFO_TABLE_SQL);
		db.execSQL(PUserAddressTB.CREATE_PUSERADDRESS_TABLE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(PMailInfoTB.DROP_TABLE_SQL);
		db.execSQL(PUserAddressTB.DROP_TABLE_SQL);
		onCreate(db);
	}
}
