/*
 * Keeps one process-wide registry of SceObject entries keyed by name, with every access
 * synchronized on the single instance.
 */
package com.lanravo.vlink.sce;

import java.util.LinkedHashMap;

/**
 * The SCEs of the manager by name.
 */
public final class SceContainer {

	private static final SceContainer CONTAINER = new SceContainer();

	private final LinkedHashMap<String, SceObject> sces = new LinkedHashMap<String, SceObject>();

	private SceContainer() {
	}

	public static SceContainer getInstance() {
		return CONTAINER;
	}

	public synchronized void addSce(SceObject sce) {
		// A second SCE with the same name replaces the first but keeps its place in the insertion
		// order.
		sces.put(sce.getSceName(), sce);
	}

	public synchronized SceObject getSceObject(String sceName) {
		return sces.get(sceName);
	}

	public synchronized SceObject[] getAllSces() {
		// Returns a new array in insertion order, so callers can iterate over it without holding
		// the lock.
		return sces.values().toArray(new SceObject[sces.size()]);
	}

	public synchronized void clear() {
		sces.clear();
	}
}
