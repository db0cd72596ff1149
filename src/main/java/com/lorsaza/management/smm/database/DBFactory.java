/*
 * Creates one DataRepository at class load and returns that same instance on every call.
 */
package com.lorsaza.management.smm.database;

/**
 * Hands out the one repository of the process.
 */
public final class DBFactory {

	private static final DataRepository REPOSITORY = new DataRepository();

	private DBFactory() {
	}

	public static DataRepository getDataRepository() {
		return REPOSITORY;
	}
}
