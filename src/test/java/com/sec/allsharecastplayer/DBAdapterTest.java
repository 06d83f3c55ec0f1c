/*
 * Exercises DBAdapter's table of saved source devices: two inserts, a rename, lookups by row id
 * and by MAC, a count of all rows, then deletes.
 */
package com.sec.allsharecastplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {
    @Test
    public void savedDevices() {
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
        long phone = db.insertEntry("02:11:22:33:c4:55", "Phone");
        long tablet = db.insertEntry("02:aa:bb:cc:5d:ee", "Tablet");
        assertTrue(db.updateEntry(phone, "02:11:22:33:c4:55", "Galaxy"));

        Cursor byId = db.getEntry(phone);
        assertEquals("Galaxy", byId.getString(byId.getColumnIndex(DBAdapter.DEV_NAME)));
        byId.close();
        Cursor byMac = db.getEntry("02:aa:bb:cc:5d:ee");
        // Column 0 of the row found by MAC holds the row id that insertEntry returned for the
        // tablet.
        assertEquals(tablet, byMac.getLong(0));
        byMac.close();
        Cursor all = db.getAllEntries();
        assertEquals(2, all.getCount());
        all.close();

        assertTrue(db.deleteEntry(phone));
        // The row is already gone, so a second delete of the same id returns false.
        assertFalse(db.deleteEntry(phone));
        Cursor gone = db.getEntry("02:11:22:33:c4:55");
        assertEquals(0, gone.getCount());
        gone.close();
        db.close();
    }
}
