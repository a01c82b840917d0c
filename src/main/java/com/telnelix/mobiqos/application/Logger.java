/*
 * Static debug and info entry points that take a tag and a message and return without acting on
 * either.
 */
package com.telnelix.mobiqos.application;

public class Logger {
    public static void debug(String tag, String message) {
    }

    public static void info(String tag, String message) {
    }
}
