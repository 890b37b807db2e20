/*
 * Keeps the sliding menu's items in step with reader settings and routes their clicks. The
 * constructor registers itself as the menu's open listener and as click listener of each listed
 * item. On every open the bookshelf, secret and night-mode items are redrawn from ReaderSettings
 * and ReadSettings, and the download-manager indicator follows verboseEnabled. Clicks go to the
 * listener set by setExtraClickListener, after which the bookshelf or night-mode item is
 * refreshed.
 */
package com.bratalia.view;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.bratalia.R;
import com.bratalia.settings.ReadSettings;
import com.bratalia.widget.IndicatorableTextView;
import com.bratalia.widget.slidingmenu.SlidingMenu;
import com.utils.config.ReaderSettings;

public class MenuItemsController implements OnClickListener, SlidingMenu.OnOpenListener {


    /**
     * Null-checked in the pass-through methods below, though the constructor uses it directly.
     */
    private SlidingMenu slidingMenu;
    private OnClickListener extraClickListener;

    private IndicatorableTextView indicatorItem;
    private IndicatorableTextView bookshelfItem;
    private TextView secretItem;
    private TextView nightModeItem;

    /**
     * Items wired to onClick; an id absent from the inflated layout is skipped by the null check
     * in the constructor.
     */
    private static final int[] ITEM_IDS = {R.id.menu_list_bookshelf, R.id.menu_download_manager,
            R.id.menu_import_localbook, R.id.menu_sync_bookshelf, R.id.menu_read_record, R.id.menu_share,
            R.id.layout_secret, R.id.layout_night_mode, R.id.menu_more};

    /**
     * Binds the items of the menu held by slidingMenu; a click on any of them goes to onClick.
     */
    public MenuItemsController(SlidingMenu slidingMenu) {
        this.slidingMenu = slidingMenu;
        slidingMenu.setOnOpenListener(this);
        indicatorItem = (IndicatorableTextView) slidingMenu.findViewById(R.id.menu_download_manager);
        bookshelfItem = (IndicatorableTextView) slidingMenu.findViewById(R.id.menu_list_bookshelf);
        secretItem = (TextView) slidingMenu.findViewById(R.id.layout_secret);
        nightModeItem = (TextView) slidingMenu.findViewById(R.id.layout_night_mode);
        for (int id : ITEM_IDS) {
            View item = slidingMenu.findViewById(id);
            if (item != null) {
                item.setOnClickListener(this);
            }
        }
    }

    public void setExtraClickListener(OnClickListener listener) {
        this.extraClickListener = listener;
    }

    public void setTouchModeAbove(int targetFullscreen) {
        if (slidingMenu != null) {
            slidingMenu.setTouchModeAbove(targetFullscreen);
        }
    }


    /**
     * Opens the menu (the bookshelf's menu button); enable animates the move.
     */
    public void setSlidingEnabled(boolean enable) {
        if (slidingMenu != null) {
            slidingMenu.showMenu(enable);
        }
    }


    /**
     * Returns the menu to the content view; b is passed to showContent unchanged.
     */
    public void setSecondaryEnabled(boolean b) {
        if (slidingMenu != null) {
            slidingMenu.showContent(b);
        }
    }

    @Override
    public void onOpen() {
        refreshBookshelfItem();

        refreshSecretItem();

        refreshNightModeItem();

        // The download-manager indicator is shown only while verboseEnabled is set.
        if (indicatorItem != null)
            indicatorItem.setIsShowIndicator(ReaderSettings.verboseEnabled);
    }


    @Override
    public void onClick(View v) {
        // With no extra listener a click does nothing, not even the label refresh below.
        if (extraClickListener != null) {
            extraClickListener.onClick(v);


            // Refreshed after the listener has run, so the label and icon are read from the
            // settings as they stand once the click has been handled.
            int itemId = v.getId();
            if (itemId == R.id.menu_list_bookshelf) {
                refreshBookshelfItem();
            } else if (itemId == R.id.layout_night_mode) {
                refreshNightModeItem();
            }
        }
    }


    /**
     * Reports false when no sliding menu is attached.
     */
    public boolean isSlidingOpen() {
        return slidingMenu != null ? slidingMenu.isMenuShowing() : false;
    }

    public void refreshSecretItem() {
        if (secretItem != null) {
            // prefetchEnabled selects the lock icon with the show text, otherwise the unlock icon
            // with the hide text; the relative variant places the icon at the start edge for
            // either layout direction.
            if (ReaderSettings.prefetchEnabled) {
                secretItem.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_lock_lock, 0, 0, 0);
                secretItem.setText(R.string.menu_secret_show);
            } else {
                secretItem.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_lock_unlock, 0, 0, 0);
                secretItem.setText(R.string.menu_secret_hide);
            }
        }
    }

    public void refreshBookshelfItem() {
        if (bookshelfItem != null) {
            // adEnabled selects the grid icon and grid text, otherwise the list icon and list
            // text.
            bookshelfItem.setCompoundDrawablesWithIntrinsicBounds(
                    ReaderSettings.adEnabled ? R.drawable.ic_grid_bookshelf : R.drawable.ic_list_bookshelf,
                    0, 0, 0);
            bookshelfItem.setText(ReaderSettings.adEnabled ?
                    R.string.menu_grid_bookshelf : R.string.menu_list_bookshelf);
        }
    }

    public void refreshNightModeItem() {
        if (nightModeItem != null) {
            // While the night theme is active the day-mode text and icon are shown, otherwise the
            // night-mode pair.
            if(ReadSettings.getInstance().isNightTheme()) {
                nightModeItem.setText(R.string.menu_daymode);
                nightModeItem.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_daymode_brown, 0, 0, 0);
            } else {
                nightModeItem.setText(R.string.menu_nightmode);
                nightModeItem.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nightmode_brown, 0, 0, 0);
            }
        }
    }
}
