package com.bratalia.view.listener;

import com.bratalia.control.ThemeManager;

/**
 * Implemented by screens that draw themselves in the reader theme. BaseActivity asks it before the
 * content view is inflated whether the theme is to be set.
 */
public interface BaseViewListener {

    /**
     * True when the screen takes the given theme.
     */
    boolean canReload(ThemeManager.Theme newTheme);
}
