/*
 * Holds the table name, the column names and the create and drop SQL for the pMailInfo table,
 * which DataBaseOpenHelper runs when it builds or rebuilds the schema.
 */
package com.ixlelio.mailboxuser.activity.sqlite;

public class PMailInfoTB {

	public static final String TABLE_NAME = "pMailInfo";
	public static final String COLUM_NAME_PMAILINFOID = "pMailInfoId";
	public static final String COLUMN_NAME_MAILINFOID = "mailInfoId";
	public static final String COLUMN_NAME_BOXNUMBER = "boxNumber";
	public static final String COLUM_NAME_ACCOUNTID = "accountId";
	public static final String COLUM_NAME_PICTUREID = "pictureId";
	public static final String COLUM_NAME_ACTIONNAME = "actionName";
	public static final String COLUM_NAME_REQUESTTIME = "requestTime";
	public static final String COLUM_NAME_RESPONSETIME = "responseTime";
	public static final String COLUM_NAME_ISDONE = "isDone";
	public static final String COLUM_NAME_ENVELOPEID = "envelopeId";
	public static final String COLUM_NAME_ISREAD = "isRead";
	public static final String COLUM_NAME_USERID = "userId";
	public static final String COLUM_NAME_ISDELETE = "isDelete";
	public static final String COLUM_NAME_CREATE_TIME = "createTime";

	/**
	 * SQLite does not enforce VARCHAR lengths, so the sizes here only guide callers. DATETIME
	 * columns get numeric affinity and store whatever value is written to them. With
	 * AUTOINCREMENT, pMailInfoId keeps rising and a deleted row's id is never handed out again.
	 * isDone is an integer, while isRead and isDelete are stored as short text.
	 */
	public static final String CREATE_MAILINFO_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
			+ "(" + COLUM_NAME_PMAILINFOID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ COLUMN_NAME_MAILINFOID + " VARCHAR(80), "
			+ COLUMN_NAME_BOXNUMBER + " VARCHAR(6) , " + COLUM_NAME_ACCOUNTID + " VARCHAR(80), " 
			+ COLUM_NAME_PICTUREID+ " VARCHAR(50), " + COLUM_NAME_ACTIONNAME+ " VARCHAR(10), " 
			+ COLUM_NAME_REQUESTTIME + " DATETIME, " + COLUM_NAME_RESPONSETIME + " DATETIME, "
			+ COLUM_NAME_ISDONE + " INTEGER, " + COLUM_NAME_ENVELOPEID + " VARCHAR(50), " 
			+ COLUM_NAME_ISREAD + " VARCHAR(5), " + COLUM_NAME_USERID + " VARCHAR(50), " 
			+ COLUM_NAME_ISDELETE + " VARCHAR(5), " + COLUM_NAME_CREATE_TIME + " DATETIME " + ")";

	/**
	 * IF EXISTS lets onUpgrade run even when the table was never created.
	 */
	public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS " + TABLE_NAME;
}
