package com.renlazo.speedboosterplus.appusage;

/**
 * One session of an app in the foreground. duration holds the session's length in ms; count is the
 * session's number within its day (1 for the first).
 */
public class UsageEntry {
    public int type;
    public long start;
    public long end;
    public long duration;
    public int count;
}
