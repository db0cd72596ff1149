/*
 * A jargs option that takes a value and rejects it at parse time when the path's parent is not an
 * existing directory.
 */
package com.lorsaza.management.clu.args;

import jargs.gnu.CmdLineParser;

import java.io.File;

/**
 * A file path whose parent directory must exist; the value is the path.
 */
public class FileOnExistingDirOption extends CmdLineParser.Option {

    public FileOnExistingDirOption(char shortForm, String longForm) {
        super(String.valueOf(shortForm), longForm, true);
    }

    protected Object parseValue(String arg) throws CmdLineParser.IllegalOptionValueException {
        // The absolute form gives a bare name such as out.txt the working directory as its parent;
        // a root path has no parent and is rejected. The value returned is still the path as
        // typed.
        File dir = new File(arg).getAbsoluteFile().getParentFile();
        if (dir == null || !dir.isDirectory()) {
            throw new CmdLineParser.IllegalOptionValueException(this, arg);
        }
        return arg;
    }
}
