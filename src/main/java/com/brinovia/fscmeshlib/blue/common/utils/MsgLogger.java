/*
 * Static wrappers over android.util.Log at debug, info, warning and error levels. The overloads
 * without a tag get one from getTag, which returns the fixed tag "FeasyHome". The overloads with a
 * tag pass it straight to Log.
 */
package com.brinovia.fscmeshlib.blue.common.utils;

import android.util.Log;

public class MsgLogger {
    public static void d(String msg) {
        Log.d(getTag(), msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String msg) {
        Log.i(getTag(), msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String msg) {
        Log.w(getTag(), msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(Throwable tr) {
        Log.w(getTag(), tr);
    }

    public static void w(String tag, Throwable tr) {
        Log.w(tag, tr);
    }

    public static void e(String msg) {
        Log.e(getTag(), msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(Throwable tr) {
        // Delegates to e(String, Throwable), so the fixed tag also becomes the message text.
        e(getTag(), tr);
    }

    public static void e(String tag, String msg, Throwable ex) {
        Log.e(tag, msg, ex);
    }


    public static void e(String tag, Throwable tr) {
        // The tag is passed as the message too, so the entry shows the tag twice before the stack
        // trace.
        Log.e(tag, tag, tr);
    }

    /**
     * Builds a caller-based description but always returns the fixed tag.
     */
    private static String getTag() {
        // Index 2 skips getTag itself and the one-line wrapper, such as d(msg), that called it,
        // leaving the frame of the code that called the logger.
        StackTraceElement caller = (new Throwable()).getStackTrace()[2];
        String callerClazzName = caller.getClassName();
        String.format("%s.%s(L:%d)", callerClazzName.substring(callerClazzName.lastIndexOf(".") + 1),
                caller.getMethodName(), caller.getLineNumber());
        return "FeasyHome";
    }
}
