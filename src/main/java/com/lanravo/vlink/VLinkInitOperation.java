/*
 * Runs once on its own thread to rebuild the VLink mapping table at startup. It asks
 * VLinkDataSynchMngr to synchronize every SCE held by SceContainer, then polls every 500 ms until
 * each SCE has reported completion through sceSynchronizationCompletion or a deadline passes. The
 * pending count is the state shared between the polling thread and the completion callbacks. The
 * finally block runs after an empty SCE list, a timeout or a thrown error alike, and hands control
 * back to the MBean.
 */
package com.lanravo.vlink;

import com.lorsaza.management.common.CompleteConfFile;
import com.lorsaza.management.common.Exceptions;
import com.lorsaza.management.common.userlog.UserLogMessages;
import com.lanravo.vlink.sce.SceContainer;
import com.lanravo.vlink.sce.SceObject;

import org.apache.log4j.Logger;

public class VLinkInitOperation extends Thread implements VlinkMappingSyncStatus {
	private static final int SLEEP_TIME = 500;

	public String toString() {
		return super.toString();
	}
	
	/**
	 * Set once in run and lowered by syncCompleted; volatile so the polling loop sees decrements
	 * made on other threads.
	 */
	volatile int	numberOfSCEToSync = 0;
	Logger	logCat = null;
	VLinkMngrMBean mbean;
	
	static final long DEFAULT_MIN_WAIT_TIME_IN_MILI = 600000; //10 minutes;	
	static final long ADDITIONAL_SYNC_TIME_IN_MILI_PER_SCE = 120000; //2 minutes; 
	static final int NUM_OF_MILI_IN_SEC = 1000;
	long minWaitTime = 0;
	
	static final String MIN_WAIT_TIME_IN_MILI_STR = "minimum_init_sync_tyme_in_mili";
	
	public VLinkInitOperation (VLinkMngrMBean vlinkMbean, CompleteConfFile vlinkConfFile, Logger _logCat) {
		logCat = _logCat;
		this.mbean = vlinkMbean;
		// Read from the General section, falling back to 600000 ms when the key is absent.
		minWaitTime = vlinkConfFile.getLongParam("General", MIN_WAIT_TIME_IN_MILI_STR, DEFAULT_MIN_WAIT_TIME_IN_MILI);
		logCat.debug("minimum init sync time in mili is "+minWaitTime);
	}
	
	public void run() {
		
		
		try{

			SceObject[] sceList = SceContainer.getInstance().getAllSces();
			
			numberOfSCEToSync = sceList.length;
			
			logCat.info("VLinkInitOperation: start mapping table creation, number of SCE to query: "+
					numberOfSCEToSync);
			VLinkDataSynchMngr dataSyncManager = VLinkDataSynchMngr.getInstance();
			
			for (int i=0; i < sceList.length; i++) {
				
				
					dataSyncManager.synchronizeLegOperation(sceList[i].getSceName(), this);
			}
			
			// The deadline grows with the SCE count: with the default minimum and 3 SCEs, delta =
			// 600000 + 3 × 120000 = 960000 ms, reported as 960 seconds on timeout.
			long delta = minWaitTime + (ADDITIONAL_SYNC_TIME_IN_MILI_PER_SCE * sceList.length); 
			long timeout = delta + System.currentTimeMillis();
			boolean toContinue = true;
			
			// wait until every SCE reported completion or the timeout elapsed
			while (numberOfSCEToSync > 0 && toContinue) {
				
				if(System.currentTimeMillis() > timeout) {

					String message = UserLogMessages.get(VLinkMngrMBean.getUserLogName()+
							".FailerInLegInitUpdateOnTime", new String[]{String.valueOf(delta/NUM_OF_MILI_IN_SEC)});
					UserLog.error(VLinkMngrMBean.getCategory(), message);
					toContinue = false;
					}
				
				try {
					Thread.sleep(SLEEP_TIME);
				} 
				catch (InterruptedException e) {
					// ignored, keep polling
				}
			}
			
		}
		catch (Throwable t) {
			
			String message = UserLogMessages.get(VLinkMngrMBean.getUserLogName()+".FailerInLegInitUpdateProc",
					new String[]{t.getMessage()});
			UserLog.error(VLinkMngrMBean.getCategory(), message, false);
			logCat.error(message+Exceptions.getExceptionDumpString(t, false));
			
		} finally {
		    mbean.enableRdrHandler();
		    logCat.info("Mapping table setting was completed, RDR handler is enabled.");
		    mbean.resetIsBoot();
		    if ( mbean.isClearStaleEntries() ) {
		      mbean.checkStaleEntry(true);
		    }
		    mbean.startQueryOnAllDevices();
		}
	}
	public void sceSynchronizationCompletion ( String sceName  ) {
		syncCompleted( sceName );
	}
	
	/**
	 * Synchronized because -- on a volatile int is not atomic, so two completions arriving
	 * together could otherwise lose a decrement.
	 */
	private synchronized void syncCompleted(String sceName) {
		numberOfSCEToSync--;
		logCat.info("VLM completed updated SCE mappings, SCE name: "+sceName);
		
	}
	
}
