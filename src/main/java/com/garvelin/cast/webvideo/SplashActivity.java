/*
 * The launcher. On the first run it opens the intro; once the intro has ended through start(), it
 * is the app's first screen, hosting the session's mini controller and its pairing dialog (no
 * other event of the session needs an answer here).
 */
package com.garvelin.cast.webvideo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.air.caster.R;
import com.connectsdk.service.DeviceService;
import com.garvelin.android.utils.BaseActivityViewModel;
import com.garvelin.cast.util.connectsdkhelper.control.CastEventListener;
import com.garvelin.cast.util.connectsdkhelper.control.CastSessionManager;
import com.garvelin.cast.util.connectsdkhelper.control.DeviceType;
import com.garvelin.cast.util.connectsdkhelper.ui.MiniController;
import com.garvelin.cast.webvideo.intro.Intro;

import unnamed.AppUtils;
import unnamed.VideoAdModeDialog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

import unnamed.ActivityUtils;
import unnamed.ConnectableDevice;
import unnamed.LinkFetcher;
import unnamed.MediaControl;
import unnamed.MediaInfo;
import unnamed.MediaPlayer;
import unnamed.ServiceError;
import unnamed.StreamExtractor;
import unnamed.SuggestionFetcher;

public class SplashActivity extends AppCompatActivity implements CastEventListener {
    /**
     * Set only by start() and read in onCreate with a default of false, so a fresh install sees
     * the intro first.
     */
    private static final String INTRO_SHOWN_KEY = "intro_shown";
    /**
     * Stays null when onCreate sends the user to the intro, which is why onResume and onPause
     * check it.
     */
    private MiniController miniController;

