package ao.aoi.myaoi.aoiAgentnew.util;

import android.app.Activity;
import android.graphics.Point;

/**
 * Display measurements.
 */
public final class DisplayUtil {

    private DisplayUtil() {
    }

    /**
     * @param activity the activity whose display is measured
     * @return the display's size in pixels
     */
    public static Point getScreenSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }
}
