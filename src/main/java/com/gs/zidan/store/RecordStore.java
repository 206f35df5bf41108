package com.gs.zidan.store;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import com.gs.zidan.gamemain;

/**
 * A named store holding one record. The record is a file of that name in the app's private files
 * directory, written at once, so a save outlives the process.
 */
public class RecordStore {
	private final File file;
	private byte[] record;

	private RecordStore(File file) {
		this.file = file;
	}

	public static RecordStore open(String name) throws StoreException {
		RecordStore store = new RecordStore(new File(gamemain.instance.getFilesDir(), name));
		if (store.file.exists()) {
			try (DataInputStream in = new DataInputStream(new FileInputStream(store.file))) {
				store.record = new byte[(int) store.file.length()];
				in.readFully(store.record);
			} catch (IOException e) {
				throw new StoreException(e);
			}
		}
		return store;
	}

	public int getNumRecords() {
		return record == null ? 0 : 1;
	}

	public byte[] getRecord() {
		return record;
	}

	/** Replaces the record. */
	public void setRecord(byte[] data, int length) throws StoreException {
		write(data, length);
	}

	/** Stores the first record. */
	public void addRecord(byte[] data, int length) throws StoreException {
		write(data, length);
	}

	private void write(byte[] data, int length) throws StoreException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data, 0, length);
		} catch (IOException e) {
			throw new StoreException(e);
		}
		record = new byte[length];
		System.arraycopy(data, 0, record, 0, length);
	}

	/** Nothing is held open: each write has already reached the file. */
	public void close() {
	}

	public static void delete(String name) throws StoreException {
		File file = new File(gamemain.instance.getFilesDir(), name);
		if (!file.exists()) {
			throw new StoreNotFoundException(name);
		}
		if (!file.delete()) {
			throw new StoreException(new IOException("cannot delete " + file));
		}
	}
}
