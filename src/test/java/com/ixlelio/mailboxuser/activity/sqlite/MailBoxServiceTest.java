/*
 * Runs two Robolectric checks on the SQLite layer: that storing the same UserAddress twice through
 * MailBoxService leaves one row for its user id and deleting it leaves none, and that a database
 * file reopened at a higher DataBaseOpenHelper version can still query PMailInfoTB and
 * PUserAddressTB.
 */
package com.ixlelio.mailboxuser.activity.sqlite;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixlelio.mailboxuser.activity.AppTestBase;
import com.ixlelio.mailboxuser.activity.bean.UserAddress;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The store's rules under the address book and every list: addresses and the schema. */
public class MailBoxServiceTest extends AppTestBase {

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void anAddressWithMissingFieldsIsStoredOnceAndCanBeDeleted() {
		MailBoxService store = MailBoxService.getInstance(app);
		UserAddress home = new UserAddress();
		home.setUserId("U1001");
		home.setStreet1("12 Harbor Road");
		home.setCity("Springfield");
		home.setState("IL");
		home.setZipCode("62701");
		store.insterPUserAccount(home);
		// The second insert of the same object must not add a row, hence the count of 1 below.
		store.insterPUserAccount(home);
		assertEquals(1, store.selectUserAddress("U1001").size());
		store.deletePUserAccount(home);
		assertEquals(0, store.selectUserAddress("U1001").size());
	}

	@Test
	public void aNewerSchemaVersionMakesBothTablesAgain() {
		// The first open at version 1 creates the file. The queries below throw if either table is
		// missing, and that is this test's only check.
		new DataBaseOpenHelper(app, "upgraded.db", null, 1).getWritableDatabase().close();
		SQLiteDatabase db = new DataBaseOpenHelper(app, "upgraded.db", null, 2).getWritableDatabase();
		db.query(PMailInfoTB.TABLE_NAME, null, null, null, null, null, null).close();
		db.query(PUserAddressTB.TABLE_NAME, null, null, null, null, null, null).close();
		db.close();
	}
}
