package imaging;

import android.content.Context;

/**
 * Keeps the application context that ImageTaskRunner needs for media scans. Call init before the
 * first request.
 */
public class ImageProcessorInit {

    static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }
}
