/*
 * Turns the night-theme setting from ReadSettings into a Theme value and then into the matching
 * style resource, so callers get the current style id without reading settings themselves. Any
 * theme other than ThemeNight resolves to the day style.
 */
package com.bratalia.control;

import com.bratalia.R;
import com.bratalia.settings.ReadSettings;

public class ThemeManager {

    public static enum Theme {
        ThemeDay, ThemeNight
    }

    private static ThemeManager instance = null;

    public static ThemeManager getInstance() {
        if (instance == null) {
            instance = new ThemeManager();
        }
        return instance;
    }

    private ThemeManager() {

    }

    public Theme currentTheme() {
        return ReadSettings.getInstance().isNightTheme() ? Theme.ThemeNight : Theme.ThemeDay;
    }

    public int currentThemeResId() {
        return getThemeResId(currentTheme());
    }

    public int getThemeResId(Theme type) {
        switch (type) {
        case ThemeNight:
            return R.style.NightDefaultTheme;
        default:
            return R.style.DayDefaultTheme;
        }
    }
}
