/*
 * Sends exceptions to Telemetry keyed by the source's class name. The ad-error and rendering
 * variants then also notify AdErrorHelper with the config, and catch any Throwable that
 * notification throws.
 */
package com.renlarix.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renlarix.sdk.config.ObservableConfig;
import com.renlarix.sdk.telemetry.Telemetry;
import com.renlarix.sdk.utils.AdErrorHelper;

public class StabilityHelper {
    public static void logAdErrorException(
            @NonNull Object source,
            @NonNull Throwable t,
            @Nullable ObservableConfig adConfig,
            @NonNull AdError adError
    ) {
        logException(source.getClass(), t);
        try {
            AdErrorHelper.onAdError(adError, adConfig);
        } catch (Throwable ignored) {
        }
    }

    public static void logAdRenderingException(
            @NonNull Object source,
            @NonNull Throwable t,
            @Nullable ObservableConfig adConfig
    ) {
        logException(source.getClass(), t);
        try {
            AdErrorHelper.onAdRenderingError(adConfig);
        } catch (Throwable ignored) {
        }
    }

    public static void logException(@NonNull Class<?> cls, @NonNull Throwable t) {
        Telemetry.logException(cls.getName(), t);
    }

    /**
     * The name logged is that of the object's runtime class, so an anonymous class is logged under
     * its own generated name, not its outer class.
     */
    public static void logException(@NonNull Object source, @NonNull Throwable t) {
        logException(source.getClass(), t);
    }
}
