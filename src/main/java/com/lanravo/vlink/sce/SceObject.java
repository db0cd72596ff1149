/*
 * Adds to SceData the valid vlink id range of an SCE: always from 1 up to getVlinkMaxValue.
 */
package com.lanravo.vlink.sce;

import com.lanravo.vlink.SceData;

/**
 * An SCE known to the manager. Its vlink ids run from 1 to its vlink maximum.
 */
public class SceObject extends SceData {

	public SceObject(int sceIndex, String sceName, int vlinkMaxValue) {
		super(sceIndex, sceName, vlinkMaxValue);
	}

	public int getMinValidVlinkIndexInSce() {
		return 1;
	}

	public int getMaxValidVlinkIndexInSce() {
		return getVlinkMaxValue();
	}
}
