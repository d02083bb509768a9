// Stand-in for the Tray library's TrayAppPreferences: a typed key/value store shared by the app's
// processes. Values are kept as text in one SharedPreferences file, opened with MODE_MULTI_PROCESS
// on each construction so that a new instance sees what another process committed. Opening and
// writing hold one lock, so an opening on another thread can't reload the file over a write.
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

public class TrayAppPreferences {
    private static final String FILE_NAME = "tray_app_preferences";

    private final SharedPreferences prefs;

    public TrayAppPreferences(Context context) {
        synchronized (TrayAppPreferences.class) {
            // Tray itself keeps its values in a database behind a ContentProvider; this stub keeps
            // them in a SharedPreferences file instead.
            prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_MULTI_PROCESS);
        }
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        String value = prefs.getString(key, null);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public long getLong(String key, long defaultValue) {
        String value = prefs.getString(key, null);
        return value == null ? defaultValue : Long.parseLong(value);
    }

    public float getFloat(String key, float defaultValue) {
        String value = prefs.getString(key, null);
        return value == null ? defaultValue : Float.parseFloat(value);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = prefs.getString(key, null);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public void put(String key, String value) {
        synchronized (TrayAppPreferences.class) {
            prefs.edit().putString(key, value).commit();
        }
    }

    public void put(String key, int value) {
        put(key, String.valueOf(value));
    }

    public void put(String key, long value) {
        put(key, String.valueOf(value));
    }

    public void put(String key, float value) {
        put(key, String.valueOf(value));
    }

    public void put(String key, boolean value) {
        put(key, String.valueOf(value));
    }

    public void remove(String key) {
        synchronized (TrayAppPreferences.class) {
            prefs.edit().remove(key).commit();
        }
    }

    public void clear() {
        synchronized (TrayAppPreferences.class) {
            prefs.edit().clear().commit();
        }
    }
}
