/*
 * Shows a detail screen for one app: its icon, label and launch button, a list of its usage
 * sessions for a chosen day, and its Wi-Fi and mobile byte totals for that day. onCreate reads the
 * package name and day from the launching intent, builds the views, and then starts two background
 * tasks that read the activity's packageName and day fields, so those fields must be set before
 * either task runs. UsageLoadTask gets entries from UsageStatsLoader, filters and totals them, and
 * passes the kept ones to UsageAdapter. DataUsageLoadTask sums NetworkStats buckets whose uid
 * matches the app and hides the progress bar when it finishes.
 */
package com.renlazo.speedboosterplus.appusage;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.app.usage.UsageEvents;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;
import android.transition.Explode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.renlazo.speedboosterplus.ImageLoader;
import com.renlazo.speedboosterplus.R;
import com.renlazo.speedboosterplus.util.AppUiHelper;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AppUsageDetailActivity extends AppCompatActivity {

    /**
     * Set from the "package_name" intent extra in onCreate. Used for the settings intent and by
     * both background tasks.
     */
    private String packageName;
    private TextView timeText;
    /**
     * Day value from the "day" extra, defaulting to 0. Passed unchanged to UsageStatsLoader and to
     * TimeRanges.forDay, so both tasks query the same period.
     */
    private int day;

    private TextView wifiDataText;
    private TextView mobileDataText;
    /**
     * Only DataUsageLoadTask hides this, in showDataUsage. If the intent is null it stays visible.
     */
    private ProgressBar progressBar;

    private UsageAdapter usageAdapter;

    /**
     * Opens the system app-details screen for packageName. Any exception from startActivity is
     * caught and printed, so a missing settings activity does not crash the screen.
     */
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the normal back handling, this also requests the transition-aware finish so the
        // exit transition can play.
        supportFinishAfterTransition();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must run before setContentView. Calling it afterwards throws, so this
        // order has to stay.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        getWindow().setExitTransition(new Explode());
        setContentView(R.layout.activity_app_usage_detail);
        progressBar = findViewById(R.id.progressBar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.detail);
            // The same color int is used for the action bar and the status bar so the two match.
            actionBar.setBackgroundDrawable(new ColorDrawable(-15525070));
            Window window = getWindow();
            if (window != null) {
                // setStatusBarColor only takes effect when translucent status is cleared and the
                // window draws the system bar background.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(-15525070);
            }
        }
        Intent intent = getIntent();
        // With no intent, nothing below runs: no views are filled, no task starts, and the
        // progress bar keeps spinning.
        if (intent != null) {
            packageName = intent.getStringExtra("package_name");
            day = intent.getIntExtra("day", 0);
            ((TextView) findViewById(R.id.pkg_name)).setText(packageName);
            ImageView appIcon = findViewById(R.id.icon);
            Drawable drawable = AppUiHelper.getAppIcon(this, packageName);
            ImageLoader.with(this).load(drawable).transition(new DrawableTransitionOptions().crossFade()).into(appIcon);
            appIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openAppSettings();
                }
            });
            ((TextView) findViewById(R.id.name)).setText(UsageUtils.getAppLabel(getPackageManager(), packageName));
            timeText = findViewById(R.id.time);
            Button openButton = findViewById(R.id.open);
            final Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
            // The Open button is removed when the package has no launcher intent, or when it
            // equals the R.string.package_name resource.
            if (launchIntent == null || packageName.equals(getString(R.string.package_name))) {
                openButton.setClickable(false);
                openButton.setVisibility(View.GONE);
            } else {
                openButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        startActivity(launchIntent);
                    }
                });
            }
            RecyclerView recyclerView = findViewById(R.id.list);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            usageAdapter = new UsageAdapter();
            recyclerView.setAdapter(usageAdapter);
            // The activity is passed as a context and held weakly by the task.
            new UsageLoadTask(this).execute(packageName);

            wifiDataText = findViewById(R.id.data);
            mobileDataText = findViewById(R.id.dataMobile);
            // A plain execute() on an AsyncTask runs on the shared serial executor, so this query
            // starts only after UsageLoadTask's background work ends.
            new DataUsageLoadTask().execute(packageName);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.more_info, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation finishes with the exit transition. The "more" item opens the same settings
        // screen as tapping the icon.
        switch (item.getItemId()) {
            case android.R.id.home:
                supportFinishAfterTransition();
                return true;
            case R.id.more:
                openAppSettings();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    class DataUsageLoadTask extends AsyncTask<String, Void, Long[]> {
        /**
         * bytes[0] is Wi-Fi and bytes[1] is mobile. Below API 23 no query is possible, so both
         * labels are hidden instead of showing zeros. The progress bar is hidden in every case.
         */
        protected void showDataUsage(Long[] bytes) {
            if (wifiDataText != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    wifiDataText.setText(String.format(Locale.getDefault(), getResources().getString(R.string.wifi_data), UsageUtils.formatBytes(bytes[0])));
                    mobileDataText.setText(String.format(Locale.getDefault(), getResources().getString(R.string.mobile_data), UsageUtils.formatBytes(bytes[1])));
                } else {
                    wifiDataText.setVisibility(View.GONE);
                    mobileDataText.setVisibility(View.GONE);
                }
            }
            progressBar.setVisibility(View.GONE);
        }

        /**
         * Adds tx and rx bytes from every summary bucket whose uid matches the app. For example,
         * Wi-Fi buckets of 100/200 and 50/50 bytes give 400. Below API 23 it returns {0, 0}.
         */
        protected Long[] queryDataUsage(String... data) {
            long bytesWifi = 0, bytesMobile = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NetworkStatsManager networkStatsManager = (NetworkStatsManager) getSystemService(NETWORK_STATS_SERVICE);
                int uid = UsageUtils.getUid(getPackageManager(), packageName);
                long[] timestamps = UsageUtils.toTimestamps(TimeRanges.forDay(day));
                try {
                    if (networkStatsManager != null) {
                        // The Wi-Fi summary is queried with an empty subscriber id, while the
                        // mobile query passes null.
                        NetworkStats stats = networkStatsManager.querySummary(ConnectivityManager.TYPE_WIFI, "", timestamps[0], timestamps[1]);
                        if (stats != null) {
                            while (stats.hasNextBucket()) {
                                // A fresh Bucket is filled on each pass; getNextBucket overwrites
                                // it with the next record.
                                NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                                stats.getNextBucket(bucket);
                                if (bucket.getUid() == uid) {
                                    bytesWifi += bucket.getTxBytes() + bucket.getRxBytes();
                                }
                            }
                            stats.close();
                        }
                        // Mobile stats are read only when READ_PHONE_STATE is granted. Without it,
                        // bytesMobile stays 0 and is shown as 0 rather than hidden.
                        if (ActivityCompat.checkSelfPermission(AppUsageDetailActivity.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                            stats = networkStatsManager.querySummary(ConnectivityManager.TYPE_MOBILE, null, timestamps[0], timestamps[1]);
                            if (stats != null) {
                                while (stats.hasNextBucket()) {
                                    NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                                    stats.getNextBucket(bucket);
                                    if (bucket.getUid() == uid) {
                                        bytesMobile += bucket.getTxBytes() + bucket.getRxBytes();
                                    }
                                }
                                stats.close();
                            }
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            return new Long[]{bytesWifi, bytesMobile};
        }

        protected Long[] doInBackground(String... apps) {
            return queryDataUsage(apps);
        }

        protected void onPostExecute(Long[] bytes) {
            showDataUsage(bytes);
        }
    }

    @SuppressLint("StaticFieldLeak")
    class UsageLoadTask extends AsyncTask<String, Void, List<UsageEntry>> {
        /**
         * showUsage checks this reference and skips all UI updates once it has been cleared.
         */
        private WeakReference<Context> contextRef;

        UsageLoadTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        /**
         * Only the first argument is used, together with the activity's day field.
         */
        protected List<UsageEntry> loadUsage(String... apps) {
            return UsageStatsLoader.getInstance().load(contextRef.get(), apps[0], day);
        }

        /**
         * Entries are filtered and their durations summed, but the count shown comes from the last
         * entry of the unfiltered list. For example, 30s, 10s (USER_INTERACTION) and 20s give a
         * total of 50s and two rows. An empty list leaves the time label unchanged and empties the
         * adapter.
         */
        protected void showUsage(List<UsageEntry> usageEntries) {
            if (contextRef.get() != null) {
                List<UsageEntry> actualUsageEntries = new ArrayList<>();
                long totaltime = 0;
                for (UsageEntry entry : usageEntries) {
                    // Entries of type USER_INTERACTION or NONE are left out of both the list and the total.
                    if (entry.type != UsageEvents.Event.USER_INTERACTION && entry.type != UsageEvents.Event.NONE) {
                        totaltime += entry.duration;
                        actualUsageEntries.add(entry);
                    }
                }
                if (usageEntries.size() > 0) {
                    timeText.setText(String.format(getResources().getString(R.string.times), UsageUtils.formatDuration(totaltime), usageEntries.get(usageEntries.size() - 1).count));
                }
                usageAdapter.setItems(actualUsageEntries);
            }
        }

        protected List<UsageEntry> doInBackground(String... apps) {
            return loadUsage(apps);
        }

        protected void onPostExecute(List<UsageEntry> usageEntries) {
            showUsage(usageEntries);
        }
    }

    class UsageAdapter extends RecyclerView.Adapter {
        /**
         * Starts empty, so the list shows no rows until setItems is called.
         */
        private List<UsageEntry> items = new ArrayList<>();

        public int getItemCount() {
            return items.size();
        }

        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((UsageAdapter.UsageViewHolder) holder, position);
        }

        /**
         * The date line uses "dd MMMM yyyy" from entry.start. The time line reads start, formatted
         * duration and end, with the times in HH:mm:ss in the default locale and time zone, e.g.
         * "09:00:00  ------  <duration>  ------  09:05:30".
         */
        public void bindItem(UsageAdapter.UsageViewHolder holder, int position) {
            UsageEntry entry = items.get(position);
            SimpleDateFormat dateFormat = new SimpleDateFormat
                    ("dd MMMM yyyy", Locale.getDefault());
            String eventDate = dateFormat.format(new Date(entry.start));
            holder.dateText.setVisibility(View.VISIBLE);
            holder.dateText.setText(eventDate);
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            String timeFirst = timeFormat.format(new Date(entry.start));
            String timeEnd = timeFormat.format(new Date(entry.end));
            String time = UsageUtils.formatDuration(entry.duration);
            holder.timeText.setText(timeFirst + "  ------  " + time + "  ------  " + timeEnd);
        }

        /**
         * Keeps the given list itself rather than a copy, and redraws every row.
         */
        void setItems(List<UsageEntry> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        public UsageViewHolder createItemHolder(ViewGroup parent, int viewType) {
            View itemView = getLayoutInflater().inflate(R.layout.app_usage_item_detail, parent, false);
            return new UsageViewHolder(itemView);
        }

        /**
         * Looks up the row's views once when the holder is created, so binding only sets their
         * text.
         */
        class UsageViewHolder extends RecyclerView.ViewHolder {
            TextView timeText;
            TextView dateText;
            LinearLayout layoutView;

            UsageViewHolder(View itemView) {
                super(itemView);
                dateText = itemView.findViewById(R.id.eventDate);
                timeText = itemView.findViewById(R.id.eventTime);
                layoutView = itemView.findViewById(R.id.layout);
            }
        }
    }
}
