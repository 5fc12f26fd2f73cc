/*
 * Opens the app's first screen from a player screen.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

import com.garvelin.cast.webvideo.SplashActivity;

public class ScreenNavigator {
    public static void open(Activity activity) {
        activity.startActivity(new Intent(activity, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }
}
