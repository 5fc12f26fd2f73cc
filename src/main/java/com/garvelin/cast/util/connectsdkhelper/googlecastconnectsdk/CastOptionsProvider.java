/*
 * Supplies the Cast framework's options: the receiver app id from resources, whether saved
 * sessions resume, relaunch and reconnection behavior, and whether the media notification is
 * shown. Both switches come from the application object, read through AppUtils.
 */
package com.garvelin.cast.util.connectsdkhelper.googlecastconnectsdk;

import android.content.Context;

import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.garvelin.cast.util.connectsdkhelper.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtils;

public class CastOptionsProvider implements OptionsProvider {

    /**
     * The default is replaced by the resource value each time getCastOptions runs, so other code
     * that reads this field sees the resource id after that.
     */
    public static String receiverAppId = "CC1AD845";

    /**
     * Read once, when the class loads; later changes to the application setting do not reach
     * getCastOptions.
     */
    private static boolean resumeSavedSession = AppUtils.getApplication().isResumeSavedSessionEnabled();

    @Override
    public CastOptions getCastOptions(Context context) {
        List<String> buttonActions = new ArrayList<>();
        buttonActions.add("urn:x-cast:com.connectsdk");
        CastMediaOptions.Builder mediaOptionsBuilder = new CastMediaOptions.Builder();

        if (!AppUtils.getApplication().isCastNotificationEnabled()) {
            // Setting null notification options turns off the Cast media notification when the app
            // disables it.
            mediaOptionsBuilder.setNotificationOptions(null);
        }

        CastMediaOptions mediaOptions = mediaOptionsBuilder.build();

        receiverAppId = context.getString(R.string.cast_receiver_app_id);

        CastOptions.Builder builder = new CastOptions.Builder()
                .setReceiverApplicationId(receiverAppId)
                .setResumeSavedSession(resumeSavedSession)
                .setLaunchOptions(new LaunchOptions.Builder().setRelaunchIfRunning(false).build())
                .setEnableReconnectionService(true);

        builder.setCastMediaOptions(mediaOptions);
        return builder.build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // No session providers beyond the default Cast one.
        return null;
    }
}
