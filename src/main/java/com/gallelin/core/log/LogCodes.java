/*
 * Integer log identifiers placed in records as logId; CODE_2000 is the default id QueueRaspLog
 * uses.
 */
package com.gallelin.core.log;

public class LogCodes {
    public static final int CODE_2000 = 2000;
    public static final int CODE_2001 = 2001;
    public static final int CODE_2002 = 2002;
    public static final int CODE_2003 = 2003;
}
