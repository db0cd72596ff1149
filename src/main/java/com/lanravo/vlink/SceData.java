/*
 * Mutable holder for one SCE's index, name and link maximum, all set together by the constructor
 * and each replaceable through its own setter; no value is checked, so a null name or negative
 * number is stored as given.
 */
package com.lanravo.vlink;

public class SceData {

	private int sceIndex;
	private String sceName;
	private int vlinkMaxValue;

	public SceData(int sceIndex, String sceName, int vlinkMaxValue) {
		this.sceIndex = sceIndex;
		this.sceName = sceName;
		this.vlinkMaxValue = vlinkMaxValue;
	}

	public int getSceIndex() {
		return sceIndex;
	}

	public void setSceIndex(int sceIndex) {
		this.sceIndex = sceIndex;
	}

	public String getSceName() {
		return sceName;
	}

	public void setSceName(String sceName) {
		this.sceName = sceName;
	}

	public int getVlinkMaxValue() {
		return vlinkMaxValue;
	}

	public void setVlinkMaxValue(int vlinkMaxValue) {
		this.vlinkMaxValue = vlinkMaxValue;
	}
}
