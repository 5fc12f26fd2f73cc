/*
 * Tracks the age of the current ad's RTB cache on the main looper: startMonitor() records a start
 * time and, when the rendering activity is in the foreground, posts an expiration task at 5
 * minutes and a reload task 15 seconds earlier. The reload builds a second AdController from the
 * current one and loads it, retrying at most once; success hands that controller to the Listener,
 * while a final failure, or reloading being disabled, turns RTB expiration into onAdExpired. A
 * lifecycle observer pauses both timers when the rendering activity pauses and recomputes what
 * remains on resume. Call startMonitor() after construction, and cancelMonitor() or destroy() to
 * stop.
 */
package com.renlarix.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.renlarix.sdk.rtb.MfxMediaType;

import java.util.Set;

/**
 * Components doing:
 *  - load new ads
 *  - report RTB Cache expiration of currently used ads
 *  - report about new ready ads
 *
 * Once startMonitor() is called, the current ad gets expired after a certain delay,
 * and a new ad is loaded shortly before that if expired ad reloading is enabled.
 */
public class RtbCacheMonitor {

    /**
     * Shared counter that gives each instance its own id in log lines.
     */
    private static int NEXT_ID = 1;

    /**
     * 5 * 60 * 1000 = 300000 ms, the age at which the current ad's RTB cache counts as expired.
     */
    private static final long RTB_CACHE_MAX_AGE_MILLISECONDS = 5l * 60l * 1000l;

    /**
     * The reload timer fires at 300000 - 15000 = 285000 ms, so the new ad can load before the old
     * one expires.
     */
    private static final long RELOAD_BEFORE_EXPIRATION_MILLISECONDS = 15l * 1000l;

    private final String logPrefix = "[RtbCacheMonitor] ";

    private int id = 0;
    private AdController adController;
    private AppLifecycleHelper.ActivityLifecycleObserver activityLifecycleObserver;
    private AdController.AdListener newAdControllerListener;
    private AdController newAdController;
    private LoadState loadState = LoadState.IDLE;
    private MonitorState monitorState = MonitorState.IDLE;
    private Listener listener;
    private Runnable addObserverTask;

    private Handler handler;
    /**
     * Incremented by each tryToLoadNextAd() call and read by onNewAdLoadFailed() to cap retries;
     * nothing here resets it.
     */
    private int currentLoadAttempt = 0;
    private Runnable loadNewAdTask;
    private Runnable currentAdExpirationTask;
    /**
     * Set in onAdLoaded() even while paused, so resumeMonitor() can check whether the
     * background-loaded ad is still under 5 minutes old.
     */
    private long loadedNewAdTimestamp;
    /**
     * Lets a later final load failure report onAdExpired(), because the cache already ran out
     * while loading was still in progress.
     */
    private boolean currentAdRtbExpired;
    /**
     * Zero means never started or cancelled, and resumeMonitor() refuses to restart timers in that
     * case.
     */
    private long startedMonitorTimestamp;

    public RtbCacheMonitor(AdController controller, @NonNull Listener listener) throws Throwable {
        adController = controller;
        this.listener = listener;

        id = NEXT_ID++;
        logDebug("-- CREATED");

        // Because the handler is bound to the main looper, every timer and the observer
        // registration run on the main thread.
        handler = new Handler(Looper.getMainLooper());
        activityLifecycleObserver = createActivityLifecycleObserver();
        // The observer is registered 200 ms later on the main looper, so lifecycle events before
        // then are not seen. A failure is only logged. cancelMonitor() drops a pending registration.
        addObserverTask = () -> {
            try {
                AppLifecycleHelper.addActivityLifecycleObserver(activityLifecycleObserver);
            } catch (Throwable t) {
                // Inside the lambda, this is the monitor itself, so the exception is logged under
                // RtbCacheMonitor's class.
                StabilityHelper.logException(this, t);
            }
        };
        handler.postDelayed(addObserverTask, 200);
    }

    private void cancelLoadNewAdTimer() throws Throwable {
        logDebug("cancelLoadNewAdTimer");
        handler.removeCallbacks(loadNewAdTask);
    }

    private void cancelRtbExpirationTimer() throws Throwable {
        logDebug("cancelRtbExpirationTimer");
        handler.removeCallbacks(currentAdExpirationTask);
    }

