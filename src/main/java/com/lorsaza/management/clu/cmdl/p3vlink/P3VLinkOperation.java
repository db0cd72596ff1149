/*
 * Runs one p3vlink command. The constructor keeps the operation code and the parser, and execute
 * reads the device, SCE and file options through that parser. It then switches on the code to make
 * the matching VLinkApi calls and returns the exit status. Results go through print, which
 * flattens arrays and collections to one line per item and skips nulls. Commands with several
 * steps (devices, paged vlink names, vlink data lookup, SCE details) have their own helpers.
 * Status 0 means done and 1 means a named device does not exist. An unknown code or a missing
 * required option throws IllegalArgumentException.
 */
package com.lorsaza.management.clu.cmdl.p3vlink;

import com.lanravo.vlink.VLinkApi;
import com.lanravo.vlink.VLinkData;
import com.lanravo.vlink.device.DeviceDoesNotExistException;
import com.lanravo.vlink.device.DeviceIllegalNameException;
import com.lanravo.vlink.device.DeviceRepositoryData;
import com.lorsaza.management.api.common.Api;
import com.lorsaza.management.clu.operation.Operation;
import com.lorsaza.management.common.Exceptions;
import com.lorsaza.management.common.MBeanNames;
import com.lorsaza.management.common.WrapperException;

import jargs.gnu.CmdLineParser.Option;

import java.io.PrintStream;
import java.util.Collection;

/**
 * One p3vlink operation: makes the VLinkApi calls of its code (given by P3VLinkParser.getOperation)
 * with the parsed options and prints the result, one item per line.
 */
public class P3VLinkOperation implements Operation {

    /**
     * Vlink names are fetched from the server in bulks of this size.
     */
    private static final int BULK_SIZE = 100;

    /**
     * Selects the branch of execute; any value outside 0 to 24 makes execute throw.
     */
    private final int code;
    /**
     * Holds the parsed command line; every option is read through value().
     */
    private final P3VLinkParser parser;

    public P3VLinkOperation(int code, P3VLinkParser parser) {
        this.code = code;
        this.parser = parser;
    }

