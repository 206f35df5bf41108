package com.gs.zidan.store;

/** The named record store does not exist. */
public class StoreNotFoundException extends StoreException {
	public StoreNotFoundException(String name) {
		super(name);
	}
}
