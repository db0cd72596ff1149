/*
 * A jargs option that takes a value and splits it at one fixed character.
 */
package com.lorsaza.management.clu.args;

import jargs.gnu.CmdLineParser;

import java.util.regex.Pattern;

/**
 * An option whose value is a list: "-d a,b" gives the String[] {"a", "b"}.
 */
public class SeparatedValuesOption extends CmdLineParser.Option {

    private final char separator;

    public SeparatedValuesOption(String shortForm, String longForm, char separator) {
        super(shortForm, longForm, true);
        this.separator = separator;
    }

    protected Object parseValue(String arg) {
        // Pattern.quote makes the separator literal, so '.' or '|' work; split drops trailing
        // empty parts, so "a,b," gives {"a", "b"}.
        return arg.split(Pattern.quote(String.valueOf(separator)));
    }
}
