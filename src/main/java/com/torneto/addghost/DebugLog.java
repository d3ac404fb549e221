package com.torneto.addghost;

/**
 * log has an empty body, so any text passed in is discarded.
 */
public class DebugLog
{
    // logging is disabled
    public static void log(String text)
    {
    }
}
