/*
 * Stores and reads mail records (table pMailInfo) and user addresses (table PUserAddress) in
 * SQLite, for callers that share the one instance returned by getInstance. Most public methods
 * take a database from the shared static helper, wrap their work in a transaction and end and
 * close it in a finally block. updatePMailInfo instead works inside a transaction its caller owns.
 * Mail writes look for an existing row by mail id and user before choosing insert or update, and
 * address inserts skip rows that SAME_ADDRESS already matches. Reads turn cursor rows into
 * MailInfo or UserAddress beans, and the mail queries also attach image paths that ImageUtil
 * builds from a base path and the envelope and picture ids.
 */
package com.ixlelio.mailboxuser.activity.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixlelio.mailboxuser.activity.bean.MailInfo;
import com.ixlelio.mailboxuser.activity.bean.UserAddress;
import com.ixlelio.mailboxuser.activity.util.ImageUtil;

import java.util.ArrayList;
import java.util.List;

public class MailBoxService {
	/**
	 * The single instance handed out by getInstance. It holds no state of its own, so the methods
	 * share only the static helper below.
	 */
	private static MailBoxService mbServiceInstance = null;
	/**
	 * Used by every method. It is replaced on each getInstance call, so all methods use the helper
	 * built from the most recent context passed in.
	 */
	private static DataBaseOpenHelper dbOpenHelper = null;

	public static MailBoxService getInstance(Context context) {
		// Runs before the null check, so a call that reuses the existing instance still refreshes
		// the helper.
		dbOpenHelper = DataBaseOpenHelper.getInstance(context);
		if (mbServiceInstance == null) {
			mbServiceInstance = new MailBoxService();
		}
		return mbServiceInstance;
	}

