/*
 * Turns parsed command-line flags for virtual-link, device, subscriber and stale-entry work into
 * one operation object. The constructor registers every option on the inherited
 * ConnectionArgParser. It ties each action flag to the value options it needs or must not be
 * combined with, and passes most action flags together to mutualExclusiveOptionGroup. After
 * parsing, getOperation first defers to the parent's own operation. Otherwise it walks the action
 * flags in a fixed order and wraps the first one set as a P3VLinkOperation with an integer code
 * and this parser, so the operation can read the remaining values back from it.
 */
package com.lorsaza.management.clu.cmdl.p3vlink;

import com.lorsaza.management.clu.args.ConnectionArgParser;
import com.lorsaza.management.clu.args.FileOnExistingDirOption;
import com.lorsaza.management.clu.args.SeparatedValuesOption;
import com.lorsaza.management.clu.operation.Operation;

import jargs.gnu.CmdLineParser.Option;
import jargs.gnu.CmdLineParser.Option.BooleanOption;
import jargs.gnu.CmdLineParser.Option.IntegerOption;
import jargs.gnu.CmdLineParser.Option.StringOption;

import java.util.ArrayList;
import java.util.List;

/**
 * Each public static Option below is shared by every instance, so the same Option objects serve as
 * keys both in the constructor's rules and in the getOptionValue lookups of getOperation.
 */
public class P3VLinkParser extends ConnectionArgParser {

    /**
     * Action flags are BooleanOptions built with null as the short form, so only their long names
     * appear here; getOperation reads each one back as a Boolean.
     */
    public static final Option OPTION_SHOW = new BooleanOption(null, "show");
    public static final Option OPTION_SHOW_DEVICE_INFO = new BooleanOption(null, "show-device");
    public static final Option OPTION_SHOW_VLINK_DATA = new BooleanOption(null, "show-vlink-data");
    public static final Option OPTION_SHOW_VLINKS = new BooleanOption(null, "show-vlinks");
    public static final Option OPTION_SHOW_SUBS = new BooleanOption(null, "show-subs");
    public static final Option OPTION_RESYNC_VLINKS = new BooleanOption(null, "resync");
    public static final Option OPTION_RESYNC_ALL_VLINKS = new BooleanOption(null, "resync-all");
    public static final Option OPTION_START_QUERY = new BooleanOption(null, "start-query");
    public static final Option OPTION_SHOW_SUBS_PARTIAL_VLINK = new BooleanOption(null, "show-subs-partial-vlink");
    public static final Option OPTION_QUERY_SUBS_PARTIAL_VLINK = new BooleanOption(null, "query-subs-partial-vlink");
    public static final Option OPTION_IMPORT_SUBS_INTO_DB = new BooleanOption(null, "import-subs-into-db");
    
    /**
     * The output option is the only action-independent value here that has a short form and is
     * built by FileOnExistingDirOption rather than a plain String option.
     */
    public static final Option OPTION_OUTPUT_FILE = new FileOnExistingDirOption('o', "output");
    
    public static final Option OPTION_REMOVE_DEVICE = new BooleanOption(null, "remove-device");
    
    public static final Option OPTION_ENABLE_LOGGING = new BooleanOption(null, "enable-logging");
    public static final Option OPTION_DISABLE_LOGGING = new BooleanOption(null, "disable-logging");
    public static final Option OPTION_SET_DEVICE_HOST_NAME = new BooleanOption(null, "set-host-name");
    
    public static final Option OPTION_GET_DEVICE_INTERNAL = new BooleanOption(null, "get-device-internal-data");
    
    /**
     * The long name mixes a dash with underscores, and users must type it exactly as written to
     * select the internal-counter reset.
     */
    public static final Option OPTION_RESET_DEVICE_CNT = new BooleanOption(null, "reset-device_internal_cnt");
    
