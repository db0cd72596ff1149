/*
 * Runs the p3vlink command line: the parser picks an operation, an Api connection is opened unless
 * the operation is help, and the operation writes its result to standard output or to a file. run
 * holds all the logic and returns a status, so main only silences the manager's logger and exits
 * with that status. Every error is reported as one line on the error stream, built from the root
 * cause.
 */
package com.lorsaza.management.clu.cmdl.p3vlink;

import com.lorsaza.management.api.common.Api;
import com.lorsaza.management.clu.args.ConnectionArgParser;
import com.lorsaza.management.clu.operation.Operation;
import com.lorsaza.management.common.Exceptions;

import jargs.gnu.CmdLineParser;

import com.lanravo.vlink.VlinkMngrApi;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The p3vlink command-line tool: parses the arguments and runs the chosen operation against the
 * VLM server.
 */
public class P3VLink {

    public static void main(String[] args) throws IOException {
        // VlinkMngrApi logs each failure with its stack trace; the tool prints the message instead.
        Logger.getLogger(VlinkMngrApi.class).setLevel(Level.OFF);
        System.exit(run(args, System.out, System.err));
    }

    /**
     * Returns the exit status: the operation's, 1 when it failed, 2 for wrong arguments. The
     * operation's result goes to the --output file when one is given, else to out.
     */
    static int run(String[] args, PrintStream out, PrintStream err) throws IOException {
        P3VLinkParser parser = new P3VLinkParser();
        try {
            parser.parse(args);
        } catch (CmdLineParser.OptionException e) {
            err.println(e.getMessage());
            err.print(parser.getUsage());
            return 2;
        }
        Operation operation = parser.getOperation();
        if (operation == null) {
            err.print(parser.getUsage());
            return 2;
        }
        Api api = null;
        // Help needs no server, so api stays null and is never closed.
        if (!(operation instanceof ConnectionArgParser.HelpOperation)) {
            try {
                api = Api.connect(parser.getHost(), parser.getPort());
            } catch (IOException e) {
                err.println("Error: cannot connect to " + parser.getHost() + ":" + parser.getPort() + ": " + message(e));
                return 1;
            }
        }
        String outputFile = (String) parser.getOptionValue(P3VLinkParser.OPTION_OUTPUT_FILE);
        PrintStream result = out;
        try {
            if (outputFile != null) {
                // Autoflush writes each line as it is printed; a file that cannot be opened is
                // reported like a failed operation, with status 1.
                result = new PrintStream(new FileOutputStream(outputFile), true);
            }
            return operation.execute(api, result);
        } catch (Exception e) {
            err.println("Error: " + message(e));
            return 1;
        } finally {
            // Only a file opened here is closed, never the caller's stream; the connection is
            // closed even when the operation fails.
            if (result != out) {
                result.close();
            }
            if (api != null) {
                api.close();
            }
        }
    }

    /**
     * The message of the exception at the end of the cause chain, e.g. the server's own exception.
     */
    private static String message(Exception e) {
        Throwable root = Exceptions.getRoot(e);
        // Some exceptions carry no message, so the root's toString, which holds at least its class
        // name, is used instead.
        return root.getMessage() != null ? root.getMessage() : root.toString();
    }
}