	/**
	 * Upserts each mail in its own transaction and opens and closes the database once per mail. An
	 * exception ends the whole loop at the outer catch: mails before it stay committed and later
	 * ones are not written. A null list does nothing.
	 */
	public void instertOrUpdatePMailInfoTB(List<MailInfo> mails, String userId) {
		if (mails == null) {
			return;
		}
		try {
			for (MailInfo mailInfo : mails) {
				SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
				db.beginTransaction();
				// The lookup uses the userId argument, while the row written below takes
				// mailInfo.getUserId(). String concatenation turns a null id or userId into the
				// text "null".
				Cursor c = db
						.rawQuery(
								" select mailInfoId from pMailInfo where mailInfoId = ? and userId= ? ",
								new String[] { "" + mailInfo.getId(),
										"" + userId });
				// Only zero versus non-zero matters here, since any matching row sends the mail to
				// the update branch.
				int count = c.getCount();
				c.close();
				ContentValues cv = new ContentValues();
				cv.put("mailInfoId", mailInfo.getId());
				cv.put("boxNumber", mailInfo.getBoxNumber());
				cv.put("accountId", mailInfo.getAccountId());
				cv.put("pictureId", mailInfo.getPictureId());
				cv.put("actionName", mailInfo.getActionName());
				cv.put("requestTime", mailInfo.getRequestTime());
				cv.put("responseTime", mailInfo.getResponseTime());
				cv.put("isDone", mailInfo.getIsDone());
				cv.put("envelopeId", mailInfo.getEnvelopeId());
				cv.put("isRead", mailInfo.getIsRead());
				cv.put("userId", mailInfo.getUserId());
				cv.put("createTime", mailInfo.getCreateTime());
				try {
					if (count == 0) {
						db.insert("pMailInfo", null, cv);
					} else {
						// This update matches on mailInfoId only, not on the user as the lookup
						// above does.
						db.update("pMailInfo", cv, "mailInfoId =? ",
								new String[] { mailInfo.getId() });
					}
					// Reached only when the insert or update did not throw. Otherwise
					// endTransaction in the finally rolls back this mail's change.
					db.setTransactionSuccessful();
				} finally {
					// The isOpen check guards endTransaction, which needs the open database that
					// still holds the transaction.
					if (db != null && db.isOpen()) {
						db.endTransaction();
						db.close();
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 插入邮箱基本信息
	 * 
	 * @param mailInfo
	 */
	public synchronized void instertPMailInfo(MailInfo mailInfo, String userId) {
		if (mailInfo == null) {
			return;
		}

		try {
			// The lookup and the insert or update share one transaction on one database, which is
			// closed in the finally. An existing row goes through updatePMailInfo, which catches
			// its own errors, so this transaction is still marked successful when that update
			// fails.
			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				Cursor c = db
						.rawQuery(
								" select mailInfoId from pMailInfo where mailInfoId = ? and userId= ? ",
								new String[] { "" + mailInfo.getId(),
										"" + userId });
				int count = c.getCount();
				c.close();

				// Only this insert path writes mailInfoId. The update path leaves the id column as
				// it was.
				if (count == 0) {
					ContentValues cv = new ContentValues();
					cv.put("mailInfoId", mailInfo.getId());
					cv.put("boxNumber", mailInfo.getBoxNumber());
					cv.put("accountId", mailInfo.getAccountId());
					cv.put("pictureId", mailInfo.getPictureId());
					cv.put("actionName", mailInfo.getActionName());
					cv.put("requestTime", mailInfo.getRequestTime());
					cv.put("responseTime", mailInfo.getResponseTime());
					cv.put("isDone", mailInfo.getIsDone());
					cv.put("envelopeId", mailInfo.getEnvelopeId());
					cv.put("isRead", mailInfo.getIsRead());
					cv.put("userId", mailInfo.getUserId());
					cv.put("createTime", mailInfo.getCreateTime());
					db.insert("pMailInfo", null, cv);
				} else {
					updatePMailInfo(mailInfo, db);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 插入邮箱用户信息
	 * 
	 * @param userAddress
	 */
	public synchronized void insterPUserAccount(UserAddress userAddress) {
		if (userAddress == null) {
			return;
		}
		try {
			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				// Example: a stored row (u1, Home, 1 Main, NULL street2, ...) matches the args
				// (u1, Home, 1 Main, "", ...) because ifnull turns the NULL into empty text, so
				// nothing is inserted.
				Cursor c = db
						.rawQuery(
								" select * from PUserAddress where " + SAME_ADDRESS,
								sameAddressArgs(userAddress));

				int count = c.getCount();
				c.close();

				ContentValues cv = new ContentValues();
				cv.put("userId", userAddress.getUserId());
				cv.put("nickName", userAddress.getNickName());
				cv.put("street1", userAddress.getStreet1());
				cv.put("street2", userAddress.getStreet2());
				cv.put("city", userAddress.getCity());
				cv.put("state", userAddress.getState());
				cv.put("zipCode", userAddress.getZipCode());
				cv.put("country", userAddress.getCountry());
				// 要先判断家庭地址是否存在，如果存在则不插入
				if (count == 0) {
					// Null fields are stored as NULL, which SAME_ADDRESS later still matches
					// against empty text.
					db.insert("PUserAddress", null, cv);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 删除邮箱用户信息
	 * 
	 * @param userAddress
	 */
	public synchronized void deletePUserAccount(UserAddress userAddress) {
		if (userAddress == null) {
			return;
		}
		// There is no transaction, close or catch here, so a database error propagates to the
		// caller and this method never closes the database.
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		// Deletes every row that matches all eight fields, so stored duplicates are removed
		// together. A null userId is sent as the text "null" and matches no row whose userId is
		// NULL.
		db.delete("PUserAddress", SAME_ADDRESS, sameAddressArgs(userAddress));
	}

	/**
	 * Every address field must match for a row to be the same address. A missing field (null)
	 * matches a missing or empty one.
	 */
	private static final String SAME_ADDRESS = "userId= ? and ifnull(nickName,'')= ?"
			+ " and ifnull(street1,'')= ? and ifnull(street2,'')= ?"
			+ " and ifnull(city,'')= ? and ifnull(state,'')= ?"
			+ " and ifnull(zipCode,'')= ? and ifnull(country,'')= ?";

	/** The values for SAME_ADDRESS, a missing field as empty text. */
	private static String[] sameAddressArgs(UserAddress userAddress) {
		// The order must follow the placeholders in SAME_ADDRESS: userId, nickName, street1,
		// street2, city, state, zipCode, country. userId goes through string concatenation, so
		// null becomes "null" rather than empty text, and the SQL compares userId without ifnull.
		String[] args = { "" + userAddress.getUserId(), userAddress.getNickName(),
				userAddress.getStreet1(), userAddress.getStreet2(), userAddress.getCity(),
				userAddress.getState(), userAddress.getZipCode(), userAddress.getCountry() };
		// Android's bind calls reject null arguments, and empty text also lines up with the
		// ifnull(...,'') on the column side.
		for (int i = 0; i < args.length; i++) {
			if (args[i] == null) {
				args[i] = "";
			}
		}
		return args;
	}

	/**
	 * The caller must pass an open db and marks, ends and closes its transaction itself. Rows are
	 * matched on mailInfoId alone, so every user's row with that id is rewritten.
	 */
	public synchronized void updatePMailInfo(MailInfo mailInfo, SQLiteDatabase db) {
		if (mailInfo == null) {
			return;
		}
		try {
			ContentValues cv = new ContentValues();
			cv.put("boxNumber", mailInfo.getBoxNumber());
			cv.put("accountId", mailInfo.getAccountId());
			cv.put("pictureId", mailInfo.getPictureId());
			cv.put("actionName", mailInfo.getActionName());
			cv.put("requestTime", mailInfo.getRequestTime());
			cv.put("responseTime", mailInfo.getResponseTime());
			cv.put("isDone", mailInfo.getIsDone());
			cv.put("envelopeId", mailInfo.getEnvelopeId());
			cv.put("isRead", mailInfo.getIsRead());
			cv.put("userId", mailInfo.getUserId());
			cv.put("createTime", mailInfo.getCreateTime());
			// The count of changed rows is discarded, so an update that matches no row passes
			// silently.
			db.update("pMailInfo", cv, "mailInfoId =? ",
					new String[] { mailInfo.getId() });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 在数据库中查找已标记删除的邮件,返回已删除的邮件id列表
	 * 
	 * @return
	 */
	public List<String> alreadyDeletedMainInfoID() {
		List<String> idList = new ArrayList<String>();
		// getWritableDatabase sits outside the try, so a failure to open propagates instead of
		// returning an empty list.
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		try {
			db.beginTransaction();
			// Reads the rows of every user that deleteMailInfo flagged, so an id can appear once
			// per user. SQLite table names are case-insensitive, so pmailinfo and pMailInfo name
			// the same table.
			Cursor cursor = db.rawQuery(
					"select *  from pmailinfo where isDelete = ?",
					new String[] { "Y" });
			while (cursor.moveToNext()) {
				idList.add(cursor.getString(cursor.getColumnIndex("mailInfoId")));
			}
			cursor.close();
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs even after a failed query, rolling back and closing. Ids gathered before the
			// failure are still returned.
			db.endTransaction();
			db.close();
		}
		return idList;
	}

	/*
	 * 将sqlite中的邮件标记为已删除
	 */
	public void deleteMailInfo(String mailInfoId) {
		if (null == mailInfoId) {
			return;
		}
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		try {
			db.beginTransaction();
			ContentValues values = new ContentValues();
			// Flags the rows instead of removing them. Every user's row with this id is flagged,
			// and alreadyDeletedMainInfoID reads the flag back.
			values.put("isDelete", "Y");
			db.update("pMailInfo", values, "mailInfoId =? ",
					new String[] { mailInfoId });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/*
	 * 删除指定信封的所有邮件
	 */
	public void deletedMailInfo(String envelopeId) {
		if (null == envelopeId) {
			return;
		}
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		try {
			db.beginTransaction();
			// Removes every row of the envelope for all users, unlike deleteMailInfo, which only
			// sets a flag.
			db.delete("pMailInfo", "envelopeId=?", new String[] { envelopeId });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * 查询家庭地址
	 * 
	 * @return
	 */
	public synchronized List<UserAddress> selectUserAddress(String userId) {
		List<UserAddress> userAddresses = new ArrayList<UserAddress>();
		SQLiteDatabase db = null;
		try {
			// A null userId makes the bind throw, and the catch turns that into an empty list.
			db = dbOpenHelper.getReadableDatabase();
			db.beginTransaction();
			Cursor c = db.rawQuery(
					"select * from PUserAddress where userId = ? ",
					new String[] { userId });
			// Each row becomes a new UserAddress, and stored NULL fields come back as null.
			while (c.moveToNext()) {
				UserAddress userAddress = new UserAddress();
				String addressUserId = c.getString(c.getColumnIndex("userId"));
				String nickName = c.getString(c.getColumnIndex("nickName"));
				String street1 = c.getString(c.getColumnIndex("street1"));
				String street2 = c.getString(c.getColumnIndex("street2"));
				String city = c.getString(c.getColumnIndex("city"));
				String state = c.getString(c.getColumnIndex("state"));
				String zipCode = c.getString(c.getColumnIndex("zipCode"));
				String country = c.getString(c.getColumnIndex("country"));
				userAddress.setUserId(addressUserId);
				userAddress.setNickName(nickName);
				userAddress.setStreet1(street1);
				userAddress.setStreet2(street2);
				userAddress.setCity(city);
				userAddress.setState(state);
				userAddress.setZipCode(zipCode);
				userAddress.setCountry(country);
				userAddresses.add(userAddress);
			}
			c.close();
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// db is still null if getReadableDatabase threw, hence the check before ending the
			// transaction.
			if (db != null && db.isOpen()) {
				db.endTransaction();
				db.close();
			}
		}
		return userAddresses;

	}

	/**
	 * 查询邮箱所有信息
	 * 
	 * @return
	 */
	public synchronized List<MailInfo> selectMailInfo(String imageBasePath) {
		List<MailInfo> mailInfos = new ArrayList<MailInfo>();
		SQLiteDatabase db = null;
		try {
			db = dbOpenHelper.getReadableDatabase();
			db.beginTransaction();
			// Returns every user's mails, newest requestTime first. Unlike the other mail queries,
			// it does not copy the userId column onto the beans.
			Cursor c = db.rawQuery(
					"select * from pmailinfo ORDER BY requestTime DESC",
					new String[] {});
			while (c.moveToNext()) {
				MailInfo mailInfo = new MailInfo();
				String mailInfoId = c
						.getString(c.getColumnIndex("mailInfoId"));
				String boxNumber = c.getString(c.getColumnIndex("boxNumber"));
				String accountId = c.getString(c.getColumnIndex("accountId"));
				String pictureId = c.getString(c.getColumnIndex("pictureId"));
				String actionName = c.getString(c.getColumnIndex("actionName"));
				String requestTime = c.getString(c
						.getColumnIndex("requestTime"));
				String responseTime = c.getString(c
						.getColumnIndex("responseTime"));
				int isDone = c.getInt(c.getColumnIndex("isDone"));
				String envelopeId = c.getString(c.getColumnIndex("envelopeId"));
				String isRead = c.getString(c.getColumnIndex("isRead"));
				String createTime = c.getString(c.getColumnIndex("createTime"));

				mailInfo.setCreateTime(createTime);
				mailInfo.setId(mailInfoId);
				mailInfo.setBoxNumber(boxNumber);
				mailInfo.setAccountId(accountId);
				mailInfo.setPictureId(pictureId);
				mailInfo.setActionName(actionName);
				mailInfo.setRequestTime(requestTime);
				mailInfo.setResponseTime(responseTime);
				mailInfo.setIsDone(isDone);
				mailInfo.setEnvelopeId(envelopeId);
				mailInfo.setIsRead(isRead);
				// ImageUtil is called once per row while the transaction and this instance's
				// monitor are held.
				List<String> envlopPathList = ImageUtil.getEnvolpeImagePath(
						imageBasePath, envelopeId);
				mailInfo.setEnvelopPathList(envlopPathList);
				List<String> picturePathList = ImageUtil.getPictureImagePath(
						imageBasePath, envelopeId, pictureId);
				mailInfo.setPicturePathList(picturePathList);
				mailInfos.add(mailInfo);
			}
			c.close();
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null && db.isOpen()) {
				db.endTransaction();
				db.close();
			}
		}
		return mailInfos;

	}

	/**
	 * 查询所有收邮箱的最新的一条未读邮件
	 * 
	 * @return
	 */
	public synchronized List<MailInfo> selectInBoxMails(String imageBasePath,
			String userId) {
		List<MailInfo> mailInfos = new ArrayList<MailInfo>();
		SQLiteDatabase db = null;
		try {
			db = dbOpenHelper.getReadableDatabase();
			db.beginTransaction();
			// The inner query drops any envelope that has a row marked read, a row with no
			// responseTime, or a row with actionName NotMe, and takes the latest responseTime of
			// each remaining envelope. Example: envelope E with unread, answered rows at times 10
			// and 20 gives maxtime 20, so the row at 20 is returned. The userId filter applies
			// after grouping, so if the latest row belongs to another user, this user gets nothing
			// for E. Rows tied at the maximum all appear.
			Cursor c = db
					.rawQuery(
							"SELECT * from pmailinfo pm, (SELECT pm1.envelopeId,MAX(pm1.responseTime) maxtime from pmailinfo pm1 "
									+ "where pm1.envelopeId not in ( SELECT pm2.envelopeId from pMailInfo pm2 where pm2.isRead = 'Y' "
									+ "or pm2.responseTime is null or pm2.actionName = 'NotMe' ) GROUP BY pm1.envelopeId )pm3 "
									+ "where pm.envelopeId = pm3.envelopeId and pm.responseTime = pm3.maxtime and pm.userId = ? ORDER BY pm.responseTime DESC",
							new String[] { "" + userId });
			while (c.moveToNext()) {
				MailInfo mailInfo = new MailInfo();
				String mailInfoId = c
						.getString(c.getColumnIndex("mailInfoId"));
				String boxNumber = c.getString(c.getColumnIndex("boxNumber"));
				String accountId = c.getString(c.getColumnIndex("accountId"));
				String pictureId = c.getString(c.getColumnIndex("pictureId"));
				String actionName = c.getString(c.getColumnIndex("actionName"));
				String requestTime = c.getString(c
						.getColumnIndex("requestTime"));
				String responseTime = c.getString(c
						.getColumnIndex("responseTime"));
				int isDone = c.getInt(c.getColumnIndex("isDone"));
				String envelopeId = c.getString(c.getColumnIndex("envelopeId"));
				String isRead = c.getString(c.getColumnIndex("isRead"));
				String mailUserId = c.getString(c.getColumnIndex("userId"));
				String createTime = c.getString(c.getColumnIndex("createTime"));

				mailInfo.setCreateTime(createTime);
				mailInfo.setId(mailInfoId);
				mailInfo.setBoxNumber(boxNumber);
				mailInfo.setAccountId(accountId);
				mailInfo.setPictureId(pictureId);
				mailInfo.setActionName(actionName);
				mailInfo.setRequestTime(requestTime);
				mailInfo.setResponseTime(responseTime);
				mailInfo.setIsDone(isDone);
				mailInfo.setEnvelopeId(envelopeId);
				mailInfo.setIsRead(isRead);
				mailInfo.setUserId(mailUserId);
				List<String> envlopPathList = ImageUtil.getEnvolpeImagePath(
						imageBasePath, envelopeId);
				mailInfo.setEnvelopPathList(envlopPathList);
				List<String> picturePathList = ImageUtil.getPictureImagePath(
						imageBasePath, envelopeId, pictureId);
				mailInfo.setPicturePathList(picturePathList);
				mailInfos.add(mailInfo);
			}
			c.close();
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null && db.isOpen()) {
				db.endTransaction();
				db.close();
			}
		}
		return mailInfos;

	}

	/**
	 * 查询已发送的邮件
	 * 
	 * @return
	 */
	public synchronized List<MailInfo> selectSentMails(String imageBasePath,
			String userId) {
		List<MailInfo> mailInfos = new ArrayList<MailInfo>();
		SQLiteDatabase db = null;
		try {
			db = dbOpenHelper.getReadableDatabase();
			db.beginTransaction();
			Cursor c = db
					.rawQuery(
							"SELECT * from pmailinfo pm where pm.responseTime is null and pm.isRead = 'N' and pm.userId = ? ORDER BY pm.requestTime DESC ",
							new String[] { "" + userId });
			while (c.moveToNext()) {
				MailInfo mailInfo = new MailInfo();
				String mailInfoId = c
						.getString(c.getColumnIndex("mailInfoId"));
				String boxNumber = c.getString(c.getColumnIndex("boxNumber"));
				String accountId = c.getString(c.getColumnIndex("accountId"));
				String pictureId = c.getString(c.getColumnIndex("pictureId"));
				String actionName = c.getString(c.getColumnIndex("actionName"));
				String requestTime = c.getString(c
						.getColumnIndex("requestTime"));
				String responseTime = c.getString(c
						.getColumnIndex("responseTime"));
				int isDone = c.getInt(c.getColumnIndex("isDone"));
				String envelopeId = c.getString(c.getColumnIndex("envelopeId"));
				String isRead = c.getString(c.getColumnIndex("isRead"));
				String mailUserId = c.getString(c.getColumnIndex("userId"));
				String createTime = c.getString(c.getColumnIndex("createTime"));

				mailInfo.setCreateTime(createTime);
				mailInfo.setId(mailInfoId);
				mailInfo.setBoxNumber(boxNumber);
				mailInfo.setAccountId(accountId);
				mailInfo.setPictureId(pictureId);
				mailInfo.setActionName(actionName);
				mailInfo.setRequestTime(requestTime);
				mailInfo.setResponseTime(responseTime);
				mailInfo.setIsDone(isDone);
				mailInfo.setEnvelopeId(envelopeId);
				mailInfo.setIsRead(isRead);
				mailInfo.setUserId(mailUserId);
				List<String> envlopPathList = ImageUtil.getEnvolpeImagePath(
						imageBasePath, envelopeId);
				mailInfo.setEnvelopPathList(envlopPathList);
				List<String> picturePathList = ImageUtil.getPictureImagePath(
						imageBasePath, envelopeId, pictureId);
				mailInfo.setPicturePathList(picturePathList);
				mailInfos.add(mailInfo);
			}
			c.close();
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null && db.isOpen()) {
				db.endTransaction();
				db.close();
			}
		}
		return mailInfos;

	}

	/**
	 * 查询已归档的邮件
	 * 
	 * @return
	 */
	public synchronized List<MailInfo> selectArchiveMails(String imageBasePath,
			String userId) {
		List<MailInfo> mailInfos = new ArrayList<MailInfo>();
		SQLiteDatabase db = null;
		try {
			db = dbOpenHelper.getReadableDatabase();
			db.beginTransaction();
			// The inner query keeps rows that have both times and are marked read, and takes each
			// envelope's latest responseTime among them. The outer join matches only on envelope
			// and time, so with rows (5, read) and (9, unread) it returns the row at 5. An
			// envelope needs a read row here but has none in the inbox query, so it never appears
			// in both lists.
			Cursor c = db
					.rawQuery(
							"SELECT * from pmailinfo pm1, (SELECT pm.envelopeId,MAX(pm.responseTime) maxtime from pmailinfo pm where pm.responseTime is NOT null AND pm.requestTime is not NULL and pm.isRead = 'Y' GROUP BY pm.envelopeId ) pm2 "
									+ "where pm1.envelopeId = pm2.envelopeId AND pm1.responseTime = pm2.maxtime and pm1.userId = ? ORDER BY pm1.responseTime DESC",
							new String[] { "" + userId });
			while (c.moveToNext()) {
				MailInfo mailInfo = new MailInfo();
				String mailInfoId = c
						.getString(c.getColumnIndex("mailInfoId"));
				String boxNumber = c.getString(c.getColumnIndex("boxNumber"));
				String accountId = c.getString(c.getColumnIndex("accountId"));
				String pictureId = c.getString(c.getColumnIndex("pictureId"));
				String actionName = c.getString(c.getColumnIndex("actionName"));
				String requestTime = c.getString(c
						.getColumnIndex("requestTime"));
				String responseTime = c.getString(c
						.getColumnIndex("responseTime"));
				int isDone = c.getInt(c.getColumnIndex("isDone"));
				String envelopeId = c.getString(c.getColumnIndex("envelopeId"));
				String isRead = c.getString(c.getColumnIndex("isRead"));
				String mailUserId = c.getString(c.getColumnIndex("userId"));
				String createTime = c.getString(c.getColumnIndex("createTime"));

				mailInfo.setCreateTime(createTime);
				mailInfo.setId(mailInfoId);
				mailInfo.setBoxNumber(boxNumber);
				mailInfo.setAccountId(accountId);
				mailInfo.setPictureId(pictureId);
				mailInfo.setActionName(actionName);
				mailInfo.setRequestTime(requestTime);
				mailInfo.setResponseTime(responseTime);
				mailInfo.setIsDone(isDone);
				mailInfo.setEnvelopeId(envelopeId);
				mailInfo.setIsRead(isRead);
				mailInfo.setUserId(mailUserId);
				List<String> envlopPathList = ImageUtil.getEnvolpeImagePath(
						imageBasePath, envelopeId);
				mailInfo.setEnvelopPathList(envlopPathList);
				List<String> picturePathList = ImageUtil.getPictureImagePath(
						imageBasePath, envelopeId, pictureId);
				mailInfo.setPicturePathList(picturePathList);
				mailInfos.add(mailInfo);
			}
			c.close();
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null && db.isOpen()) {
				db.endTransaction();
				db.close();
			}
		}
		return mailInfos;

	}

	// 删除指定用户的某条邮件
	public void deleteAllMailBoxInfo(MailInfo mailInfo, String userId) {
		// Removes one user's row for this id with no transaction or close. mailInfo must be
		// non-null because its id is read without a check, and errors propagate to the caller.
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.delete("pMailInfo", "mailInfoId = ? and userId= ?", new String[] {
				"" + mailInfo.getId(), "" + userId });

	}

}