    /**
     * The three common options are read for every code. Branches that index devices[0], sces[0] or
     * the file option need that option on the command line, otherwise the call ends in an
     * exception.
     */
    public int execute(Api api, PrintStream out) throws Exception {
        VLinkApi vlinkApi = api.getVLinkApi();
        String[] devices = (String[]) value(P3VLinkParser.OPTION_DEVICE);
        String[] sces = (String[]) value(P3VLinkParser.OPTION_SCE);
        String fileName = (String) value(P3VLinkParser.OPTION_FILE_NAME);
        switch (code) {
        case 0:
            print(out, vlinkApi.getFormattedInfo());
            return 0;
        case 1:
            return showDevices(vlinkApi, devices, out);
        case 2:
            // The prefix is optional; showVlinks does the paging.
            showVlinks(vlinkApi, sces[0], (String) value(P3VLinkParser.OPTION_PREFIX), out);
            return 0;
        case 3:
            print(out, vlinkData(vlinkApi, sces));
            return 0;
        case 4:
            print(out, vlinkApi.synchVLMWithVLink(sces));
            return 0;
        case 5:
            // The same call as case 4, with null in place of the SCE list.
            print(out, vlinkApi.synchVLMWithVLink(null));
            return 0;
        case 6:
            print(out, vlinkApi.startQueryOnDevice(devices));
            return 0;
        case 7:
            // Both are checked here because the call below unboxes the id and passes the direction
            // text on.
            if (value(P3VLinkParser.OPTION_VLINK_ID) == null || value(P3VLinkParser.OPTION_DIRECTION) == null) {
                throw new IllegalArgumentException("--show-subs needs --vlink-id and --direction");
            }
            // The second and fourth arguments are fixed at 0; the SCE name is optional and passed
            // as null when no --ne-name was given.
            print(out, vlinkApi.getSubscribersRelatedToVlink(((Integer) value(P3VLinkParser.OPTION_VLINK_ID)).intValue(),
                    0L, (String) value(P3VLinkParser.OPTION_DIRECTION), 0, sces == null ? null : sces[0],
                    (String) value(P3VLinkParser.OPTION_PREFIX)));
            return 0;
        case 8:
            // The verification result is printed before the removal is tried, so its text is shown
            // even when the removal then fails.
            print(out, vlinkApi.verifyDeviceRemoval(devices));
            try {
                vlinkApi.removeDevices(devices);
            } catch (WrapperException e) {
                // the verification above has already said which device cannot be had
                Throwable root = Exceptions.getRoot(e);
                // getRoot walks past the wrapper to the innermost exception. Only these two kinds
                // become exit status 1; any other failure is rethrown with its wrapper.
                if (root instanceof DeviceDoesNotExistException || root instanceof DeviceIllegalNameException) {
                    return 1;
                }
                throw e;
            }
            // Reached only when removeDevices returned without an exception, so every named device
            // is reported removed.
            for (String device : devices) {
                out.println("Device " + device + " removed");
            }
            return 0;
        case 9:
            print(out, vlinkApi.enableLoggingOnDevice(devices));
            return 0;
        case 10:
            print(out, vlinkApi.disableLoggingOnDevice(devices));
            return 0;
        case 11:
            print(out, vlinkApi.setDeviceHostName(devices[0], (String) value(P3VLinkParser.OPTION_HOST_NAME)));
            return 0;
        case 12:
            // Printed with println as one value, not flattened by print.
            out.println(vlinkApi.getDeviceInfoSupportUsage(devices[0]));
            return 0;
        case 13:
            vlinkApi.resetDeviceInternalCounterDevelopperUsage(devices[0]);
            out.println("Internal data of device " + devices[0] + " reset");
            return 0;
        case 14:
            // The first argument selects the action of importexportcsvfile: "import" here and
            // "validate" in case 15.
            out.println(vlinkApi.importexportcsvfile("import", fileName));
            return 0;
        case 15:
            // Each --file value is validated on its own, giving one result line per file.
            for (String file : (String[]) value(P3VLinkParser.OPTION_FILE)) {
                out.println(vlinkApi.importexportcsvfile("validate", file));
            }
            return 0;
        case 16:
            out.println("DHCP vlink mappings:");
            // Each leg's table is fetched only when that leg is started; otherwise a notice is
            // printed. Both headers are always printed.
            if (vlinkApi.isStarted(MBeanNames.RDR_DHCP_LEG)) {
                print(out, vlinkApi.showdhcpvlinkmappings("mappings"));
            } else {
                out.println("The RDR DHCP leg is not started");
            }
            out.println("IPDR vlink mappings:");
            if (vlinkApi.isStarted(MBeanNames.IPDR_LEG)) {
                print(out, vlinkApi.showipdrvlinkmappings("mappings"));
            } else {
                out.println("The IPDR leg is not started");
            }
            return 0;
        case 17:
            print(out, vlinkApi.querySubsOnDevice(devices));
            return 0;
        case 18:
            print(out, vlinkApi.showSubsOnDevice(devices));
            return 0;
        case 19:
            // The device is optional here and passed as null when none was given.
            print(out, vlinkApi.importSubsOnDevice(fileName, devices == null ? null : devices[0]));
            return 0;
        case 20:
            print(out, vlinkApi.importSubsIntoQueue(devices));
            return 0;
        case 21:
            String[] mode = (String[]) value(P3VLinkParser.OPTION_QUERY_MODE);
            // The query mode option holds one or two values; a missing second value defaults to
            // "ip".
            print(out, vlinkApi.snmpBgQuery(devices[0], mode[0], mode.length > 1 ? mode[1] : "ip"));
            return 0;
        case 22:
            out.println(vlinkApi.checkStaleEntry(false));
            return 0;
        case 23:
            // Case 22 passes false and case 23 passes true to the same call.
            out.println(vlinkApi.checkStaleEntry(true));
            return 0;
        case 24:
            showVlinkDetails(vlinkApi, sces[0], out);
            return 0;
        default:
            throw new IllegalArgumentException("Unknown p3vlink operation " + code);
        }
    }

    /**
     * The branches treat a null result as an option that was not given.
     */
    private Object value(Option opt) {
        return parser.getOptionValue(opt);
    }

    /**
     * Prints the giaddrs and vlink counts of each device, with its vlinks when --detail is given.
     * Returns 1 when a device does not exist.
     */
    private int showDevices(VLinkApi vlinkApi, String[] devices, PrintStream out) throws Exception {
        // --detail is a flag: only its presence counts, and it is passed boxed.
        Boolean detail = Boolean.valueOf(value(P3VLinkParser.OPTION_DETAIL) != null);
        int status = 0;
        for (String device : devices) {
            Object[] info;
            // A missing device does not stop the loop. It is reported, the status becomes 1, and
            // the remaining devices are still shown.
            try {
                info = vlinkApi.getFormattedDevice(device, detail);
            } catch (DeviceDoesNotExistException e) {
                out.println("Device " + device + " does not exist");
                status = 1;
                continue;
            }
            out.println("Device " + device);
            // The giaddr entry is one ';'-separated string. Empty pieces are skipped, so "" prints
            // no Giaddr line and "a;;b" prints two.
            for (String giaddr : ((String) info[DeviceRepositoryData.REPOSITORY_DATA_GIADDR_POS]).split(";")) {
                if (giaddr.length() > 0) {
                    out.println("Giaddr: " + giaddr);
                }
            }
            // By the labels below, index 0 holds the up count and index 1 the down count.
            Integer[] counts = (Integer[]) info[DeviceRepositoryData.REPOSITORY_DATA_VLINK_COUNT_POS];
            out.println("Up vlinks: " + counts[0]);
            out.println("Down vlinks: " + counts[1]);
            if (info[DeviceRepositoryData.REPOSITORY_DATA_VLINK_DATA_POS] != null) {
                out.println("Vlinks:");
                print(out, info[DeviceRepositoryData.REPOSITORY_DATA_VLINK_DATA_POS]);
            }
        }
        return status;
    }

