/*
 * Declares five operations: two boolean setters keyed by address strings, and three lookups keyed
 * by a device or SCE name.
 */
package com.lanravo.vlink;

import java.util.Map;

public interface MappingPolicyInterface {

    public boolean setMappingsForIp(String giaddr, String netAddr);
    public boolean setMappingsForIPDRIp(String ipAddr);
    public DeviceGiaddInfo missingVlinkAssicoation(String deviceName);
    public Map<String,String> getDeviceGiaddr(String deviceName);
    public boolean isSCEExistsForVLM(String sceName);
}
