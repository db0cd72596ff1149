/*
 * Declares a single callback that receives the name of an SCE.
 */
package com.lanravo.vlink;

/**
 * Told when the mapping tables of one SCE were sent to the legs.
 */
public interface VlinkMappingSyncStatus {

	public void sceSynchronizationCompletion(String sceName);
}
