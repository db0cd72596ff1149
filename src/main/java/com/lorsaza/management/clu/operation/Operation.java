package com.lorsaza.management.clu.operation;

import com.lorsaza.management.api.common.Api;

import java.io.PrintStream;

/**
 * One command-line operation, run over the dispatcher's connection.
 */
public interface Operation {

    /**
     * Runs the operation, printing its result to out, and returns the exit status.
     */
    int execute(Api api, PrintStream out) throws Exception;
}
