package ao.aoi.myaoi.aoiAgentnew.util;

import android.content.res.Resources;
import android.util.Log;

import ao.aoi.myaoi.aoiAgentnew.R;

import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the app's own settings from res/raw/config.properties.
 */
public final class ConfigReader {

    private ConfigReader() {
    }

    /**
     * @param resources the app's resources
     * @return the URL of the configuration file, or null when it is missing
     */
    public static String readConfigLocation(Resources resources) {
        Properties properties = new Properties();
        try (InputStream stream = resources.openRawResource(R.raw.config)) {
            properties.load(stream);
        } catch (Exception e) {
            Log.e("ConfigReader", "Couldn't read config.properties", e);
            return null;
        }
        return properties.getProperty("config_location");
    }
}