    private AppLifecycleHelper.ActivityLifecycleObserver createActivityLifecycleObserver() {
        return new AppLifecycleHelper.ActivityLifecycleObserver() {
            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                try {
                    if(adController == null) {
                        return;
                    }
                    // A rendering activity of null does not filter, so a resume of any activity
                    // resumes the monitor.
                    if(adController.getRenderingActivity() != activity
                            && adController.getRenderingActivity() != null) {
                        return;
                    }
                    resumeMonitor();
                } catch (Throwable t) {
                    // Here this is the anonymous observer, so telemetry records its runtime class,
                    // not RtbCacheMonitor.
                    StabilityHelper.logException(this, t);
                }
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                try {
                    if(adController == null) {
                        return;
                    }
                    // Pauses only for the rendering activity, unless no current activity is known,
                    // in which case any pause stops the timers.
                    if(AppLifecycleHelper.getCurrentActivity() != null
                            && adController.getRenderingActivity() != activity) {
                        return;
                    }
                    pauseMonitor();
                } catch (Throwable t) {
                    StabilityHelper.logException(this, t);
                }
            }
        };
    }

    private AdController.AdListener createNewAdControllerListener() {
        return new AdController.AdListener() {
            @Override
            public void onAdError(AdError error) throws Throwable {
                logDebug("onAdError");
                onNewAdLoadFailed(2);
            }

            @Override
            public void onAdNotFilled(int reason) throws Throwable {
                logDebug("onAdNotFilled [reason: " + reason + "]");
                onNewAdLoadFailed(reason);
            }

            @Override
            public void onAdLoaded() throws Throwable {
                logDebug("onAdLoaded");
                loadedNewAdTimestamp = System.currentTimeMillis();
                // While paused the loaded controller stays in newAdController, and resumeMonitor()
                // delivers it or reports expiration based on its age.
                if(monitorState == MonitorState.PAUSED) {
                    return;
                }
                // The replacement is ready, so the pending expiration of the current ad must not
                // fire.
                cancelRtbExpirationTimer();
                onNewAdLoaded();
            }

            @Override
            public void onAdRendered() throws Throwable {

            }

            @Override
            public void onFullscreenChanged(boolean inFullscreen) throws Throwable {

            }

            @Override
            public void onAdClicked() throws Throwable {

            }

            @Override
            public void onAdExpired() throws Throwable {

            }

            @Override
            public void onAdClosed() throws Throwable {

            }

            @Override
            public Set<MfxMediaType> getDefaultMfxMediaTypes() throws Throwable {
                // Delegates to the current controller, so the replacement asks for the same
                // default media types.
                return adController.getDefaultMfxMediaTypes();
            }

            @Override
            public void onAdControllerUpdated(AdController ac) throws Throwable {

            }
        };
    }

    private void expireCurrentAd() throws Throwable {
        logDebug("expireCurrentAd");
        listener.onAdExpired();
    }

    private void loadNewAd() throws Throwable {
        logDebug("loadNewAd");
        // Returns without touching loadState, so an expiration in this case relies on
        // onCurrentAdRtbCacheExpired() marking FAILED itself.
        if(!RenlaRixSettings.isExpiredAdReloading()) {
            logDebug("The auto RTB cache reloading is disabled. Can't load new ad. Call the RenlaRixSettings.setExpiredAdReloading(true) to enable the The auto RTB cache reloading. ");
            return;
        }
        loadState = LoadState.LOADING;
        // The controller is created once and reused by the retry in onNewAdLoadFailed().
        if(newAdController == null) {
            newAdControllerListener = createNewAdControllerListener();
            newAdController = adController.newInstance(newAdControllerListener);
        }
        tryToLoadNextAd();
    }

    private void logDebug(String debugMessage) {
        RenlaRix.logDebug(logPrefix + id + "::" + debugMessage);
    }

    private void onCurrentAdRtbCacheExpired() throws Throwable {
        logDebug("onCurrentAdRtbCacheExpired");
        currentAdRtbExpired = true;
        listener.onRtbCacheExpired();
        // With reloading disabled no replacement can arrive, so expiration is reported at once.
        if (!RenlaRixSettings.isExpiredAdReloading()) {
            logDebug("The auto RTB cache reloading is disabled. Dispatch ad expiration signal. Call the RenlaRixSettings.setExpiredAdReloading(true) to enable the The auto RTB cache reloading. ");
            loadState = LoadState.FAILED;
        }
        // While a load is still LOADING, expiration is held back until onNewAdLoadFailed() gives
        // up or a loaded ad arrives.
        if(loadState == LoadState.FAILED) {
            expireCurrentAd();
        }
    }

    private void onNewAdLoadFailed(int reason) throws Throwable {
        logDebug("onNewAdLoadFailed [reason: " + reason + "]");
        // Ignores callbacks once loading has ended, such as a late failure after success or after
        // giving up.
        if(loadState != LoadState.LOADING) {
            return;
        }
        listener.onNewAdLoadFailed();
        // Stop retrying on reason 1 or after the second attempt
        boolean stopReloading = reason == 1 || currentLoadAttempt == 2;
        // For example, with reason 0 the first failure (attempt 1) retries, and the second
        // (attempt 2) sets FAILED.
        if(stopReloading) {
            loadState = LoadState.FAILED;
            if (currentAdRtbExpired) {
                expireCurrentAd();
            }
        } else {
            tryToLoadNextAd();
        }
    }

    private void onNewAdLoaded() throws Throwable {
        logDebug("onNewAdLoaded");
        loadState = LoadState.LOADED;
        // Fields are cleared before the callback, so the listener now owns the controller and
        // destroy() will not destroy it.
        AdController ac = newAdController;
        newAdController = null;
        newAdControllerListener = null;
        listener.onNewAdFullyLoaded(ac);
    }

    private void pauseMonitor() throws Throwable {
        // Only a running monitor can pause, so repeated pause events or a paused IDLE monitor are
        // no-ops.
        if(monitorState != MonitorState.RUNNING) {
            return;
        }
        monitorState = MonitorState.PAUSED;
        logDebug("pauseMonitor");
        cancelLoadNewAdTimer();
        cancelRtbExpirationTimer();
    }

    private void resumeMonitor() throws Throwable {
        logDebug("resumeMonitor");
        if(monitorState != MonitorState.PAUSED) {
            return;
        }
        // Nothing is left to time once the load has finished, either way.
        if(loadState == LoadState.FAILED || loadState == LoadState.LOADED) {
            return;
        }
        if(startedMonitorTimestamp == 0) {
            logDebug("can't resume monitor. was not started earlier.");
            return;
        }
        AdController ac = newAdController;
        // The new ad finished loading while paused; its own age, not the monitor's timers, decides
        // the outcome.
        if(ac != null && ac.adState == AdController.AdState.LOADED) {
            logDebug("New Ad was loaded in the meantime in background. Don't resume timers and dispatch ad readiness.");
            if(System.currentTimeMillis() - loadedNewAdTimestamp < RTB_CACHE_MAX_AGE_MILLISECONDS) {
                logDebug("new Ad Controller still has valid RTB cache. Update AdController with it.");
                onNewAdLoaded();
            } else {
                logDebug("new Ad Controller doesn't have valid RTB cache. Report Ad Expiration.");
                loadState = LoadState.FAILED;
                expireCurrentAd();
            }
            return;
        }
        monitorState = MonitorState.RUNNING;
        // For example, elapsed 200000 gives an expiration delay of 100000 and a reload delay of
        // 85000; elapsed 290000 gives 10000 and -5000, so loading starts now.
        long elapsed = System.currentTimeMillis() - startedMonitorTimestamp;
        long adExpirationDelay = RTB_CACHE_MAX_AGE_MILLISECONDS - elapsed;
        long reloadTimerDelay = (RTB_CACHE_MAX_AGE_MILLISECONDS - RELOAD_BEFORE_EXPIRATION_MILLISECONDS) - elapsed;
        if(adExpirationDelay > 0) {
            monitorState = MonitorState.RUNNING;
            startRtbExpirationTimer(adExpirationDelay);
        } else {
            // The cache expired while paused, so the expiration handling runs synchronously here
            // rather than being posted.
            currentAdExpirationTask.run();
        }
        if(RenlaRixSettings.isExpiredAdReloading()) {
            if (reloadTimerDelay > 0) {
                monitorState = MonitorState.RUNNING;
                startLoadNewAdTimer(reloadTimerDelay);
            } else if (loadState != LoadState.LOADING) {
                loadNewAdTask.run();
            }
        }
    }

    private void startLoadNewAdTimer(long reloadTimerDelay) throws Throwable {
        if(!RenlaRixSettings.isExpiredAdReloading()) {
            return;
        }
        logDebug("startLoadNewAdTimer [delay: " + reloadTimerDelay + "]");
        handler.postDelayed(loadNewAdTask, reloadTimerDelay);
    }

    private void startRtbExpirationTimer(long adExpirationDelay) throws Throwable {
        logDebug("startRtbExpirationTimer [delay: " + adExpirationDelay + "]");
        handler.postDelayed(currentAdExpirationTask, adExpirationDelay);
    }

    private void tryToLoadNextAd() throws Throwable {
        currentLoadAttempt++;
        logDebug("tryToLoadNextAd [attempt: " + currentLoadAttempt + "]");
        listener.onNewRtbRequested();
        newAdController.loadAd();
    }

    public void cancelMonitor() throws Throwable {
        logDebug("cancelMonitor");
        // Drops the observer registration if its 200 ms delay has not yet run, then removes any
        // registered observer.
        handler.removeCallbacks(addObserverTask);
        AppLifecycleHelper.removeActivityLifecycleObserver(activityLifecycleObserver);
        // monitorState is left as it is, but a zero start time stops resumeMonitor() from
        // restarting the timers.
        startedMonitorTimestamp = 0;
        cancelLoadNewAdTimer();
        cancelRtbExpirationTimer();
    }

    public void destroy() throws Throwable {
        // Makes destroy() idempotent; after this, startMonitor() also refuses because the state is
        // no longer IDLE.
        if(monitorState == MonitorState.DESTROYED) {
            return;
        }
        cancelMonitor();
        logDebug("destroy");
        monitorState = MonitorState.DESTROYED;
        // Only a replacement still being loaded is destroyed; one already handed over was cleared
        // by onNewAdLoaded().
        if(newAdController != null) {
            newAdController.destroy();
            newAdControllerListener = null;
        }
    }

    public void startMonitor() throws Throwable {
        // Only the first call starts timing; later calls, including ones after pause or destroy,
        // do nothing.
        if(monitorState != MonitorState.IDLE) {
            return;
        }
        logDebug("startMonitor");
        // The tasks are created once and kept, so removeCallbacks() in the cancel methods always
        // targets the same Runnable objects.
        if(loadNewAdTask == null) {
            loadNewAdTask = () -> {
                try {
                    loadNewAd();
                } catch (Throwable t) {
                    StabilityHelper.logException(this, t);
                }
            };
        }
        if(currentAdExpirationTask == null) {
            currentAdExpirationTask = () -> {
                try {
                    onCurrentAdRtbCacheExpired();
                } catch (Throwable t) {
                    StabilityHelper.logException(this, t);
                }
            };
        }
        startedMonitorTimestamp = System.currentTimeMillis();
        Activity activeActivity = adController.getRenderingActivity();
        if(AppLifecycleHelper.isActivityInForeground(activeActivity)) {
            monitorState = MonitorState.RUNNING;
            startRtbExpirationTimer(RTB_CACHE_MAX_AGE_MILLISECONDS);
            startLoadNewAdTimer(RTB_CACHE_MAX_AGE_MILLISECONDS - RELOAD_BEFORE_EXPIRATION_MILLISECONDS);
        } else {
            logDebug("activity is not in foreground, pause monitor.");
            // Timers are not posted; the first resume of the rendering activity computes them from
            // the start time recorded above.
            monitorState = MonitorState.PAUSED;
        }
    }

    private enum LoadState {
        IDLE,
        LOADING,
        LOADED,
        FAILED,
    }

    private enum MonitorState {
        IDLE,
        RUNNING,
        PAUSED,
        DESTROYED
    }

    public interface Listener {
        void onNewRtbRequested() throws Throwable;
        void onNewAdLoadFailed() throws Throwable;
        void onNewAdFullyLoaded(AdController adController) throws Throwable;
        void onAdExpired() throws Throwable;
        void onRtbCacheExpired() throws Throwable;
    }
}