    /** Marks the intro as seen, opens the first screen and closes the calling activity. */
    public static void start(Activity activity) {
        // apply() writes to disk later but updates the in-memory preferences at once, so the
        // SplashActivity started next already reads true.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(INTRO_SHOWN_KEY, true).apply();
        activity.startActivity(new Intent(activity, SplashActivity.class));
        activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(INTRO_SHOWN_KEY, false)) {
            startActivity(new Intent(this, Intro.class));
            // Finishing keeps the launcher off the back stack, and the early return skips the
            // layout, so no view is looked up.
            finish();
            return;
        }
        setContentView(R.layout.activity_splash);
        miniController = findViewById(R.id.mini_controller);
        // The view model is added as an observer of this activity's lifecycle, so it receives the
        // activity's lifecycle events.
        getLifecycle().addObserver(new ViewModelProvider(this).get(BaseActivityViewModel.class));
        findViewById(R.id.video_ad_mode_button).setOnClickListener(v -> new VideoAdModeDialog().show(this, AppUtils.prefs()));
        findViewById(R.id.open_downloads).setOnClickListener(v -> startActivity(new Intent(this, DownloadsActivity.class)));
        findViewById(R.id.open_files).setOnClickListener(v -> startActivity(new Intent(this, com.garvelin.cast.webvideo.local.ExplorerActivity.class)));
        findViewById(R.id.open_local_videos).setOnClickListener(v -> startActivity(new Intent(this, com.garvelin.cast.webvideo.local.LocalVideosActivity.class)));
        findViewById(R.id.cast_devices).setOnClickListener(v -> CastSessionManager.getInstance(null).openDevicePicker(this, false, null));
        findViewById(R.id.device_types).setOnClickListener(v -> chooseDeviceTypes());
        // The suggestions fetched for the entered query are listed one per row.
        findViewById(R.id.search_suggestions).setOnClickListener(v -> askAndList("Search suggestions", query -> new SuggestionFetcher().fetchSuggestions(query)));
        // Each link found for the entered id becomes one line: its itag, MIME type and URL,
        // separated by spaces.
        findViewById(R.id.youtube_links).setOnClickListener(v -> askAndList("YouTube links", id -> {
            List<String> lines = new ArrayList<>();
            for (StreamExtractor.StreamInfo link : LinkFetcher.fetchLinks(id, new HashMap<>(), null)) {
                lines.add(link.getItag() + " " + link.getMimeType() + " " + link.getUrl());
            }
            return lines;
        }));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The mini controller is handed to the session while the activity is in front, and taken
        // back in onPause before super.onPause runs.
        if (miniController != null) CastSessionManager.getInstance(null).onActivityResumed(this, null, this, miniController);
    }

    @Override
    protected void onPause() {
        if (miniController != null) CastSessionManager.getInstance(null).onActivityPaused(this, null, this, miniController);
        super.onPause();
    }

    /** Volume keys go to the session first. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A key the session handles is consumed here; any other key goes through normal dispatch.
        return CastSessionManager.getInstance(null).handleKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override public void onFailedToGoFullScreen(ConnectableDevice device) { }
    @Override public void onConnectionFailed(ConnectableDevice connectableDevice, ServiceError error) { }
    @Override public void onSubtitleLoadFailed(ConnectableDevice device) { }
    @Override public void onFailedToAutoPlay(ConnectableDevice device) { }
    @Override public void onVolumeChanged() { }
    @Override public void onPositionChanged(long newPosition) { }
    @Override public void onPairingRequired(ConnectableDevice connectableDevice, DeviceService service, DeviceService.PairingType pairingType) {
        // Shows the pairing dialog over this activity for the device and pairing type the session
        // reports.
        CastSessionManager.getInstance(null).showPairingDialog(this, connectableDevice, pairingType);
    }
    @Override public void onPlayFailure(MediaInfo mediaInfo, long position, long duration, int state, Object origin, MediaPlayer player, int error) { }
    @Override public void onDisconnected(ConnectableDevice device) { }
    @Override public void onPlayStateChanged(MediaControl.PlayState newState) { }
    @Override public void onDurationChanged(Long duration) { }
    @Override public void onMediaFailure(MediaInfo mediaInfo, long position, long duration, int state, Object origin, MediaPlayer player, int error) { }
    @Override public void onUserStoppedPlayback() { }
    @Override public void onMediaInfoChanged(MediaInfo mediaInfo) { }
    @Override public void onSeekCompleted() { }
    @Override public void onConnected(ConnectableDevice device, CastSessionManager.ConnectCallback connectCallback) { }
    @Override public void onPlaySuccess(MediaInfo info) { }

    /** The device types the session discovers (those not always on), each turned on or off as it is ticked. */
    private void chooseDeviceTypes() {
        // Types that are always on are left out, so the dialog lists only the types the user can
        // switch.
        List<DeviceType> types = new ArrayList<>();
        for (DeviceType type : DeviceType.getAll()) {
            if (!type.isAlwaysOn()) types.add(type);
        }
        // labels and enabled share their indexes with types, so the index a tick reports picks the
        // type. For example, with four types of which one is always on, three rows show, at
        // indexes 0 to 2.
        String[] labels = new String[types.size()];
        boolean[] enabled = new boolean[types.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = types.get(i).getLabel();
            enabled[i] = types.get(i).isEnabled();
        }
        // Each tick goes to the session at once; the dialog has no confirm button, so closing it
        // keeps whatever was ticked.
        new AlertDialog.Builder(this).setTitle(R.string.device_types).setMultiChoiceItems(labels, enabled,
                (dialog, which, isChecked) -> CastSessionManager.getInstance(null).setProtocolEnabled(types.get(which), isChecked)).show();
    }

    /** Asks for a text, then lists what the lookup finds for it (looked up off the main thread). */
    private void askAndList(String title, Function<String, List<String>> lookup) {
        EditText input = new EditText(this);
        new AlertDialog.Builder(this).setTitle(title).setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> ActivityUtils.runInBackground(() -> {
                    // The text is read when OK is pressed, inside the background task, and each
                    // returned string becomes one row of the result dialog.
                    List<String> items = lookup.apply(input.getText().toString());
                    runOnUiThread(() -> new AlertDialog.Builder(this).setTitle(title)
                            .setItems(items.toArray(new String[0]), null).show());
                })).show();
    }
}
