/*
 * Checks that the integer stored under the night-mode preference key becomes AppCompat's default
 * night mode when NightModeHelper.applyNightMode runs. store writes the value with commit, which
 * is synchronous, and applies it right after, so each assertion reads the mode that value
 * produced.
 */
package com.garvelin.cast.webvideo;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.SettingsKt;

@RunWith(RobolectricTestRunner.class)
public class NightModeTest {
    private void store(int value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(SettingsKt.NIGHT_MODE_KEY, value).commit();
        NightMode.NightModeHelper.applyNightMode();
    }

    @Test
    public void eachStoredValueAppliesItsMode() {
        store(1);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        store(2);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        store(0);
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void unknownValuesFallBackToSystem() {
        store(1);
        // Storing 1 first means the assertion below can only pass if 3 actively resets the mode to
        // follow the system, not if it leaves the mode alone.
        store(3);
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
        assertEquals(NightMode.SYSTEM, NightMode.NightModeHelper.fromValue(-1));
    }
}
