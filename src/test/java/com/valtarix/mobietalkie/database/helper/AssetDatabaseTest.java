/*
 * Checks the app's asset-built local database through its helper. A fresh helper is obtained for
 * each test, rows are inserted with setValues followed by insert, and rows are read back with
 * query as string arrays in column order. delete and exists are then checked against those rows.
 */
package com.valtarix.mobietalkie.database.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valtarix.mobietalkie.common.ClientSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local database that the asset scripts create, through the app's own helper. */
@RunWith(RobolectricTestRunner.class)
public class AssetDatabaseTest {
	private BaseDatabase db;

	@Before
	public void open() {
		// Clearing the shared instance first keeps getInstance from returning a helper left over
		// from an earlier test.
		BaseDatabase.instance = null;
		db = AssetDatabase.getInstance(RuntimeEnvironment.getApplication());
	}

	private void insertMessage(String mesid, String flag, String text) {
		// Eleven values in messageColumnNames order; the null first value leaves the id to the
		// database, and the asserts read index 3 (bob), index 7 (flag) and index 8 (text).
		db.setValues(ClientSession.messageColumnNames, new String[]{null, mesid, "2", "bob", "1", "anna", "Anna", flag, text, "2026/1/2 3:4:5", "1"});
		// insert must return a positive row id.
		assertTrue(db.insert("MESSAGEOFFLINE") > 0);
	}

	@Test
	public void messagesAreStoredQueriedInColumnOrderAndDeleted() {
		insertMessage("0", "0", "hello");
		insertMessage("5", "11", "invite");
		String[][] rows = db.query("select * from messageoffline where fromusername = ? order by id", new String[]{"anna"});
		assertEquals(2, rows.length);
		assertEquals("bob", rows[0][3]);
		assertEquals("hello", rows[0][8]);
		assertEquals("11", rows[1][7]);
		// Only the second row has flag 11 and mesid 5, so exactly one row goes and one remains.
		assertEquals(1, db.delete("MESSAGEOFFLINE", "flag = 11 and mesid = 5"));
		assertEquals(1, db.query("select * from messageoffline", null).length);
	}

	@Test
	public void flagsCompareAsNumbers() {
		insertMessage("0", "9", "text");
		insertMessage("0", "12", "accepted");
		// Flags 9 and 12 are passed as strings. Compared as text, "9" >= "10" would also match and
		// give two rows, so one row proves the comparison is numeric.
		String[][] rows = db.query("select * from messageoffline where flag >= 10", null);
		assertEquals(1, rows.length);
		assertEquals("accepted", rows[0][8]);
	}

	@Test
	public void usersAreFoundByName() {
		// Only userid and username are set, and the other columns stay null.
		String[] values = new String[ClientSession.userColumnNames.length];
		values[0] = "3";
		values[1] = "carl";
		db.setValues(ClientSession.userColumnNames, values);
		db.insert("USER");
		assertTrue(db.exists("select userid from user where username = ?;", new String[]{"carl"}));
		assertFalse(db.exists("select userid from user where username = ?;", new String[]{"dora"}));
	}
}
