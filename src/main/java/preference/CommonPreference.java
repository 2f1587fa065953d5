/*
 * Reads and writes booleans in the private preferences file "common" through the application
 * context, so it works only after App.onCreate. Writes use apply, which returns at once and saves
 * in the background, and clear removes every key in the file.
 */
package preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.administrator.mochaebike.App;

/**
 * 本地设置
 */
public class CommonPreference {
    private static SharedPreferences getPreferences() {
        return App.getContext().getSharedPreferences("common", Context.MODE_PRIVATE);
    }

    public static boolean getBooleanValue(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }

    public static void setBooleanValue(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static void clear() {
        getPreferences().edit().clear().apply();
    }
}
