/*
 * Runs the first-launch slide show and then hands off to the splash screen. onCreate builds six
 * slides, one at a time, with the same factory and adds each to the base activity. Skip and Done
 * both end by starting SplashActivity. finish() fills in a result code only when
 * AppConfig.resultHandled is still false.
 */
package com.garvelin.cast.webvideo.intro;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.air.caster.R;
import com.garvelin.cast.webvideo.SplashActivity;

import unnamed.AppConfig;
import unnamed.BaseIntroActivity;

public class Intro extends BaseIntroActivity {
    /**
     * Each slide field is null until onCreate assigns it, and each is assigned once, in the order
     * the slides are added.
     */
    private Fragment firstSlide;
    private Fragment browseSlide;
    private Fragment startVideoSlide;
    private Fragment connectSlide;
    private Fragment subtitlesSlide;
    private Fragment supportSlide;

    /**
     * Passes this activity to SplashActivity.start. Skip and Done both use this one route, so the
     * two exits behave the same.
     */
    private void openSplashActivity() {
        SplashActivity.start(this);
    }

    /**
     * The base handling runs first, then the splash screen is started.
     */
    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        openSplashActivity();
    }

    /**
     * Adds nothing beyond the base behaviour.
     */
    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }

    @Override
    public void finish() {
        // Result code 0 is set only when AppConfig.resultHandled is false. A result that was
        // already handled is not overwritten before the base finish runs.
        if (!AppConfig.resultHandled) {
            setResultCode(RESULT_CANCELED);
        }
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // White is resolved once and passed as both the fifth and sixth argument of every slide.
        int white = ContextCompat.getColor(this, R.color.white);
        // The factory takes a title, a description, a drawable, a colour, two white values, a
        // second colour and a trailing string, in that order.

        // The first slide formats the welcome string with the app name, gives a description and
        // passes null as the trailing string.
        firstSlide = IntroSlideFragment.Companion.newInstance(getString(R.string.welcome_to_message_start_screen,
                        getString(R.string.app_name)),
                getString(R.string.intro_description_find_videos_on_the_web),
                R.drawable.slide01,
                ContextCompat.getColor(this, R.color.blue_800),
                white,
                white,
                ContextCompat.getColor(this, R.color.blue_900),
                null);
        addSlide(firstSlide);
        // The four middle slides reverse that pattern: the description is null and the text goes
        // in the trailing argument. Their colour pairs cycle blue_800/blue_900,
        // deep_purple_500/700, teal_300/700, then blue again.
        browseSlide = IntroSlideFragment.Companion.newInstance(getString(R.string.intro_title_browse),
                null,
                R.drawable.onboarding_1,
                ContextCompat.getColor(this, R.color.deep_purple_500),
                white,
                white,
                ContextCompat.getColor(this, R.color.deep_purple_700),
                getString(R.string.intro_description_go_to_site));
        addSlide(browseSlide);
        startVideoSlide = IntroSlideFragment.Companion.newInstance(getString(R.string.intro_title_start_video),
                null,
                R.drawable.onboarding_2,
                ContextCompat.getColor(this, R.color.teal_300),
                white,
                white,
                ContextCompat.getColor(this, R.color.teal_700),
                getString(R.string.intro_description_play_video));
        addSlide(startVideoSlide);
        connectSlide = IntroSlideFragment.Companion.newInstance(getString(R.string.intro_title_connect),
                null,
                R.drawable.onboarding_3,
                ContextCompat.getColor(this, R.color.blue_800),
                white,
                white,
                ContextCompat.getColor(this, R.color.blue_900),
                getString(R.string.intro_description_send_it));
        addSlide(connectSlide);
        subtitlesSlide = IntroSlideFragment.Companion.newInstance(getString(R.string.intro_title_subtitles),
                null,
                R.drawable.onboarding_4,
                ContextCompat.getColor(this, R.color.deep_purple_500),
                white,
                white,
                ContextCompat.getColor(this, R.color.deep_purple_700),
                getString(R.string.intro_description_playback));
        addSlide(subtitlesSlide);
        // The last slide goes back to the first slide's pattern, with a description and a null
        // trailing string.
        supportSlide = IntroSlideFragment.Companion.newInstance(getString(R.string.intro_title_support),
                getString(R.string.intro_description_support),
                R.drawable.slide03,
                ContextCompat.getColor(this, R.color.teal_300),
                white,
                white,
                ContextCompat.getColor(this, R.color.teal_700),
                null);
        addSlide(supportSlide);

        // The status bar is hidden before the skip and done button labels are set.
        showStatusBar(false);

        //Skip button
        setSkipText(getText(R.string.intro_skip));

        //Done button
        setDoneText(getText(R.string.intro_done));
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        openSplashActivity();
    }
}
