package adrt;

import android.content.Context;

/**
 * Stand-in for the log reader of the IDE the app was written in. Without that IDE there is no
 * log to hand over, so onContext does nothing.
 */
public class ADRTLogCatReader {

    public static void onContext(Context context, String idePackage) {
    }
}
