// A small stand-in for the jargs command-line parser (jargs.gnu.CmdLineParser), not the library:
// only the members that this project calls.
package jargs.gnu;

import java.util.HashMap;
import java.util.Map;

/**
 * Parses "--long", "--long=value", "--long value" and "-s value" against the added options.
 * Arguments that are not options are skipped.
 */
public class CmdLineParser {

    private final Map<String, Option> options = new HashMap<String, Option>();
    private final Map<Option, Object> values = new HashMap<Option, Object>();

    public void addOption(Option opt) {
        if (opt.shortForm() != null) {
            options.put("-" + opt.shortForm(), opt);
        }
        if (opt.longForm() != null) {
            options.put("--" + opt.longForm(), opt);
        }
    }

    public void parse(String[] args) throws OptionException {
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            // Arguments that are not options are dropped here, whereas jargs keeps them for
            // getRemainingArgs. "--" passes this test and then fails below as an unknown option,
            // whereas jargs ends option parsing at it.
            if (!arg.startsWith("-") || arg.length() == 1) {
                continue;
            }
            String name = arg;
            String value = null;
            int equals = arg.indexOf('=');
            if (arg.startsWith("--") && equals > 0) {
                name = arg.substring(0, equals);
                value = arg.substring(equals + 1);
            }
            Option opt = options.get(name);
            if (opt == null) {
                throw new UnknownOptionException(name);
            }
            if (!opt.wantsValue()) {
                if (value != null) {
                    throw new IllegalOptionValueException(opt, value);
                }
                values.put(opt, Boolean.TRUE);
                continue;
            }
            if (value == null) {
                if (i + 1 == args.length) {
                    throw new IllegalOptionValueException(opt, null);
                }
                value = args[++i];
            }
            values.put(opt, opt.parseValue(value));
        }
    }

    /**
     * The last value given for the option (Boolean.TRUE for an option without value), or null.
     */
    public Object getOptionValue(Option opt) {
        // Only the last value of a repeated option is kept, and reading it leaves it in place.
        // jargs instead hands out the values one per call, first given first, removing each.
        return values.get(opt);
    }

    private static String name(Option opt) {
        return opt.longForm() != null ? "--" + opt.longForm() : "-" + opt.shortForm();
    }

    /**
     * An option with a short form (may be null) and a long form.
     */
    public abstract static class Option {

        private final String shortForm;
        private final String longForm;
        private final boolean wantsValue;

        protected Option(String shortForm, String longForm, boolean wantsValue) {
            this.shortForm = shortForm;
            this.longForm = longForm;
            this.wantsValue = wantsValue;
        }

        public String shortForm() {
            return shortForm;
        }

        public String longForm() {
            return longForm;
        }

        public boolean wantsValue() {
            return wantsValue;
        }

        /**
         * The value of an option that takes one; by default the argument itself.
         */
        protected Object parseValue(String arg) throws IllegalOptionValueException {
            return arg;
        }

        public static class BooleanOption extends Option {
            public BooleanOption(String shortForm, String longForm) {
                super(shortForm, longForm, false);
            }
        }

        public static class IntegerOption extends Option {
            public IntegerOption(String shortForm, String longForm) {
                super(shortForm, longForm, true);
            }

            protected Object parseValue(String arg) throws IllegalOptionValueException {
                try {
                    return Integer.valueOf(arg);
                } catch (NumberFormatException e) {
                    throw new IllegalOptionValueException(this, arg);
                }
            }
        }

        public static class StringOption extends Option {
            public StringOption(String shortForm, String longForm) {
                super(shortForm, longForm, true);
            }
        }
    }

    public static class OptionException extends Exception {

        private static final long serialVersionUID = 1L;

        public OptionException(String message) {
            super(message);
        }
    }

    public static class UnknownOptionException extends OptionException {

        private static final long serialVersionUID = 1L;

        public UnknownOptionException(String optionName) {
            super("Unknown option " + optionName);
        }
    }

    public static class IllegalOptionValueException extends OptionException {

        private static final long serialVersionUID = 1L;

        /**
         * A null value means the value is missing.
         */
        public IllegalOptionValueException(Option opt, String value) {
            super(value == null ? "Option " + name(opt) + " needs a value"
                    : "Illegal value '" + value + "' for option " + name(opt));
        }
    }
}