    /**
     * Device and ne-name are SeparatedValuesOptions built with ',' as their separator argument,
     * with short forms d and n.
     */
    public static final Option OPTION_DEVICE = new SeparatedValuesOption("d", "device", ',');
    public static final Option OPTION_SCE = new SeparatedValuesOption("n", "ne-name", ',');
    /**
     * Direction, vlink-name, channel-name and prefix take a string value, while vlink-id is an
     * IntegerOption and so expects a whole number.
     */
    public static final Option OPTION_DIRECTION = new StringOption(null, "direction");
    public static final Option OPTION_VLINK_ID = new IntegerOption(null, "vlink-id");
    public static final Option OPTION_VLINK_NAME = new StringOption(null, "vlink-name");
    public static final Option OPTION_CHANNEL_NAME = new StringOption(null, "channel-name");
    public static final Option OPTION_PREFIX = new StringOption(null, "prefix");
    
    public static final Option OPTION_DETAIL = new BooleanOption(null, "detail");
    
    public static final Option OPTION_IMPORT_CMTS_DETAILS = new BooleanOption(null, "import-cmts-details");
    
    public static final Option OPTION_FILE_NAME = new StringOption(null, "file-name");
    
    public static final Option OPTION_SHOW_VLINK_MAPPINGS = new BooleanOption(null, "show-vlink-mappings");
    
    public static final Option OPTION_SHOW_VLINK_DETAILS = new BooleanOption(null, "show-vlink-details");
    
    public static final Option OPTION_HOST_NAME = new StringOption(null, "host-name");
    
    public static final Option OPTION_VALIDATE_CMTS_DETAILS = new BooleanOption(null, "validate-cmts-details");
    /**
     * The file option takes ','-separated values under short form f, unlike file-name, which is a
     * single StringOption; import-cmts-details and import-queue require file-name, whereas
     * validate-cmts-details requires file.
     */
    public static final Option OPTION_FILE = new SeparatedValuesOption("f", "file", ',');
    
    public static final Option OPTION_SNMP_BG_QUERY = new BooleanOption(null, "snmp-bg-query");
    /**
     * Query mode is a ','-separated value option with short form m and is only referenced as a
     * requirement of snmp-bg-query.
     */
    public static final Option OPTION_QUERY_MODE = new SeparatedValuesOption("m", "mode", ',');
    
    public static final Option OPTION_IMPORT_SUBS_INTO_QUEUE = new BooleanOption(null, "import-queue");
    
    public static final Option OPTION_SHOW_STALE_ENTRY = new BooleanOption(null, "show-stale-entries");
    public static final Option OPTION_CLEAR_STALE_ENTRY = new BooleanOption(null, "clear-stale-entries");
    
    /**
     * Holds the action flags collected in the constructor, in registration order; it is filled
     * once at the end of the constructor and then handed to mutualExclusiveOptionGroup.
     */
    private Option[] deviceOperationOptionGroup;
    
