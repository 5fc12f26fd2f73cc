/*
 * The launcher. On the first run it opens the intro; once the intro has ended through start(), it
 * is the app's first screen.
 */
package com.garvelin.cast.webvideo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.air.caster.R;
import com.garvelin.android.utils.BaseActivityViewModel;
import com.garvelin.cast.webvideo.intro.Intro;

import unnamed.AppUtils;
import unnamed.VideoAdModeDialog;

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
    }
}
