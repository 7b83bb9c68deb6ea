package com.renlazo.speedboosterplus.appusage;

/**
 * One session of an app in the foreground. bytes holds the session's length in ms; count is the
 * session's number within its day (1 for the first).
 */
public class UsageEntry {
    public int type;
    public long start;
    public long end;
    public long bytes;
    public int count;
}