    /**
     * Registration runs in three stages: the shared value options first, then each action flag
     * with its rules, then the collected action flags as one exclusive group.
     */
    public P3VLinkParser() {

        // Collects the action flags as they are registered so the group built at the end matches
        // the order in which they were added.
        List<Option> deviceOperationOptionList = new ArrayList<Option>();
        
        // The value options are all added before any rule below names them; query mode is the one
        // exception and is added just before snmp-bg-query, the flag that needs it.
        addOption(OPTION_DEVICE);
        addOption(OPTION_PREFIX);
        
        addOption(OPTION_VLINK_ID);
        addOption(OPTION_VLINK_NAME);
        addOption(OPTION_CHANNEL_NAME);
        
        addOption(OPTION_DIRECTION);
        addOption(OPTION_SCE);
        
        addOption(OPTION_DETAIL);
        
        addOption(OPTION_HOST_NAME);
        addOption(OPTION_FILE_NAME);
        addOption(OPTION_FILE);
        
        addOption(OPTION_OUTPUT_FILE);
        
        // for show
        addOption(OPTION_SHOW);
        // Adding a flag to deviceOperationOptionList is what puts it into the exclusive group at
        // the end; flags skipped here are left out of that group.
        deviceOperationOptionList.add(OPTION_SHOW);
        // The plain show flag takes no device, prefix, vlink, direction, ne-name or detail option,
        // so it runs with only the shared connection and output options.
        invalidAnotherOption(OPTION_SHOW, new Option[]{
                OPTION_DEVICE, OPTION_PREFIX,
                OPTION_VLINK_ID, OPTION_VLINK_NAME, OPTION_CHANNEL_NAME, OPTION_DIRECTION, OPTION_SCE, OPTION_DETAIL
        });

        // for show device which options are valid
        addOption(OPTION_SHOW_DEVICE_INFO);
        deviceOperationOptionList.add(OPTION_SHOW_DEVICE_INFO);
        // show-device needs a device, and detail stays allowed because it is missing from the
        // forbidden list that follows.
        needingOption(OPTION_SHOW_DEVICE_INFO, OPTION_DEVICE);
        invalidAnotherOption(OPTION_SHOW_DEVICE_INFO, new Option[]{
                OPTION_PREFIX, OPTION_VLINK_ID, OPTION_VLINK_NAME, OPTION_CHANNEL_NAME, OPTION_DIRECTION, OPTION_SCE
        });

        // for show vlinks
        addOption(OPTION_SHOW_VLINKS);
        deviceOperationOptionList.add(OPTION_SHOW_VLINKS);
        // show-vlinks is driven by ne-name rather than by device, which is why device sits in its
        // forbidden list.
        needingOption(OPTION_SHOW_VLINKS, OPTION_SCE);
        invalidAnotherOption(OPTION_SHOW_VLINKS, new Option[]{
                OPTION_DEVICE, OPTION_VLINK_ID, OPTION_VLINK_NAME, OPTION_CHANNEL_NAME, OPTION_DIRECTION, OPTION_DETAIL
        });

        // for show vlink data
        addOption(OPTION_SHOW_VLINK_DATA);
        deviceOperationOptionList.add(OPTION_SHOW_VLINK_DATA);
        // The id-based selector combines vlink-id with ne-name and direction, because an id alone
        // is not passed as its own set.
        Option[] showDataByIdOption = new Option[] {
                OPTION_VLINK_ID, OPTION_SCE, OPTION_DIRECTION
        };
        Option[] showDataByNameOption = new Option[] {
                OPTION_VLINK_NAME
        };
        // The id set goes to groupOption by itself, and both sets go to selectGroupOption as
        // alternatives. A call such as --show-vlink-data --vlink-id 5 -n a --direction x therefore
        // uses the first set, while --show-vlink-data --vlink-name v uses the second.
        groupOption(OPTION_SHOW_VLINK_DATA, showDataByIdOption);
        selectGroupOption(OPTION_SHOW_VLINK_DATA, new Object[] {
                showDataByIdOption, showDataByNameOption
        });
        invalidAnotherOption(OPTION_SHOW_VLINK_DATA, new Option[]{
                OPTION_DEVICE, OPTION_PREFIX, 
                OPTION_DETAIL
        });
        
        // for show subscribers
        addOption(OPTION_SHOW_SUBS);
        deviceOperationOptionList.add(OPTION_SHOW_SUBS);
        // show-subs has no needingOption call and forbids only ne-name and detail, so device,
        // prefix and the vlink selectors may accompany it.
        invalidAnotherOption(OPTION_SHOW_SUBS, new Option[]{
                OPTION_SCE, OPTION_DETAIL
        });
        
        // for resync virtual link according to ne name
        addOption(OPTION_RESYNC_VLINKS);
        deviceOperationOptionList.add(OPTION_RESYNC_VLINKS);
        // The targeted resync needs ne-name and forbids device and every vlink selector, unlike
        // resync-all below, which also forbids ne-name.
        needingOption(OPTION_RESYNC_VLINKS, OPTION_SCE);
        invalidAnotherOption(OPTION_RESYNC_VLINKS, new Option[]{
                OPTION_DEVICE, OPTION_PREFIX,
                OPTION_VLINK_ID, OPTION_VLINK_NAME, OPTION_CHANNEL_NAME, OPTION_DIRECTION, OPTION_DETAIL
        });

        // for resync all vlinks
        addOption(OPTION_RESYNC_ALL_VLINKS);
        deviceOperationOptionList.add(OPTION_RESYNC_ALL_VLINKS);
        // resync-all forbids the full set of selectors, including ne-name, so it always acts
        // without a target.
        invalidAnotherOption(OPTION_RESYNC_ALL_VLINKS, new Option[]{
                OPTION_DEVICE, OPTION_PREFIX,
                OPTION_VLINK_ID, OPTION_VLINK_NAME, OPTION_CHANNEL_NAME, OPTION_DIRECTION, OPTION_SCE, OPTION_DETAIL
        });

        // for start query
        addOption(OPTION_START_QUERY);
        deviceOperationOptionList.add(OPTION_START_QUERY);
        // Start-query, the two partial-vlink flags, remove-device and the two logging flags share
        // one pattern: device is required, and prefix, the vlink selectors, direction, ne-name and
        // detail are forbidden.
        needingOption(OPTION_START_QUERY, OPTION_DEVICE);
        invalidAnotherOption(OPTION_START_QUERY, new Option[]{
                OPTION_PREFIX,
                OPTION_VLINK_ID, OPTION_VLINK_NAME, OPTION_CHANNEL_NAME, OPTION_DIRECTION, OPTION_SCE, OPTION_DETAIL
        });

        // for showing subscribers of partially obtained vlink
        addOption(OPTION_SHOW_SUBS_PARTIAL_VLINK);
        deviceOperationOptionList.add(OPTION_SHOW_SUBS_PARTIAL_VLINK);
        needingOption(OPTION_SHOW_SUBS_PARTIAL_VLINK, OPTION_DEVICE);
        invalidAnotherOption(OPTION_SHOW_SUBS_PARTIAL_VLINK, new Option[]{
                OPTION_PREFIX,
                OPTION_VLINK_ID, OPTION_VLINK_NAME, OPTION_CHANNEL_NAME, OPTION_DIRECTION, OPTION_SCE, OPTION_DETAIL
        });
        
        // for query subscribers of partially obtained vlink
        addOption(OPTION_QUERY_SUBS_PARTIAL_VLINK);
        deviceOperationOptionList.add(OPTION_QUERY_SUBS_PARTIAL_VLINK);
        needingOption(OPTION_QUERY_SUBS_PARTIAL_VLINK, OPTION_DEVICE);
        invalidAnotherOption(OPTION_QUERY_SUBS_PARTIAL_VLINK, new Option[]{
                OPTION_PREFIX,
                OPTION_VLINK_ID, OPTION_VLINK_NAME, OPTION_CHANNEL_NAME, OPTION_DIRECTION, OPTION_SCE, OPTION_DETAIL
        });
        
        // for importing subscribers queried into DBs
        addOption(OPTION_IMPORT_SUBS_INTO_DB);
        deviceOperationOptionList.add(OPTION_IMPORT_SUBS_INTO_DB);
        needingOption(OPTION_IMPORT_SUBS_INTO_DB, OPTION_DEVICE);
        // Importing subscribers into the database forbids file-name and file as well, which
        // separates it from import-queue, a flag that requires file-name.
        invalidAnotherOption(OPTION_IMPORT_SUBS_INTO_DB, new Option[]{
                OPTION_PREFIX,
                OPTION_VLINK_ID, OPTION_VLINK_NAME, OPTION_CHANNEL_NAME, OPTION_DIRECTION, OPTION_SCE, OPTION_DETAIL,
                OPTION_FILE_NAME, OPTION_FILE
        });
        
        // for query mode
        addOption(OPTION_QUERY_MODE);
        
        // for snmp query by background
        addOption(OPTION_SNMP_BG_QUERY);
        // Snmp-bg-query is the only action here given two needingOption calls that are both in the
        // exclusive group: device and query mode.
        deviceOperationOptionList.add(OPTION_SNMP_BG_QUERY);
        needingOption(OPTION_SNMP_BG_QUERY, OPTION_DEVICE);
        needingOption(OPTION_SNMP_BG_QUERY, OPTION_QUERY_MODE);
        invalidAnotherOption(OPTION_SNMP_BG_QUERY, new Option[]{
                OPTION_PREFIX,
                OPTION_VLINK_ID, OPTION_VLINK_NAME, OPTION_CHANNEL_NAME, OPTION_DIRECTION, OPTION_SCE, OPTION_DETAIL,
                OPTION_FILE_NAME, OPTION_FILE
        });
        
        // for remove device
        addOption(OPTION_REMOVE_DEVICE);
        deviceOperationOptionList.add(OPTION_REMOVE_DEVICE);
        needingOption(OPTION_REMOVE_DEVICE, OPTION_DEVICE);
        invalidAnotherOption(OPTION_REMOVE_DEVICE, new Option[]{
                OPTION_PREFIX,
                OPTION_VLINK_ID, OPTION_VLINK_NAME, OPTION_CHANNEL_NAME, OPTION_DIRECTION, OPTION_SCE, OPTION_DETAIL
        });

        // for enable logging
        addOption(OPTION_ENABLE_LOGGING);
        deviceOperationOptionList.add(OPTION_ENABLE_LOGGING);
        needingOption(OPTION_ENABLE_LOGGING, OPTION_DEVICE);
        invalidAnotherOption(OPTION_ENABLE_LOGGING, new Option[]{
                OPTION_PREFIX,
                OPTION_VLINK_ID, OPTION_VLINK_NAME, OPTION_CHANNEL_NAME, OPTION_DIRECTION, OPTION_SCE, OPTION_DETAIL
        });
        
        // for disable logging
        addOption(OPTION_DISABLE_LOGGING);
        deviceOperationOptionList.add(OPTION_DISABLE_LOGGING);
        needingOption(OPTION_DISABLE_LOGGING, OPTION_DEVICE);
        invalidAnotherOption(OPTION_DISABLE_LOGGING, new Option[]{
                OPTION_PREFIX,
                OPTION_VLINK_ID, OPTION_VLINK_NAME, OPTION_CHANNEL_NAME, OPTION_DIRECTION, OPTION_SCE, OPTION_DETAIL
        });
        
        // for setting device host name
        addOption(OPTION_SET_DEVICE_HOST_NAME);
        // Set-host-name, get-device-internal-data and reset-device_internal_cnt are never added to
        // deviceOperationOptionList, so they are absent from the exclusive group. When one of them
        // is combined with another action flag, the check order in getOperation decides which one
        // wins.
        needingOption(OPTION_SET_DEVICE_HOST_NAME, OPTION_DEVICE);
        // Host-name is registered near the top but is referenced only here, as the second
        // requirement of set-host-name.
        needingOption(OPTION_SET_DEVICE_HOST_NAME, OPTION_HOST_NAME);
        
        // for getting device internal data
        addOption(OPTION_GET_DEVICE_INTERNAL);
        needingOption(OPTION_GET_DEVICE_INTERNAL, OPTION_DEVICE);
        
        // for resetting device internal counters
        addOption(OPTION_RESET_DEVICE_CNT);
        needingOption(OPTION_RESET_DEVICE_CNT, OPTION_DEVICE);
        
        // import cmts details from file
        addOption(OPTION_IMPORT_CMTS_DETAILS);
        deviceOperationOptionList.add(OPTION_IMPORT_CMTS_DETAILS);
        // Importing cmts details depends only on file-name; no forbidden options are declared for
        // it.
        needingOption(OPTION_IMPORT_CMTS_DETAILS, OPTION_FILE_NAME);
        
        // validate cmts details from file
        addOption(OPTION_VALIDATE_CMTS_DETAILS);
        deviceOperationOptionList.add(OPTION_VALIDATE_CMTS_DETAILS);
        // Validation reads from the comma-separated file option, not from file-name.
        needingOption(OPTION_VALIDATE_CMTS_DETAILS, OPTION_FILE);
        
        // show vlink mappings
        addOption(OPTION_SHOW_VLINK_MAPPINGS);
        // show-vlink-mappings has neither requirements nor forbidden options, so any registered
        // value option may accompany it.
        deviceOperationOptionList.add(OPTION_SHOW_VLINK_MAPPINGS);
        
        // show vlink details
        addOption(OPTION_SHOW_VLINK_DETAILS);
        deviceOperationOptionList.add(OPTION_SHOW_VLINK_DETAILS);
        // show-vlink-details needs ne-name but declares no forbidden options.
        needingOption(OPTION_SHOW_VLINK_DETAILS, OPTION_SCE);
        
        // import subscribers into queue
        addOption(OPTION_IMPORT_SUBS_INTO_QUEUE);
        deviceOperationOptionList.add(OPTION_IMPORT_SUBS_INTO_QUEUE);
        needingOption(OPTION_IMPORT_SUBS_INTO_QUEUE, OPTION_FILE_NAME);
        
        // show stale entries
        addOption(OPTION_SHOW_STALE_ENTRY);
        deviceOperationOptionList.add(OPTION_SHOW_STALE_ENTRY);
        // The show and clear stale-entry flags share one forbidden list, and device is missing
        // from it, so device may be passed to either.
        invalidAnotherOption(OPTION_SHOW_STALE_ENTRY, new Option[]{
                OPTION_PREFIX,
                OPTION_VLINK_ID, OPTION_VLINK_NAME, OPTION_CHANNEL_NAME, OPTION_DIRECTION, OPTION_SCE, OPTION_DETAIL
        });        
        
        // clear stale entries
        addOption(OPTION_CLEAR_STALE_ENTRY);
        deviceOperationOptionList.add(OPTION_CLEAR_STALE_ENTRY);
        invalidAnotherOption(OPTION_CLEAR_STALE_ENTRY, new Option[]{
                OPTION_PREFIX,
                OPTION_VLINK_ID, OPTION_VLINK_NAME, OPTION_CHANNEL_NAME, OPTION_DIRECTION, OPTION_SCE, OPTION_DETAIL
        });        
        
        // The toArray call with an empty array gives an Option[] sized to the list, so the field
        // holds exactly the collected flags.
        deviceOperationOptionGroup = deviceOperationOptionList.toArray(new Option[0]);
        // This call runs only after every flag has been added, so it receives the complete group.
        mutualExclusiveOptionGroup(deviceOperationOptionGroup);
    }
    
