/*
 * The launcher. On the first run it opens the intro; once the intro has ended through start(), it
 * is the app's first screen.
 */
package com.garvelin.cast.webvideo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.air.caster.R;
import com.garvelin.android.utils.BaseActivityViewModel;
import com.garvelin.cast.webvideo.intro.Intro;

import unnamed.AppUtils;
import unnamed.VideoAdModeDialog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

import unnamed.ActivityUtils;
import unnamed.LinkFetcher;
import unnamed.StreamExtractor;
import unnamed.SuggestionFetcher;

public class SplashActivity extends AppCompatActivity {
    private static final String INTRO_SHOWN_KEY = "intro_shown";

    /** Marks the intro as seen, opens the first screen and closes the calling activity. */
    public static void start(Activity activity) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(INTRO_SHOWN_KEY, true).apply();
        activity.startActivity(new Intent(activity, SplashActivity.class));
        activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(INTRO_SHOWN_KEY, false)) {
            startActivity(new Intent(this, Intro.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_splash);
        getLifecycle().addObserver(new ViewModelProvider(this).get(BaseActivityViewModel.class));
        findViewById(R.id.video_ad_mode_button).setOnClickListener(v -> new VideoAdModeDialog().show(this, AppUtils.prefs()));
        findViewById(R.id.open_downloads).setOnClickListener(v -> startActivity(new Intent(this, DownloadsActivity.class)));
        findViewById(R.id.open_files).setOnClickListener(v -> startActivity(new Intent(this, com.garvelin.cast.webvideo.local.ExplorerActivity.class)));
        findViewById(R.id.open_local_videos).setOnClickListener(v -> startActivity(new Intent(this, com.garvelin.cast.webvideo.local.LocalVideosActivity.class)));
        findViewById(R.id.cast_devices).setOnClickListener(v -> com.garvelin.cast.util.connectsdkhelper.control.CastSessionManager.getInstance(null).openDevicePicker(this, false, null));
        findViewById(R.id.search_suggestions).setOnClickListener(v -> askAndList("Search suggestions", query -> new SuggestionFetcher().fetchSuggestions(query)));
        findViewById(R.id.youtube_links).setOnClickListener(v -> askAndList("YouTube links", id -> {
            List<String> lines = new ArrayList<>();
            for (StreamExtractor.StreamInfo link : LinkFetcher.fetchLinks(id, new HashMap<>(), null)) {
                lines.add(link.getItag() + " " + link.getMimeType() + " " + link.getUrl());
            }
            return lines;
        }));
    }

    /** Asks for a text, then lists what the lookup finds for it (looked up off the main thread). */
    private void askAndList(String title, Function<String, List<String>> lookup) {
        EditText input = new EditText(this);
        new AlertDialog.Builder(this).setTitle(title).setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> ActivityUtils.runInBackground(() -> {
                    List<String> items = lookup.apply(input.getText().toString());
                    runOnUiThread(() -> new AlertDialog.Builder(this).setTitle(title)
                            .setItems(items.toArray(new String[0]), null).show());
                })).show();
    }
}
