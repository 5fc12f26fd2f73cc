/*
 * Follows the first launch of the app: the splash screen starts the intro and finishes, the
 * intro's skip or done button finishes it and starts the splash screen again, and that second
 * splash screen stays open. startFreshInstall and assertOpensSplash check the two halves of that
 * path, and each test joins them through one button. The static AppConfig.resultHandled flag
 * decides whether Intro keeps the result it was given, so the @After method resets it before
 * another test can see it.
 */
package com.garvelin.cast.webvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.air.caster.R;
import com.garvelin.cast.webvideo.intro.Intro;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void resetResultHandled() {
        AppConfig.resultHandled = false;
    }

    private Intro startFreshInstall() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intro.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The intent the splash screen started is passed on, so the intro runs with whatever
        // extras it carries.
        return Robolectric.buildActivity(Intro.class, next).setup().get();
    }

    private void assertOpensSplash(Intro intro) {
        assertTrue(intro.isFinishing());
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        // the intro has been seen: the launcher now stays
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, next).setup().get();
        assertTrue(!splash.isFinishing());
    }

    @Test
    public void freshInstallShowsIntroAndSkipOpensSplash() {
        Intro intro = startFreshInstall();
        ViewPager pager = intro.findViewById(R.id.intro_pager);
        // Six slides, so index 5 is the last one, the page doneOnTheLastSlideOpensSplash moves to
        // before pressing done.
        assertEquals(6, pager.getAdapter().getCount());
        TextView title = intro.findViewById(R.id.intro_slide_title);
        assertEquals("Welcome to Caster", title.getText().toString());
        intro.findViewById(R.id.intro_skip).performClick();
        assertOpensSplash(intro);
    }

    @Test
    public void doneOnTheLastSlideOpensSplash() {
        Intro intro = startFreshInstall();
        ViewPager pager = intro.findViewById(R.id.intro_pager);
        pager.setCurrentItem(5);
        assertEquals(android.view.View.VISIBLE, intro.findViewById(R.id.intro_done).getVisibility());
        intro.findViewById(R.id.intro_done).performClick();
        assertOpensSplash(intro);
    }

    @Test
    public void finishSetsResultZeroUnlessHandled() {
        Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
        intro.setResult(Activity.RESULT_OK);
        intro.finish();
        // While the flag is false the test expects finish to leave result code 0, even though
        // RESULT_OK was set just before.
        assertEquals(0, shadowOf(intro).getResultCode());

        AppConfig.resultHandled = true;
        Intro handled = Robolectric.buildActivity(Intro.class).setup().get();
        handled.setResult(Activity.RESULT_OK);
        handled.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(handled).getResultCode());
    }
}