    /**
     * Returns exactly what the inherited toString returns.
     */
    public String toString() {
        return super.toString();
    }

    /**
     * Returns the operation chosen by the parsed flags, or null when neither the parent nor any
     * action flag here selects one.
     */
    public Operation getOperation() {
        // The parent's operation is checked first and wins over every flag declared in this class.
        Operation superOper = super.getOperation();
        if(superOper != null) {
            return superOper;
        }
        
        // Reused for every flag; getOptionValue returns an Object, and each value is cast to
        // Boolean because every flag checked below is a BooleanOption.
        Boolean oper = null;
        
        // The null check covers a flag that has no value before booleanValue is called. For
        // example, with --show-vlinks -n a and no parent operation, show and show-device do not
        // yield true, show-vlinks does, and the method returns P3VLinkOperation(2, this).
        oper = (Boolean) getOptionValue(OPTION_SHOW);
        if(oper != null && oper.booleanValue()) {
            // The integer passed to P3VLinkOperation picks the action, and the parser is passed
            // along with it. The codes follow neither the check order nor the registration order,
            // so a new flag needs its own unused code.
            return new P3VLinkOperation(0, this);
        }

        oper = (Boolean) getOptionValue(OPTION_SHOW_DEVICE_INFO);
        if(oper != null && oper.booleanValue()) {
            return new P3VLinkOperation(1, this);
        }

        oper = (Boolean) getOptionValue(OPTION_SHOW_VLINKS);
        if(oper != null && oper.booleanValue()) {
            return new P3VLinkOperation(2, this);
        }

        oper = (Boolean) getOptionValue(OPTION_SHOW_VLINK_DATA);
        if(oper != null && oper.booleanValue()) {
            return new P3VLinkOperation(3, this);
        }

        oper = (Boolean) getOptionValue(OPTION_RESYNC_VLINKS);
        if(oper != null && oper.booleanValue()) {
            return new P3VLinkOperation(4, this);
        }
        
        oper = (Boolean) getOptionValue(OPTION_RESYNC_ALL_VLINKS);
        if(oper != null && oper.booleanValue()) {
            return new P3VLinkOperation(5, this);
        }

        oper = (Boolean) getOptionValue(OPTION_START_QUERY);
        if(oper != null && oper.booleanValue()) {
            return new P3VLinkOperation(6, this);
        }
        
        // Partial-vlink show is checked before the partial-vlink query, yet receives 18 while the
        // query receives 17.
        oper = (Boolean) getOptionValue(OPTION_SHOW_SUBS_PARTIAL_VLINK);
        if(oper != null && oper.booleanValue()) {
            return new P3VLinkOperation(18, this);
        }

        oper = (Boolean) getOptionValue(OPTION_QUERY_SUBS_PARTIAL_VLINK);
        if(oper != null && oper.booleanValue()) {
            return new P3VLinkOperation(17, this);
        }

        // Importing subscribers into the database is tested before show-subs, so 20 is returned
        // ahead of 7 whenever both flags reach this method as true.
        oper = (Boolean) getOptionValue(OPTION_IMPORT_SUBS_INTO_DB);
        if(oper != null && oper.booleanValue()) {
            return new P3VLinkOperation(20, this);
        }

        oper = (Boolean) getOptionValue(OPTION_SHOW_SUBS);
        if(oper != null && oper.booleanValue()) {
            return new P3VLinkOperation(7, this);
        }
        
        oper = (Boolean) getOptionValue(OPTION_REMOVE_DEVICE);
        if(oper != null && oper.booleanValue()) {
            return new P3VLinkOperation(8, this);
        }
        
        oper = (Boolean) getOptionValue(OPTION_ENABLE_LOGGING);
        if(oper != null && oper.booleanValue()) {
            return new P3VLinkOperation(9, this);
        }
        
        oper = (Boolean) getOptionValue(OPTION_DISABLE_LOGGING);
        if(oper != null && oper.booleanValue()) {
            return new P3VLinkOperation(10, this);
        }
        
        oper = (Boolean) getOptionValue(OPTION_SET_DEVICE_HOST_NAME);
        if(oper != null && oper.booleanValue()) {
            return new P3VLinkOperation(11, this);
        }
        
        oper = (Boolean) getOptionValue(OPTION_GET_DEVICE_INTERNAL);
        if(oper != null && oper.booleanValue()) {
            return new P3VLinkOperation(12, this);
        }
        
        oper = (Boolean) getOptionValue(OPTION_RESET_DEVICE_CNT);
        if(oper != null && oper.booleanValue()) {
            return new P3VLinkOperation(13, this);
        }
        
        oper = (Boolean) getOptionValue(OPTION_IMPORT_CMTS_DETAILS);
        if(oper != null && oper.booleanValue()) {
            return new P3VLinkOperation(14, this);
        }
        
        oper = (Boolean) getOptionValue(OPTION_VALIDATE_CMTS_DETAILS);
        if(oper != null && oper.booleanValue()) {
            return new P3VLinkOperation(15, this);
        }
        
        oper = (Boolean) getOptionValue(OPTION_SHOW_VLINK_MAPPINGS);
        if(oper != null && oper.booleanValue()) {
            return new P3VLinkOperation(16, this);
        }
        
        // show-vlink-details is mapped to 24, the largest code here, even though it is tested
        // before import-queue, snmp-bg-query and the stale-entry flags.
        oper = (Boolean) getOptionValue(OPTION_SHOW_VLINK_DETAILS);
        if(oper != null && oper.booleanValue()) {
            return new P3VLinkOperation(24, this);
        }
        
        oper = (Boolean) getOptionValue(OPTION_IMPORT_SUBS_INTO_QUEUE);
        if(oper != null && oper.booleanValue()) {
            return new P3VLinkOperation(19, this);
        }
        
        oper = (Boolean) getOptionValue(OPTION_SNMP_BG_QUERY);
        if(oper != null && oper.booleanValue()) {
            return new P3VLinkOperation(21, this);
        }
        
        oper = (Boolean) getOptionValue(OPTION_SHOW_STALE_ENTRY);
        if(oper != null && oper.booleanValue()) {
            return new P3VLinkOperation(22, this);
        }
        
        oper = (Boolean) getOptionValue(OPTION_CLEAR_STALE_ENTRY);
        if(oper != null && oper.booleanValue()) {
            return new P3VLinkOperation(23, this);
        }
        
        // Reached when the parent gives no operation and none of the checked flags is true; a flag
        // that is registered but not tested here, such as query mode, never leads to an operation
        // on its own.
        return null;
    }
}
