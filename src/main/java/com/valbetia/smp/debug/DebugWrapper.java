/*
 * Gates Android method tracing behind the static doDebugTrace flag, so both calls do nothing
 * unless it is true.
 */
package com.valbetia.smp.debug;

import android.os.Debug;

public class DebugWrapper {

    public static boolean doDebugTrace = false;


    public static void startMethodTracing(String traceName) {
        if (doDebugTrace)
            Debug.startMethodTracing(traceName);
    }


    public static void stopMethodTracing() {
        if (doDebugTrace)
            Debug.stopMethodTracing();
    }


}
