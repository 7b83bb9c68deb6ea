/*
 * Lists each app with foreground time today, longest first, and opens one app's sessions on tap.
 * onCreate builds an adapter that shows a label and a formatted time per row, then starts
 * TotalsLoadTask. That task asks UsageStatsLoader for all of the day's sessions in the background,
 * sums each package's durations and sorts them. On the main thread it then swaps the result into
 * the adapter, so the list stays empty until it finishes.
 */
package com.renlazo.speedboosterplus.appusage;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renlazo.speedboosterplus.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The apps used today (day 0), each with its total foreground time, longest first. A tap opens
 * the app's sessions in AppUsageDetailActivity.
 */
public class AppsUsageActivity extends AppCompatActivity {

    /**
     * Sent with each tap, so the detail screen reads the same day the totals came from.
     */
    private final int day = 0;
    private ArrayAdapter<AppTotal> adapter;

    /**
     * One row: the package, its label (the package name when the app is not installed) and the sum
     * of its session durations in ms.
     */
    static class AppTotal {
        String packageName;
        String label;
        long time;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps_usage);
        setTitle(R.string.app_usage);
        adapter = new ArrayAdapter<AppTotal>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base class binds the item's toString to text1; the next lines overwrite both
                // lines.
                View row = super.getView(position, convertView, parent);
                AppTotal app = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(app.label);
                ((TextView) row.findViewById(android.R.id.text2)).setText(UsageUtils.formatDuration(app.time));
                return row;
            }
        };
        ListView listView = findViewById(R.id.usage_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(AppsUsageActivity.this, AppUsageDetailActivity.class);
                // The position indexes the adapter, which holds the sorted list once the task has
                // run.
                intent.putExtra("package_name", adapter.getItem(position).packageName);
                intent.putExtra("day", day);
                startActivity(intent);
            }
        });
        new TotalsLoadTask().execute();
    }

    @SuppressLint("StaticFieldLeak")
    class TotalsLoadTask extends AsyncTask<Void, Void, List<AppTotal>> {
        protected List<AppTotal> doInBackground(Void... params) {
            List<AppTotal> apps = new ArrayList<>();
            // Only packages with at least one session appear; their order here does not matter,
            // since the list is sorted below.
            for (Map.Entry<String, List<UsageEntry>> sessions : UsageStatsLoader.getInstance().loadAll(AppsUsageActivity.this, day).entrySet()) {
                AppTotal app = new AppTotal();
                app.packageName = sessions.getKey();
                app.label = UsageUtils.getAppLabel(getPackageManager(), app.packageName);
                for (UsageEntry entry : sessions.getValue()) {
                    // Example: sessions of 60000 and 5000 ms give 65000, shown as "1m 5s".
                    app.time += entry.duration;
                }
                apps.add(app);
            }
            Collections.sort(apps, new Comparator<AppTotal>() {
                @Override
                public int compare(AppTotal a, AppTotal b) {
                    // Comparing b to a sorts longest first, so times 5000 and 90000 come out as
                    // 90000, then 5000.
                    return Long.compare(b.time, a.time);
                }
            });
            return apps;
        }

        protected void onPostExecute(List<AppTotal> apps) {
            // Runs on the main thread; clear followed by addAll replaces every row with the new
            // totals.
            adapter.clear();
            adapter.addAll(apps);
        }
    }
}
