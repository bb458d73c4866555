// Stand-in for android.support.v4.app.ActivityCompat of the Android support library (served only by
// Google's Maven repository, which is not reachable here). Only the members the project calls are
// kept, handed on to the framework's own permission calls (API 23 and later).
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;

public class ActivityCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
