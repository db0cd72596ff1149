/*
 * Declares the calls clients make, keyed by SCE name, device name, or link id or name. Every
 * method declares WrapperException, and many also declare InvocationException. Several calls take
 * an array of device names and return Object[], which leaves the element types to the
 * implementation. The two name-listing calls return VLinkData.DeviceVLinks arrays and are bounded
 * by a lastBulkEnd string and a maxLines count.
 */
package com.lanravo.vlink;

import com.lorsaza.management.common.InvocationException;
import com.lorsaza.management.common.WrapperException;
import com.lanravo.vlink.device.DeviceDoesNotExistException;
import com.lanravo.vlink.device.DeviceIllegalNameException;

import java.util.HashSet;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public interface VLinkApi {

    public boolean isVlmRunning() throws WrapperException;
    public boolean isSceExist(final String sceName) throws WrapperException;
    /**
     * Direction is a short here and in getVlinkDataByIndex and getNumFreeVlinkIdInSce, but a
     * String in getDeviceVlinks and getSubscribersRelatedToVlink, so callers must pass the form
     * each method declares.
     */
    public String getChannelName(final int vlinkId, final short direction,  final  String deviceName ) throws WrapperException;
    public Object[] getVlinkDataByName(final String vlinkName) throws WrapperException;
    public Object[] getVlinkDataByChannelName(final String channelName) throws WrapperException;
    public String getDeviceSceName( final String deviceName ) throws WrapperException;
    public Object[] getVlinkDataByIndex(final int vlinkId, final short direction , final String sceName) throws WrapperException;
    /**
     * Maps an array of names to primitive ints; the interface sets no rule for unknown names or
     * for how result positions line up with the input.
     */
    public int[] getVlinkIDs(final String[] vlinkNames) throws WrapperException;
    public Object[] getFormattedInfo() throws InvocationException, WrapperException;

    /**
     * detail is a Boolean object, so callers can pass null where a primitive could not.
     */
    public  Object[] getFormattedDevice(String deviceName, Boolean detail) throws DeviceDoesNotExistException, DeviceIllegalNameException, WrapperException;

    /**
     * Shares its first three parameters with getVlinkNamesWithPrefix, which adds a name prefix as
     * a fourth.
     */
    public  VLinkData.DeviceVLinks[] getVLinksNamesInRange( String sceName, String lastBulkEnd, int maxLines ) throws WrapperException;

    public int getMaxVLinksInSce(String sceName) throws WrapperException;

    public int getNumFreeVlinkIdInSce(final String sceName,final short direction) throws WrapperException;
    /**
     * Returns a raw HashSet, so the element type is unchecked and callers must cast each element
     * themselves; the same holds for the down-channel variant.
     */
    public HashSet getIgnoredUpChannelsAssociatedToSCE(final String sceName) throws WrapperException;
    public HashSet getIgnoredDownChannelsAssociatedToSCE(final String sceName) throws WrapperException;
    public Object[] getAllChannelsAssociatedToSCE(final String sceName) throws WrapperException;

    public  VLinkData.DeviceVLinks[] getVlinkNamesWithPrefix(final String sceName, final String lastBulkEnd, final int maxLines,
       final String vLinkPrefix) throws WrapperException;

    /**
     * Takes several SCE names in one call and reports back through an untyped Object[].
     */
    public  Object[] synchVLMWithVLink( final String[] sceNames) throws InvocationException, WrapperException;


    public Object[] startQueryOnDevice(String[] deviceName) throws InvocationException, WrapperException;

    public Object[] showSubsOnDevice(String[] deviceObjectNames) throws InvocationException, WrapperException;

    public Object[] querySubsOnDevice(String[] deviceName) throws InvocationException, WrapperException;

    /**
     * Has the widest throws list: the JMX lookup and invocation exceptions and
     * DeviceDoesNotExistException must be handled, while NullPointerException is unchecked and
     * appears only as documentation.
     */
    public String[] importSubsOnDevice( String rawFileName, String deviceName) throws InvocationException, WrapperException, InstanceNotFoundException, MalformedObjectNameException, MBeanException, ReflectionException, NullPointerException, DeviceDoesNotExistException;

    public Object[] enableLoggingOnDevice(String[] deviceName) throws InvocationException, WrapperException;

    public Object[] disableLoggingOnDevice(String[] deviceName) throws InvocationException, WrapperException;
    public Object[] setDeviceHostName(final String deviceName, final String hostName) throws InvocationException,
        WrapperException;
    public String[] getDeviceAliases(String deviceName) throws DeviceDoesNotExistException, DeviceIllegalNameException,
        WrapperException;
    /**
     * Returns a two-dimensional array of boxed Integers, so the interface does not rule out null
     * entries.
     */
    public Integer[][] getDeviceVlinks(final String deviceName, final String direction) throws DeviceDoesNotExistException,
        DeviceIllegalNameException, WrapperException;

    /**
     * The subscriber count is a long, while the link id and the start id are ints.
     */
    public String[] getSubscribersRelatedToVlink(int vlinkId, long numOfSubsOnVlink, String direction, int startID ,
                                                   String sceName , String prefix ) throws WrapperException;

    /**
     * Returns String[], whereas removeDevices returns void, so that call can report failure only
     * by throwing.
     */
    public String[] verifyDeviceRemoval(final String[] deviceName) throws InvocationException, WrapperException;

    public void removeDevices(final String[] deviceName) throws InvocationException, WrapperException;

    public String getDeviceInfoSupportUsage(final String deviceName)throws InvocationException, WrapperException;

    public void resetDeviceInternalCounterDevelopperUsage(final String deviceName) throws InvocationException,
        WrapperException;

    /**
     * A single entry point whose action is chosen by the commandName string, not by separate
     * methods.
     */
    public String importexportcsvfile(String commandName, String fileName) throws InvocationException,
        WrapperException;

    public Object[] importSubsIntoQueue(String[] deviceName) throws InvocationException, WrapperException;

    /**
     * The only method keyed by a JMX ObjectName and not by a device or SCE name string.
     */
    public boolean isStarted(ObjectName mbean) throws WrapperException;

    /**
     * Returns a plain Object, as showdhcpvlinkmappings does, so callers must check the runtime
     * type.
     */
    public Object showipdrvlinkmappings(String attribute) throws InvocationException, WrapperException;

    /**
     * The boolean apply flag is the only switch in the signature; the result comes back as a
     * single String.
     */
    public String checkStaleEntry(boolean apply) throws InvocationException, WrapperException;

    public Object showdhcpvlinkmappings(String attribute) throws InvocationException, WrapperException;

    public String[] snmpBgQuery(String deviceName,String queryMode,String subsMode) throws InvocationException, WrapperException;
    
    /**
     * Declares only WrapperException, unlike the other String-returning commands that also declare
     * InvocationException.
     */
    public String changeVlinkName(final String vlinkName) throws  WrapperException;
}
