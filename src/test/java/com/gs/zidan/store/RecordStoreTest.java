/*
 * Tests that a record store keeps its data across close and reopen, that setRecord replaces the
 * record, and that deletion empties the store. Each test first sets gamemain.instance to a fresh
 * Robolectric activity.
 */
package com.gs.zidan.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.gs.zidan.gamemain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {
	@Before
	public void app() {
		gamemain.instance = Robolectric.buildActivity(gamemain.class).get();
	}

	@Test
	public void aRecordReadsBackAfterReopeningAndAWriteReplacesIt() throws Exception {
		RecordStore store = RecordStore.open("t");
		assertEquals(0, store.getNumRecords());
		// The length argument 3 limits what is stored, so only {1, 2, 3} of the four bytes reads
		// back.
		store.addRecord(new byte[] { 1, 2, 3, 9 }, 3);
		store.close();
		store = RecordStore.open("t");
		assertEquals(1, store.getNumRecords());
		assertArrayEquals(new byte[] { 1, 2, 3 }, store.getRecord());
		// The store is read back as {7} alone, so this write replaces the earlier record.
		store.setRecord(new byte[] { 7 }, 1);
		store.close();
		assertArrayEquals(new byte[] { 7 }, RecordStore.open("t").getRecord());
	}

	@Test(expected = StoreNotFoundException.class)
	public void deleteRemovesTheStoreAndThenFindsNone() throws Exception {
		RecordStore.open("t").addRecord(new byte[] { 1 }, 1);
		RecordStore.delete("t");
		// After a delete, reopening gives an empty store, so the second delete is the call
		// expected to throw StoreNotFoundException.
		assertEquals(0, RecordStore.open("t").getNumRecords());
		RecordStore.delete("t");
	}
}
