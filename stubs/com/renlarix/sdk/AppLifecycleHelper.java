package com.renlarix.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the ad SDK's AppLifecycleHelper: tracks the app's current activity and tells observers. */
public class AppLifecycleHelper {
    private static final List<ActivityLifecycleObserver> observers = new ArrayList<>();
    private static Application registeredApplication;
    private static Activity currentActivity;
    private static boolean currentResumed;

    /** Takes the activity the ad starts from as the current one, and follows the app's activities from here. */
    public static void tryToRefreshFirstActivity(Activity activity) {
        currentActivity = activity;
        currentResumed = true;
        Application application = activity.getApplication();
        if (registeredApplication != application) {
            registeredApplication = application;
            application.registerActivityLifecycleCallbacks(new Callbacks());
        }
    }

    public static void addActivityLifecycleObserver(ActivityLifecycleObserver observer) {
        observers.add(observer);
    }

    public static void removeActivityLifecycleObserver(ActivityLifecycleObserver observer) {
        observers.remove(observer);
    }

    public static boolean hasActivityLifecycleObserver(ActivityLifecycleObserver observer) {
        return observers.contains(observer);
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static boolean isActivityInForeground(Activity activity) {
        return activity != null && activity == currentActivity && currentResumed;
    }

    public abstract static class ActivityLifecycleObserver {
        public void onActivityResumed(Activity activity) {
        }

        public void onActivityPaused(Activity activity) {
        }
    }

    private static class Callbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = activity;
            currentResumed = true;
            for (ActivityLifecycleObserver observer : new ArrayList<>(observers)) {
                observer.onActivityResumed(activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            currentResumed = false;
            for (ActivityLifecycleObserver observer : new ArrayList<>(observers)) {
                observer.onActivityPaused(activity);
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (currentActivity == activity) {
                currentActivity = null;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }
}
