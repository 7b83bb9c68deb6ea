package com.renlazo.speedboosterplus.appusage;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the apps' foreground sessions of a day from UsageStatsManager's events.
 */
public class UsageStatsLoader {

    private static UsageStatsLoader instance;

    public static synchronized UsageStatsLoader getInstance() {
        if (instance == null) {
            instance = new UsageStatsLoader();
        }
        return instance;
    }

    /** The package's sessions of the day, oldest first; empty when it was not used. */
    public List<UsageEntry> load(Context context, String packageName, int day) {
        List<UsageEntry> entries = loadAll(context, day).get(packageName);
        return entries != null ? entries : new ArrayList<UsageEntry>();
    }

    /** The sessions of the day of every app that was in the foreground, by package. */
    public Map<String, List<UsageEntry>> loadAll(Context context, int day) {
        Map<String, List<UsageEntry>> sessions = new LinkedHashMap<>();
        long[] range = UsageUtils.toTimestamps(TimeRanges.forDay(day));
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usageStatsManager == null) {
            return sessions;
        }
        UsageEvents events = usageStatsManager.queryEvents(range[0], range[1]);
        Map<String, UsageEntry> open = new HashMap<>();
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            String packageName = event.getPackageName();
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND && !open.containsKey(packageName)) {
                UsageEntry entry = new UsageEntry();
                entry.type = UsageEvents.Event.MOVE_TO_FOREGROUND;
                entry.start = event.getTimeStamp();
                open.put(packageName, entry);
            } else if (event.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND && open.containsKey(packageName)) {
                close(sessions, packageName, open.remove(packageName), event.getTimeStamp());
            }
        }
        // An app still in the foreground is counted up to now, or to the end of a past day.
        long end = Math.min(System.currentTimeMillis(), range[1]);
        for (Map.Entry<String, UsageEntry> left : open.entrySet()) {
            close(sessions, left.getKey(), left.getValue(), end);
        }
        return sessions;
    }

    private void close(Map<String, List<UsageEntry>> sessions, String packageName, UsageEntry entry, long end) {
        List<UsageEntry> entries = sessions.get(packageName);
        if (entries == null) {
            entries = new ArrayList<>();
            sessions.put(packageName, entries);
        }
        entry.end = end;
        entry.duration = end - entry.start;
        entry.count = entries.size() + 1;
        entries.add(entry);
    }
}
