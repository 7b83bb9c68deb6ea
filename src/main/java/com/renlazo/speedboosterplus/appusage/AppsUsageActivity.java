package com.renlazo.speedboosterplus.appusage;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The app-usage list that the battery screen's usage button opens. Listing the apps belongs to
 * the app-usage work; until it lands, this screen is empty.
 */
public class AppsUsageActivity extends AppCompatActivity {
}
