/*
 * Client-side proxy that turns each VLinkApi call into an operation on a management MBean, through
 * the invoke and getAttribute methods inherited from BaseApi. Each call builds an argument array
 * and a parallel array of type names, then casts the returned Object to the declared result type.
 * Most calls target MBeanNames.VLINK_MNGR; the IPDR and DHCP mapping views and importSubsOnDevice
 * target leg MBeans, and isStarted targets whatever ObjectName the caller passes. Failures arrive
 * as WrapperException: some methods log and rethrow it, while the device lookups turn it into a
 * typed device exception when that is its root cause.
 */
package com.lanravo.vlink;

import com.lorsaza.management.api.common.Api;
import com.lorsaza.management.api.common.BaseApi;
import com.lorsaza.management.common.Exceptions;
import com.lorsaza.management.common.InvocationException;
import com.lorsaza.management.common.MBeanNames;
import com.lorsaza.management.common.WrapperException;
import com.lanravo.vlink.device.DeviceDoesNotExistException;
import com.lanravo.vlink.device.DeviceIllegalNameException;

import java.util.HashSet;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.log4j.Logger;

public class VlinkMngrApi extends BaseApi implements VLinkApi {
	
	public String toString () {
		return super.toString();
	}
	
    /**
     * VlinkMngrApi Constructor.
     * @param dispatcher the Api dispatcher object.
     */
    VlinkMngrApi(Api dispatcher) {
        // Package-private, so only classes in com.lanravo.vlink can create this proxy; the
        // dispatcher goes to BaseApi, which carries out every invoke and getAttribute call below.
        super(dispatcher);
    }
    /* (non-Javadoc)
	 * @see com.lanravo.vlink.VLinkApi#isVlmRunning()
	 */
	public boolean isVlmRunning() throws WrapperException {
		try {
			// Reads the startValue attribute of the VLink manager rather than invoking an
			// operation; the cast assumes the attribute comes back as a Boolean.
			return ((Boolean) getAttribute(MBeanNames.VLINK_MNGR, "startValue")).booleanValue();
		} catch (WrapperException e) {
			// Logs the exception as both message and throwable so the stack reaches log4j, then
			// rethrows the same wrapper unchanged; the other catch blocks that catch
			// WrapperException alone repeat this pattern.
			LOGCAT.error(e, e);
			throw e;
		}
	}
    /* (non-Javadoc)
	 * @see com.lanravo.vlink.VLinkApi#isSceExist(java.lang.String)
	 */
	public boolean isSceExist(String sceName) throws WrapperException{
		try {
			return ((Boolean)(invoke(MBeanNames.VLINK_MNGR, "isSceExists",
					new Object[]{sceName},
					new String[]{BaseApi.STRING_CLASS_NAME}))).booleanValue();
		} catch (WrapperException e) {
			LOGCAT.error(e, e);
			throw e;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.lanravo.vlink.VLinkApi#getChannelName(int, short, java.lang.String)
	 */
	public String getChannelName(int vlinkId,
			short direction, String deviceName) throws WrapperException {
		try {
			// The type array must name one type per argument, in the same order. The int and short
			// are boxed as Integer and Short and described by BaseApi's INTEGER_CLASS_NAME and
			// SHORT_CLASS_NAME constants rather than by the primitive names used further down.
			return (String)invoke(MBeanNames.VLINK_MNGR, "getChannelName",
					new Object[]{new Integer(vlinkId), new Short(direction),  deviceName}, 
					new String[] {BaseApi.INTEGER_CLASS_NAME, BaseApi.SHORT_CLASS_NAME,
										BaseApi.STRING_CLASS_NAME});
		} catch (WrapperException e) {
			LOGCAT.error(e, e);
			throw e;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.lanravo.vlink.VLinkApi#getDeviceSceName(java.lang.String)
	 */
	public String getDeviceSceName(String deviceName) throws WrapperException {
		try {
			return (String)invoke(MBeanNames.VLINK_MNGR, "getDeviceSceName",
					new Object[]{deviceName}, new String[]{BaseApi.STRING_CLASS_NAME});
		} catch (WrapperException e) {
			LOGCAT.error(e, e);
			throw e;
		}
	}

	/* (non-Javadoc)
	 * @see com.lanravo.vlink.VLinkApi#getVlinkDataByName(java.lang.String)
	 */
	public Object[] getVlinkDataByName(String vLinkName) throws WrapperException {
		try {
			return (Object[]) invoke(MBeanNames.VLINK_MNGR, "getVlinkDataByName",
					new Object[]{vLinkName}, new String[]{BaseApi.STRING_CLASS_NAME});
		} catch (WrapperException e) {
			LOGCAT.error(e, e);
			throw e;
		}
	}
	/* (non-Javadoc)
	 * @see com.lanravo.vlink.VLinkApi#getVlinkDataByChannelName(java.lang.String)
	 */
	public Object[] getVlinkDataByChannelName(String channelName) throws WrapperException {
		try {
			return (Object[]) invoke(MBeanNames.VLINK_MNGR, "getVlinkDataByChannelName",
					new Object[]{channelName}, new String[]{BaseApi.STRING_CLASS_NAME});
		} catch (WrapperException e) {
			LOGCAT.error(e, e);
			throw e;
		}
	}
        /* (non-Javadoc)
	 * @see com.lanravo.vlink.VLinkApi#getVlinkDataByIndex(int, short, java.lang.String)
	 */
	public Object[] getVlinkDataByIndex(int vlinkIndex, short direction, String sceName) throws WrapperException {
		try {
			return (Object[]) invoke(MBeanNames.VLINK_MNGR, "getVlinkDataByIndex",
					new Object[]{new Integer(vlinkIndex), new Short(direction), sceName}, new String[]{BaseApi.INTEGER_CLASS_NAME,  BaseApi.SHORT_CLASS_NAME ,  STRING_CLASS_NAME});
		} catch (WrapperException e) {
			LOGCAT.error(e, e);
			throw e;
		}
	}
	/* (non-Javadoc)
	 * @see com.lanravo.vlink.VLinkApi#getVlinkIDs(java.lang.String[])
	 */
	public int[] getVlinkIDs(String[] vLinkNames) throws WrapperException {
		try {
			// The whole name array travels as a single argument, so it is wrapped in a one-element
			// Object array and typed with STRING_ARRAY_CLASS_NAME; the result is cast straight to
			// int[].
			return (int[])invoke(MBeanNames.VLINK_MNGR, "getVlinkIDs",
					new Object[]{vLinkNames}, new String[]{BaseApi.STRING_ARRAY_CLASS_NAME});
		} catch (WrapperException e) {
			LOGCAT.error(e, e);
			throw e;
		}
	}
    
    /**
     * {@inheritDoc}
     */
    public Object[] getFormattedDevice(String deviceName, Boolean detail)
    throws DeviceDoesNotExistException, DeviceIllegalNameException,
    WrapperException {
        try {
            // The Boolean detail flag is sent under the primitive type name "boolean", the usual
            // JMX form in which primitive parameters travel boxed.
            return (Object[])((invoke(MBeanNames.VLINK_MNGR,
                    "getFormattedDevice", new Object[]{deviceName, detail},
                    new String[]{STRING_CLASS_NAME, "boolean"})));
        }
        catch (WrapperException e) {
            // The checks run in a fixed order: a missing device is reported before an illegal
            // name, and when neither is the root cause the original WrapperException is rethrown
            // as is.
            checkDeviceDoesNotExistException(e);
            checkDeviceIllegalName(e);
            throw (e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public String[] getDeviceAliases(String deviceName)
throws DeviceDoesNotExistException, DeviceIllegalNameException,
WrapperException {
        try {
            return (String[])invoke(MBeanNames.VLINK_MNGR, "getDeviceAliases",
                    new Object[]{deviceName}, new String[]{STRING_CLASS_NAME});
        }
        catch (WrapperException e) {
            checkDeviceDoesNotExistException(e);
            checkDeviceIllegalName(e);
            throw (e);
        }
    }

    /**
     * The result is cast directly to a two-dimensional Integer array; direction travels here as a
     * String, unlike the short used by getChannelName and getVlinkDataByIndex.
     */
    public Integer[][] getDeviceVlinks(String deviceName, String direction)
throws DeviceDoesNotExistException, DeviceIllegalNameException,
WrapperException{
        try {
            return (Integer[][])invoke(MBeanNames.VLINK_MNGR, "getDeviceVlinks",
                    new Object[]{deviceName, direction}, new String[]{STRING_CLASS_NAME,STRING_CLASS_NAME});
        }
        catch (WrapperException e) {
            checkDeviceDoesNotExistException(e);
            checkDeviceIllegalName(e);
            throw (e);
        }
    }

    /**
     * Uses the invoke overload with no arguments or types and, unlike the lookups above, lets
     * exceptions propagate without logging; most forwarding methods below follow this bare style.
     */
    public Object[]  getFormattedInfo() throws InvocationException, WrapperException{
        return (Object[])invoke(MBeanNames.VLINK_MNGR, "getFormattedInfo");
    }

    
    public Object[] synchVLMWithVLink(String[] sceNames) throws InvocationException, WrapperException{
        return (Object[])(invoke(MBeanNames.VLINK_MNGR, "synchVLMWithVLink",
                new Object[]{sceNames}, new String[]{STRING_ARRAY_CLASS_NAME}));
    }

    public VLinkData.DeviceVLinks[] getVLinksNamesInRange(String sceName,String lastBulkEnd, int maxLines) throws WrapperException{
        // maxLines is boxed with Integer.valueOf but typed as "int", matching a primitive
        // parameter on the manager operation.
        return (VLinkData.DeviceVLinks[])invoke(MBeanNames.VLINK_MNGR,"getVLinksNamesInRange", new Object[]{sceName, lastBulkEnd, Integer.valueOf(maxLines)}, new String[]{STRING_CLASS_NAME, STRING_CLASS_NAME, "int"});
    }
    
    public int getMaxVLinksInSce(String sceName) throws WrapperException{
    	return ((Integer)invoke(MBeanNames.VLINK_MNGR,"getMaxVLinksInSce", new Object[]{sceName}, new String[]{STRING_CLASS_NAME})).intValue() ;
    }
    
    
    public Object[] getAllChannelsAssociatedToSCE(String sceName) throws WrapperException{
    	return (Object[])invoke(MBeanNames.VLINK_MNGR,"getAllChannelsAssociatedToSCE", new Object[]{sceName}, new String[]{STRING_CLASS_NAME}) ;
    }
    
    public int getNumFreeVlinkIdInSce(String sceName, short direction) throws WrapperException{
    	// direction is autoboxed to Short to match SHORT_CLASS_NAME.
    	return ((Integer)invoke(MBeanNames.VLINK_MNGR,"getNumFreeVlinkIdInSce", new Object[]{sceName, direction}, new String[]{STRING_CLASS_NAME,SHORT_CLASS_NAME})).intValue() ;
    }
    

    public HashSet getIgnoredUpChannelsAssociatedToSCE(String sceName) throws WrapperException{
    	return  (HashSet)invoke(MBeanNames.VLINK_MNGR,"getIgnoredUpChannelsAssociatedToSCE", new Object[]{sceName}, new String[]{STRING_CLASS_NAME});
    }

    public HashSet getIgnoredDownChannelsAssociatedToSCE(String sceName) throws WrapperException{
    	return  (HashSet)invoke(MBeanNames.VLINK_MNGR,"getIgnoredDownChannelsAssociatedToSCE", new Object[]{sceName}, new String[]{STRING_CLASS_NAME});
    }
    
    public VLinkData.DeviceVLinks[] getVlinkNamesWithPrefix(String sceName,String lastBulkEnd, int maxLines, String vLinkPrefix) throws WrapperException{
        // Here maxLines is autoboxed rather than wrapped explicitly; the type array still names
        // int, and the prefix comes last in both arrays.
        return (VLinkData.DeviceVLinks[])(invoke(MBeanNames.VLINK_MNGR,"getVlinkNamesWithPrefix", new Object[]{sceName, lastBulkEnd, maxLines, vLinkPrefix}, new String[]{STRING_CLASS_NAME, STRING_CLASS_NAME, "int", STRING_CLASS_NAME}));
    }
    
    public String[] getSubscribersRelatedToVlink(int vLinkId, long numOfSubsOnVlink, String direction , int startID, String sceName, String prefix) throws WrapperException{
        // Six arguments mix primitive type names (int, long) for the boxed id, count and start
        // value with String names; both arrays must follow the manager operation's parameter order
        // exactly.
        return (String[])invoke(MBeanNames.VLINK_MNGR,"getSubscribersRelatedToVlink", new Object[]{new Integer(vLinkId), new Long(numOfSubsOnVlink), direction, new Integer(startID), sceName, prefix}, new String[]{"int", "long", STRING_CLASS_NAME, "int",STRING_CLASS_NAME, STRING_CLASS_NAME});
    }
    
    public Object[] showSubsOnDevice(String[] devicesNames) throws WrapperException{
        return (Object[])(invoke(MBeanNames.VLINK_MNGR, "showSubsOnDevice", new Object[]{devicesNames}, new String[]{STRING_ARRAY_CLASS_NAME}));
    }

    public Object[] querySubsOnDevice(String[] devicesNames) throws WrapperException{
        return (Object[])(invoke(MBeanNames.VLINK_MNGR, "querySubsOnDevice", new Object[]{devicesNames}, new String[]{STRING_ARRAY_CLASS_NAME}));
    }

    
    public Object[] startQueryOnDevice(String[] devices) throws InvocationException,
                WrapperException {
        return (Object[])invoke(MBeanNames.VLINK_MNGR, "startQueryOnDevice", new Object[]{devices},
                new String[]{STRING_ARRAY_CLASS_NAME});
    }
    
    public Object[] enableLoggingOnDevice(String[] devices) throws InvocationException,
            WrapperException {
    	return (Object[])invoke(MBeanNames.VLINK_MNGR, "enableLoggingOnDevice", new Object[]{devices},
    		new String[]{STRING_ARRAY_CLASS_NAME});
    }
    
    public Object[] disableLoggingOnDevice(String[] devices) throws InvocationException,
				WrapperException {
    	return (Object[])invoke(MBeanNames.VLINK_MNGR, "disableLoggingOnDevice", new Object[]{devices},
				new String[]{STRING_ARRAY_CLASS_NAME});
    }
    
    public Object[] setDeviceHostName(String deviceName, String hostName) 
			throws InvocationException, WrapperException {
    	return (Object[])invoke(MBeanNames.VLINK_MNGR, "setDeviceHostName", 
    				new Object[]{deviceName, hostName}, new String[]{STRING_CLASS_NAME, STRING_CLASS_NAME});
    }
    
    public String[] verifyDeviceRemoval(String[]deviceNames) 
			throws InvocationException, WrapperException {
    	return (String[])invoke(MBeanNames.VLINK_MNGR, "verifyDeviceRemoval", 
    				new Object[]{deviceNames}, new String[]{STRING_ARRAY_CLASS_NAME});
    }
    
    public void removeDevices(String[]deviceNames) 
			throws InvocationException, WrapperException {
    	 // Any value the operation returns is discarded, so only a thrown exception tells the
    	 // caller that removal failed.
    	 invoke(MBeanNames.VLINK_MNGR, "removeDevices", 
    				new Object[]{deviceNames}, new String[]{STRING_ARRAY_CLASS_NAME});
    }
    
 	public String getDeviceInfoSupportUsage(String deviceName)
			throws InvocationException, WrapperException {
		return (String)invoke(MBeanNames.VLINK_MNGR, "getDeviceInfoSupportUsage", 
			new Object[]{deviceName}, new String[]{STRING_CLASS_NAME});
	}
	
	public void resetDeviceInternalCounterDevelopperUsage(String deviceName)
			throws InvocationException, WrapperException {
		invoke(MBeanNames.VLINK_MNGR, "resetDeviceInternalCounterDevelopperUsage", 
			new Object[]{deviceName}, new String[]{STRING_CLASS_NAME});
	}
    
    /**
     * A DeviceDoesNotExistException found as the root cause is rethrown as the checked type the
     * API declares. fillInStackTrace replaces its stack with the current one, so the trace points
     * at this unwrapping site rather than at its original one. For any other root cause the method
     * returns normally, letting the caller try the next check.
     */
    private void checkDeviceDoesNotExistException(Exception e)
    throws DeviceDoesNotExistException {
    	if (Exceptions.getRoot(e) instanceof DeviceDoesNotExistException) {
            LOGCAT.debug("unwarpping DeviceDoesNotExistException from " + e , e);
            DeviceDoesNotExistException e1 =
            	(DeviceDoesNotExistException) Exceptions.getRoot(e);
            e1.fillInStackTrace();
            throw e1;
        }
    }
    /**
     * Same unwrapping as checkDeviceDoesNotExistException, here for DeviceIllegalNameException,
     * returning normally when the root cause is of another type.
     */
    private void checkDeviceIllegalName(Exception e)
    throws DeviceIllegalNameException {
    	
        if (Exceptions.getRoot(e) instanceof DeviceIllegalNameException) {
        	
            LOGCAT.debug("unwarpping DeviceIllegalNameException from " + e , e);
            DeviceIllegalNameException e1 =
                (DeviceIllegalNameException) Exceptions.getRoot(e);
            e1.fillInStackTrace();
            throw e1;
        }
    }

    public String importexportcsvfile(String commandName, String fileName) throws InvocationException,
    WrapperException {
    	return (String)invoke(MBeanNames.VLINK_MNGR, "importexportcsvfile", 
				new Object[]{commandName, fileName}, new String[]{STRING_CLASS_NAME, STRING_CLASS_NAME});
    }
	
    /*
     * Imports subscribers into the VLM queue.
     */
    public Object[] importSubsIntoQueue(String[] devicesNames) throws InvocationException,
    WrapperException{
        return (Object[])invoke(MBeanNames.VLINK_MNGR,"importSubsIntoQueue", new Object[]{devicesNames}, new String[]{STRING_ARRAY_CLASS_NAME});
    }
    
    public boolean isStarted(ObjectName objname) throws WrapperException{
        try {
            // Does not read an MBean attribute directly: it invokes an operation named
            // getAttribute on the caller's ObjectName with "isStarted" as its only String
            // argument, and expects a Boolean back.
            return ((Boolean)invoke(objname, "getAttribute", new Object[]{"isStarted"}, new String[]{STRING_CLASS_NAME})).booleanValue();
        }
        catch (WrapperException e) {
            LOGCAT.error(e, e);
            throw e;
        }
    }
    
    
    public Object showipdrvlinkmappings(String attribute)
throws InvocationException, WrapperException {
    	// Targets the IPDR leg MBean, not the VLink manager. The attribute name is passed as the
    	// argument of its "getAttribute" operation.
    	return invoke(MBeanNames.IPDR_LEG, "getAttribute", new Object[]{attribute}, new String[]{STRING_CLASS_NAME});
    }
    
    public Object showdhcpvlinkmappings(String attribute)
			throws InvocationException, WrapperException {
		// Same pattern as the IPDR view, but aimed at the DHCP leg MBean; the attribute name is
		// forwarded unchanged.
		return invoke(MBeanNames.RDR_DHCP_LEG, "getAttribute", new Object[]{attribute}, new String[]{STRING_CLASS_NAME});
    }
    
public String checkStaleEntry(boolean apply) throws InvocationException, WrapperException {
		
		// The flag is boxed as Boolean under the primitive type name boolean.
		return (String) invoke(MBeanNames.VLINK_MNGR, "checkStaleEntry", new Object[]{new Boolean(apply)}, new String[]{"boolean"});
	}

	/* (non-Javadoc)
	 * @see com.lanravo.vlink.VLinkApi#changeVlinkName(java.lang.String)
	 */
	public String changeVlinkName(String vLinkName) throws WrapperException {
		try {
			return (String)invoke(MBeanNames.VLINK_MNGR, "changeVlinkName",
					new Object[]{vLinkName}, new String[]{BaseApi.STRING_CLASS_NAME});
		} catch (WrapperException e) {
			LOGCAT.error(e, e);
			throw e;
		}
		
	}

	/**
	 * Declared after the methods that use it; static fields are set when the class loads, before
	 * any instance method can run, so its position has no effect.
	 */
	private static final Logger LOGCAT =
        Logger.getLogger(VlinkMngrApi.class);
	
	
	public String[] importSubsOnDevice(String rawFileName, String deviceName) throws InvocationException,
			WrapperException, InstanceNotFoundException,MalformedObjectNameException, MBeanException,
			ReflectionException, NullPointerException,DeviceDoesNotExistException
	{
	
		// Although it sits among the VLink manager calls, this import goes to the IPDR leg MBean,
		// with the raw file name and the device name as two String arguments.
		return (String[])invoke(MBeanNames.IPDR_LEG,"importSubsOnDevice",
				new Object[]{ rawFileName,deviceName},
				new String[]{BaseApi.STRING_CLASS_NAME, BaseApi.STRING_CLASS_NAME});
	}
	
	public String[] snmpBgQuery(String deviceName, String queryMode, String subsMode) throws InvocationException,
	   WrapperException{
		// Debug trace only; the three mode strings are forwarded without any validation here.
		LOGCAT.debug("Calling SNMP BG QUERY for clu option for device "+deviceName);
		return (String[])invoke(MBeanNames.VLINK_MNGR,"snmpBgQuery",
				new Object[]{deviceName, queryMode, subsMode},
				new String[]{BaseApi.STRING_CLASS_NAME, BaseApi.STRING_CLASS_NAME, BaseApi.STRING_CLASS_NAME});

	}

}
