/*
 * Extends the jargs parser with a list of the options it registered, used for the usage text, and
 * with rules checked after parsing. Each rule method stores a lambda that reads option values only
 * when parse runs it, so rules can be declared before the arguments are known. parse lets jargs
 * fill in the values first, then runs the rules in declaration order and throws the first failure.
 * getHost and getPort fall back to the loopback address and the default port when their option is
 * absent.
 */
package com.lorsaza.management.clu.args;

import com.lorsaza.management.api.common.Api;
import com.lorsaza.management.clu.operation.Operation;

import jargs.gnu.CmdLineParser;
import jargs.gnu.CmdLineParser.Option.BooleanOption;
import jargs.gnu.CmdLineParser.Option.IntegerOption;
import jargs.gnu.CmdLineParser.Option.StringOption;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Parser of the connection options (--host, --port) and --help. Subclasses add their options and
 * the rules between them; parse checks the rules in the order they were declared.
 */
public class ConnectionArgParser extends CmdLineParser {

    private static final Option OPTION_HOST = new StringOption(null, "host");
    /**
     * The VLM server's default JMX port is 9999.
     */
    private static final Option OPTION_PORT = new IntegerOption(null, "port");
    private static final Option OPTION_HELP = new BooleanOption("h", "help");

    private static final String DEFAULT_HOST = "127.0.0.1";
    private static final int DEFAULT_PORT = 9999;

    /**
     * A rule returns the text of its failure, or null when it holds.
     */
    private interface Rule {
        String broken();
    }

    /**
     * Kept in the order of the addOption calls, which is the order getUsage prints.
     */
    private final List<Option> registered = new ArrayList<Option>();
    private final List<Rule> rules = new ArrayList<Rule>();

    public ConnectionArgParser() {
        addOption(OPTION_HOST);
        addOption(OPTION_PORT);
        addOption(OPTION_HELP);
    }

    public void addOption(Option opt) {
        // Records the option for getUsage before registering it with jargs.
        registered.add(opt);
        super.addOption(opt);
    }

    /**
     * Parses the arguments, then checks the rules; a broken rule is thrown as an OptionException
     * whose message names it.
     */
    public void parse(String[] args) throws OptionException {
        // jargs throws for unknown options or bad values before any rule is checked.
        super.parse(args);
        for (Rule rule : rules) {
            String broken = rule.broken();
            if (broken != null) {
                throw new OptionException(broken);
            }
        }
    }

    /**
     * When op is given, needed must be given.
     */
    public void needingOption(Option op, Option needed) {
        // Example: needingOption(--file, --dir) fails with "--file needs --dir" when only --file
        // is given.
        rules.add(() -> isGiven(op) && !isGiven(needed) ? name(op) + " needs " + name(needed) : null);
    }

    /**
     * When op is given, none of the rejected options may be given.
     */
    public void invalidAnotherOption(Option op, Option[] rejected) {
        rules.add(() -> {
            // The loop stops at once when op is absent; otherwise it reports only the first
            // rejected option it finds.
            for (int i = 0; isGiven(op) && i < rejected.length; i++) {
                if (isGiven(rejected[i])) {
                    return name(op) + " does not go with " + name(rejected[i]);
                }
            }
            return null;
        });
    }

    /**
     * When op and any member of the group are given, every member must be given.
     */
    public void groupOption(Option op, Option[] group) {
        rules.add(() -> {
            int count = countGiven(group);
            // For the group {a, b, c}, giving none or all three passes, while giving a and b alone
            // fails; nothing is checked unless op is given.
            return isGiven(op) && count > 0 && count < group.length
                    ? name(op) + ": " + names(group) + " go together" : null;
        });
    }

    /**
     * When op is given, the options of at most one alternative (an Option[]) may be given: the
     * alternatives are the ways to choose from.
     */
    public void selectGroupOption(Option op, Object[] alternatives) {
        rules.add(() -> {
            List<Option> chosen = new ArrayList<Option>();
            for (int i = 0; isGiven(op) && i < alternatives.length; i++) {
                // Each alternative must be an Option[]; the failure names each chosen alternative
                // by its first option.
                Option[] alternative = (Option[]) alternatives[i];
                if (countGiven(alternative) > 0) {
                    chosen.add(alternative[0]);
                }
            }
            return chosen.size() > 1 ? name(op) + ": choose one of " + names(chosen.toArray(new Option[0])) : null;
        });
    }

    /**
     * At most one of the options may be given.
     */
    public void mutualExclusiveOptionGroup(Option[] ops) {
        // Unlike the other rules, this one has no trigger option and is always checked.
        rules.add(() -> {
            List<Option> given = new ArrayList<Option>();
            for (Option opt : ops) {
                if (isGiven(opt)) {
                    given.add(opt);
                }
            }
            return given.size() > 1 ? "only one of " + names(given.toArray(new Option[0])) + " may be given" : null;
        });
    }

    /**
     * The operation of the options this class recognises (--help prints the usage), or null.
     */
    public Operation getOperation() {
        // Only --help is known here, so without it the result is null.
        return isGiven(OPTION_HELP) ? new HelpOperation() : null;
    }

    public String getHost() {
        String host = (String) getOptionValue(OPTION_HOST);
        return host != null ? host : DEFAULT_HOST;
    }

    public int getPort() {
        Integer port = (Integer) getOptionValue(OPTION_PORT);
        return port != null ? port.intValue() : DEFAULT_PORT;
    }

    /**
     * One line per registered option: its long form, its short form and whether it takes a value.
     */
    public String getUsage() {
        StringBuilder usage = new StringBuilder("Options:" + System.lineSeparator());
        for (Option opt : registered) {
            usage.append("  --").append(opt.longForm());
            // Options without a short form print only their long form.
            if (opt.shortForm() != null) {
                usage.append(", -").append(opt.shortForm());
            }
            usage.append(opt.wantsValue() ? " <value>" : "").append(System.lineSeparator());
        }
        return usage.toString();
    }

    private boolean isGiven(Option opt) {
        // jargs gives null for an option that was not on the command line, so any option that was
        // present counts as given.
        return getOptionValue(opt) != null;
    }

    private int countGiven(Option[] ops) {
        int count = 0;
        for (Option opt : ops) {
            if (isGiven(opt)) {
                count++;
            }
        }
        return count;
    }

    private static String name(Option opt) {
        return "--" + opt.longForm();
    }

    private static String names(Option[] ops) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < ops.length; i++) {
            text.append(i == 0 ? "" : ", ").append(name(ops[i]));
        }
        return text.toString();
    }

    /**
     * Prints the usage; it needs no connection.
     */
    public class HelpOperation implements Operation {
        /**
         * Ignores api, so it works with the null that P3VLink passes when no connection was made.
         */
        public int execute(Api api, PrintStream out) {
            out.print(getUsage());
            return 0;
        }
    }
}
