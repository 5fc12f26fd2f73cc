package com.garvelin.cast.util.connectsdkhelper.googlecastconnectsdk;

import java.lang.reflect.Field;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import unnamed.DiscoveryManager;

/**
 * Before each test's application starts: forgets the media router, cast context and routes that an
 * earlier test's application made (static in the app's process, but tied to a Robolectric context
 * that is gone; its android.media.MediaRouter state is reset between tests).
 */
public class CastStateReset implements TestEnvironmentLifecyclePlugin {
    /**
     * Set by a test that ends with a session of its own: the next application starts with a new one. The test keeps it
     * to its end, since work it left (the serving-content check) would build a session of the gone application.
     */
    public static volatile boolean forgetSession;

    @Override
    public void onSetupApplicationState() {
        if (forgetSession) {
            forgetSession = false;
            clear("com.garvelin.cast.util.connectsdkhelper.control.CastSessionManager", "INSTANCE");
        }
        try {
            // The app's start stops the last test's providers: the cast one would use its gone router.
            Field manager = DiscoveryManager.class.getDeclaredField("instance");
            manager.setAccessible(true);
            DiscoveryManager last = (DiscoveryManager) manager.get(null);
            if (last != null) last.getProviders().removeIf(provider -> provider instanceof GoogleCastDiscoveryProvider);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        clear("androidx.mediarouter.media.MediaRouter", "sGlobal");
        clear("com.google.android.gms.cast.framework.CastContext", "instance");
        clear(GoogleCastDiscoveryProvider.class.getName(), "castContext");
        clear(GoogleCastDiscoveryProvider.class.getName(), "mediaRouter");
    }

    private static void clear(String className, String fieldName) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