    /**
     * Prints "name id" of the SCE's vlinks, fetched in bulks that start after the last name of the
     * previous bulk.
     */
    private void showVlinks(VLinkApi vlinkApi, String sce, String prefix, PrintStream out) throws Exception {
        // An empty start name asks for the first bulk.
        String lastName = "";
        int count;
        // Loops only while a full bulk comes back. With 250 vlinks the bulks hold 100, 100 and 50,
        // and the third ends the loop. With exactly 200, a third call returns none and ends it.
        do {
            // Both calls page the same way; the prefix one also filters by name.
            VLinkData.DeviceVLinks[] bulk = prefix == null
                    ? vlinkApi.getVLinksNamesInRange(sce, lastName, BULK_SIZE)
                    : vlinkApi.getVlinkNamesWithPrefix(sce, lastName, BULK_SIZE, prefix);
            // A null bulk counts as empty and ends the loop.
            count = bulk == null ? 0 : bulk.length;
            for (int i = 0; i < count; i++) {
                out.println(bulk[i].getName() + " " + bulk[i].getVlinkIndex());
            }
            // The last name printed becomes the exclusive start of the next bulk.
            if (count > 0) {
                lastName = bulk[count - 1].getName();
            }
        } while (count == BULK_SIZE);
    }

    /**
     * The vlink data by id (with --ne-name and --direction), else by vlink name, else by channel
     * name.
     */
    private Object[] vlinkData(VLinkApi vlinkApi, String[] sces) throws Exception {
        // Lookup order: the id wins over the vlink name, which wins over the channel name.
        Integer vlinkId = (Integer) value(P3VLinkParser.OPTION_VLINK_ID);
        String vlinkName = (String) value(P3VLinkParser.OPTION_VLINK_NAME);
        if (vlinkId != null) {
            // "up" in any case gives 0; any other direction, a missing one included, gives 1. The
            // id lookup also needs sces[0].
            short direction = (short) ("up".equalsIgnoreCase((String) value(P3VLinkParser.OPTION_DIRECTION)) ? 0 : 1);
            return vlinkApi.getVlinkDataByIndex(vlinkId.intValue(), direction, sces[0]);
        }
        if (vlinkName != null) {
            return vlinkApi.getVlinkDataByName(vlinkName);
        }
        String channelName = (String) value(P3VLinkParser.OPTION_CHANNEL_NAME);
        if (channelName == null) {
            throw new IllegalArgumentException(
                    "--show-vlink-data needs --vlink-id with --ne-name and --direction, --vlink-name or --channel-name");
        }
        return vlinkApi.getVlinkDataByChannelName(channelName);
    }

    private void showVlinkDetails(VLinkApi vlinkApi, String sce, PrintStream out) throws Exception {
        out.println("Max vlinks: " + vlinkApi.getMaxVLinksInSce(sce));
        // Direction 0 is counted for the upstream line and 1 for the downstream line.
        out.println("Free upstream vlink ids: " + vlinkApi.getNumFreeVlinkIdInSce(sce, (short) 0));
        out.println("Free downstream vlink ids: " + vlinkApi.getNumFreeVlinkIdInSce(sce, (short) 1));
        out.println("Channels:");
        print(out, vlinkApi.getAllChannelsAssociatedToSCE(sce));
        out.println("Ignored upstream channels:");
        print(out, vlinkApi.getIgnoredUpChannelsAssociatedToSCE(sce));
        out.println("Ignored downstream channels:");
        print(out, vlinkApi.getIgnoredDownChannelsAssociatedToSCE(sce));
    }

    /**
     * Prints a result on its own line; an array or a collection item by item.
     */
    private static void print(PrintStream out, Object result) {
        // Nested arrays and collections are flattened recursively, so an array of two lists prints
        // every element of both. Null items print nothing. A primitive array is not an Object[]
        // and goes to println whole.
        if (result instanceof Object[]) {
            for (Object item : (Object[]) result) {
                print(out, item);
            }
        } else if (result instanceof Collection) {
            for (Object item : (Collection<?>) result) {
                print(out, item);
            }
        } else if (result != null) {
            out.println(result);
        }
    }
}
