package com.gs.zidan.store;

/** A record store could not be read, written or deleted. */
public class StoreException extends Exception {
	public StoreException(String message) {
		super(message);
	}

	public StoreException(Throwable cause) {
		super(cause);
	}
}
