/*
 * Each test drives P3VLinkParser through the two helpers. parse builds a new parser per call, so
 * no option values carry over between tests. refusal returns the OptionException message and fails
 * the test when the arguments are accepted. Together the cases pin the exact refusal texts, the
 * comma split of the device list and the null operation when no operation option appears.
 */
package com.lorsaza.management.clu.cmdl.p3vlink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import jargs.gnu.CmdLineParser.OptionException;

import org.junit.Test;

/**
 * The rules that P3VLinkParser declares, checked by parsing real argument lists.
 */
public class P3VLinkParserTest {

    private static P3VLinkParser parse(String... args) throws OptionException {
        P3VLinkParser parser = new P3VLinkParser();
        parser.parse(args);
        return parser;
    }

    private static String refusal(String... args) {
        try {
            parse(args);
        } catch (OptionException e) {
            return e.getMessage();
        }
        fail("accepted: " + String.join(" ", args));
        // Never reached, since fail throws an AssertionError; it only gives the method a return
        // the compiler accepts.
        return null;
    }

    @Test
    public void missingNeededOptionIsRefused() {
        assertEquals("--show-device needs --device", refusal("--show-device"));
    }

    @Test
    public void rejectedOptionIsRefused() {
        assertEquals("--show does not go with --device", refusal("--show", "--device", "x"));
    }

    @Test
    public void twoOperationsAreRefused() {
        assertEquals("only one of --show, --resync-all may be given", refusal("--show", "--resync-all"));
    }

    @Test
    public void vlinkIdNeedsDirection() throws Exception {
        // Without --direction the arguments are refused with a message naming it; adding
        // --direction up is all it takes for the same arguments to parse.
        assertTrue(refusal("--show-vlink-data", "--vlink-id", "5", "-n", "sce1").contains("--direction"));
        P3VLinkParser parser = parse("--show-vlink-data", "--vlink-id", "5", "-n", "sce1", "--direction", "up");
        assertTrue(parser.getOperation() instanceof P3VLinkOperation);
    }

    @Test
    public void deviceListIsSplit() throws Exception {
        P3VLinkParser parser = parse("--show-device", "-d", "a,b");
        // -d a,b yields the array {"a", "b"}, so this option's value is a String array, not the
        // raw text.
        assertArrayEquals(new String[] {"a", "b"}, (String[]) parser.getOptionValue(P3VLinkParser.OPTION_DEVICE));
    }

    @Test
    public void noOperationGivesNull() throws Exception {
        assertNull(parse("-d", "a").getOperation());
    }
}
