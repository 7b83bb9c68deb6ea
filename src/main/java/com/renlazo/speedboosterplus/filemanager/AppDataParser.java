package com.renlazo.speedboosterplus.filemanager;

import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads the app store's list from res/xml/app_data.xml: one app element per app, its fields as
 * attributes (name, packageName, rating, description, and icon as a drawable reference).
 */
public class AppDataParser {

    /**
     * The apps in file order, or null when the file cannot be read.
     */
    public ArrayList<AppDataEntry> parse(XmlResourceParser parser) {
        ArrayList<AppDataEntry> apps = new ArrayList<AppDataEntry>();
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                 event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("app")) {
                    AppDataEntry app = new AppDataEntry();
                    app.name = parser.getAttributeValue(null, "name");
                    app.packageName = parser.getAttributeValue(null, "packageName");
                    app.rating = parser.getAttributeValue(null, "rating");
                    app.description = parser.getAttributeValue(null, "description");
                    app.icon = parser.getAttributeResourceValue(null, "icon", 0);
                    apps.add(app);
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            parser.close();
        }
        return apps;
    }

    public static class AppDataEntry {

        private String name;
        private String packageName;
        private String rating;
        private String description;
        private int icon;

        public String getName() {
            return name;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getRating() {
            return rating;
        }

        public String getDescription() {
            return description;
        }

        /**
         * Drawable resource of the app's icon.
         */
        public int getIcon() {
            return icon;
        }
    }
}
