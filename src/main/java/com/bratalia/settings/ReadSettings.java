/*
 * Holds the reader's display, speech and behaviour settings in a lazily created singleton. The
 * constructor loads each value once from the private read_setting preferences into fields. Setters
 * update their field and write through one shared SharedPreferences.Editor with commit(), so
 * anything staged earlier is flushed at the same time. Several getters clamp stored values or
 * derive pixel sizes rather than returning them raw. The progress colour and bitmap are computed
 * lazily from the custom progress array and cleared when it changes.
 */
package com.bratalia.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;

import com.bratalia.R;
import com.bratalia.ReaderApplication;
import com.bratalia.control.LimitConfig;
import com.bratalia.control.UserManager;
import com.bratalia.modal.PersonalInfo;
import com.bratalia.net.PrefsUtils;
import com.bratalia.net.ScreenUtils;
import com.bratalia.net.StringUtils;
import com.utils.BitmapUtils;
import com.utils.TimeUtils;

import java.util.LinkedHashSet;
import java.util.Set;

public class ReadSettings {

  /**
   * Each mode bundles text, highlight, background and hint colours with the view id of its
   * selector button. Modes are saved by ordinal under read_mode, so reordering the constants
   * changes what stored values mean.
   */
  public static enum ReadMode {
    SOFT(
        Color.parseColor("#352005"),
        Color.parseColor("#80222222"),
        Color.parseColor("#e4cfb5"),
        Color.parseColor("#6f564c"),
            R.id.read_mode_soft),
    SAFE_EYE(
        Color.parseColor("#28492a"), Color.parseColor("#80222222"), Color.parseColor("#d5eed1"),
        Color.parseColor("#979797"),
            R.id.read_mode_safe_eye),
    LIGHT(
        Color.parseColor("#352005"), Color.parseColor("#80222222"), Color.parseColor("#f9f2dc"),
        Color.parseColor("#979797"),
            R.id.read_mode_light),
    CLEAN(
        Color.parseColor("#333c41"), Color.parseColor("#80222222"), Color.parseColor("#e6eff6"),
        Color.parseColor("#979797"),
            R.id.read_mode_clean),
    NIGHT(
        Color.parseColor("#4C4C4C"), Color.parseColor("#ff4C4C4C"), Color.parseColor("#0d0d0d"),
        Color.parseColor("#4C4C4C"),
            R.id.float_mode_icon),
    CUSTOM(
        Color.parseColor("#333333"), Color.parseColor("#80222222"), Color.parseColor("#fbfbfb"),
        Color.parseColor("#333333"),
            R.id.read_mode_theme);
    public final int textColor;
    public final int highlightColor;
    public final int backgroundColor;
    public final int hintColor;
    public final int buttonId;

    ReadMode(int textColor, int highlightColor, int backgroundColor, int hintColor, int buttonId) {
      this.textColor = textColor;
      this.highlightColor = highlightColor;
      this.backgroundColor = backgroundColor;
      this.hintColor = hintColor;
      this.buttonId = buttonId;
    }
  }

  /**
   * Saved by ordinal under key_animation_type, so the order of the constants is part of the stored
   * format.
   */
  public static enum AnimationType {
    Slide,
    Fangzhen,
    Shangxia,
    None,
    WebView
  }

  private static ReadSettings instance = null;

  /**
   * Shared by every setter. Each commit() writes everything staged so far, including the
   * brightness default put by the constructor.
   */
  private SharedPreferences.Editor editor;

  private float lineSpacingMultiplier = 0.f;
  private float lineSpacingAdd = 0.f;
  private float paddingX = 0.f;
  private float paddingY = 0.f;

  private int textColor;
  private int backgroundColor;
  private ReadMode readMode = ReadMode.SOFT;

  private boolean nightTheme = false;
  private int screenOffMinutes = 0;
  private boolean systemBrightness = false;

  private int fontSizeLevel;
  private int fontPaddingLevel;
  private int brightness;
  private boolean showReadGuide = true;
  private boolean showCacheGuide = true;
  private boolean useVolumeKey = true;
  private boolean lockRotation = true;
  private boolean portrait = true;
  private int refreshSpeed = 7;
  private boolean autoCacheInWifi = true;
  private Set<String> lastReadBookIds;
  private AnimationType animationType;
  private int speakSpeed = 50;
  private int speakRole = 0;
  private int validUntil = 0;
  private int validWindow = 0;
  /**
   * Kept in memory only: setPendingSync never writes it to preferences.
   */
  private boolean pendingSync = false;
  private boolean fullScreen = true;

  private int progressType;
  /**
   * Caches derived from customProgress; a progressType of 0 means it has not been computed yet.
   */
  private Bitmap progressBitmap;
  private int[] customProgress;

  /**
   * Synchronized so that concurrent first calls build a single instance.
   */
  public static synchronized ReadSettings getInstance() {
    if (instance == null) {
      instance = new ReadSettings();
    }
    return instance;
  }

  private ReadSettings() {
    SharedPreferences preferences =
        ReaderApplication.getAppContext().getSharedPreferences("read_setting", Context.MODE_PRIVATE);
    editor = preferences.edit();

    textColor = preferences.getInt("text_color", Color.rgb(51, 51, 51));
    backgroundColor = preferences.getInt("background_color", Color.rgb(217, 200, 171));
    // With no stored value, SAFE_EYE replaces the SOFT initializer. A stored ordinal outside
    // ReadMode.values() throws ArrayIndexOutOfBoundsException.
    readMode = ReadMode.values()[preferences.getInt("read_mode", ReadMode.SAFE_EYE.ordinal())];

    nightTheme = preferences.getBoolean("night_theme", false);
    systemBrightness = preferences.getBoolean("system_brightness", false);

    fontSizeLevel = preferences.getInt("font_size_level", 4);
    fontPaddingLevel = preferences.getInt("font_padding_level", 1);
    lineSpacingMultiplier = preferences.getFloat("spacing_multi", 1.2f);
    lineSpacingAdd = preferences.getFloat("spacing_add", 5.f);
    paddingX = preferences.getFloat("padding_x", 20.f);
    paddingY = preferences.getFloat("padding_y", 30.f);
    brightness = preferences.getInt("brightness", -1);
    // -1 marks a missing value. It becomes 90 and is put into the editor, but it stays uncommitted
    // until some setter calls commit().
    if (brightness == -1) {
      brightness = 90;
      editor.putInt("brightness", brightness);
    }
    showReadGuide = preferences.getBoolean("show_read_guide_view", true);
    showCacheGuide = preferences.getBoolean("show_cache_guide_view", true);
    useVolumeKey = preferences.getBoolean("use_volume_key", true);
    autoCacheInWifi = preferences.getBoolean("auto_cache_in_wifi", true);
    screenOffMinutes = preferences.getInt("screen_offtime_in_minute", 1);
    lastReadBookIds =
        PrefsUtils.getStringSet(preferences, "key_last_read_book_id_set", new LinkedHashSet<String>());
    // An empty set is seeded with three fixed ids in memory only. They reach preferences when
    // addLastReadBookId saves the set.
    if (lastReadBookIds.isEmpty()) {
      lastReadBookIds.add("11068063382886067460");
      lastReadBookIds.add("13332463024155080533");
      lastReadBookIds.add("11358786239094349744");
    }
    animationType = AnimationType.values()[preferences.getInt("key_animation_type", 0)];
    // Missing keys fall back to the field initializers: lockRotation and portrait start true, and
    // refreshSpeed starts at 7.
    lockRotation = preferences.getBoolean("key_is_lock_rotaion", lockRotation);
    portrait = preferences.getBoolean("key_is_portrait", portrait);
    refreshSpeed = preferences.getInt("key_refresh_speed", refreshSpeed);
    speakSpeed = preferences.getInt("key_speak_speed", speakSpeed);
    speakRole = preferences.getInt("key_speak_role", speakRole);
    fullScreen = preferences.getBoolean("key_full_screen", fullScreen);
    loadCustomProgress(preferences);
  }

  private void loadCustomProgress(SharedPreferences preferences) {
    String input = preferences.getString("key_custom_progress", "");
    // An empty string leaves customProgress null. Otherwise each comma-separated piece is parsed,
    // so "10,20,30" gives {10, 20, 30}. A non-numeric piece throws NumberFormatException out of
    // the constructor.
    if (!TextUtils.isEmpty(input)) {
      String[] strings = input.split(",");
      customProgress = new int[strings.length];
      for (int i = 0; i < strings.length; ++i) {
        customProgress[i] = Integer.parseInt(strings[i]);
      }
    }
  }

  public int getTextColor() {
    return textColor;
  }

  public int getFontPaddingLevel() {
    return fontPaddingLevel;
  }

  public void setFontPaddingLevel(int paddingLevel) {
    // Levels outside 0..4 are dropped without storing anything.
    if (paddingLevel > 4 || paddingLevel < 0) return;

    fontPaddingLevel = paddingLevel;
    editor.putInt("font_padding_level", fontPaddingLevel);
    editor.commit();
  }

  public void setFontSizeLevel(int fontSizeLevel) {
    // Accepts 0..11, the levels getFontPixelSize maps; any other value is dropped silently.
    if (fontSizeLevel > 11 || fontSizeLevel < 0) return;

    this.fontSizeLevel = fontSizeLevel;
    editor.putInt("font_size_level", this.fontSizeLevel);
    editor.commit();
  }

  public int getFontSizeLevel() {
    return fontSizeLevel;
  }

  public int getFontPixelSize() {
    int fontSize = 0;
    // Levels 0 to 8 step by 1 dp from 14 to 22, then levels 9 to 11 step by 2 dp up to 28. Any
    // other level falls to the 18 dp of level 4, so 12 gives 18 dp.
    switch (getFontSizeLevel()) {
      case 0:
        fontSize = ScreenUtils.dpToPx(14.f);
        break;
      case 1:
        fontSize = ScreenUtils.dpToPx(15.f);
        break;
      case 2:
        fontSize = ScreenUtils.dpToPx(16.f);
        break;
      case 3:
        fontSize = ScreenUtils.dpToPx(17.f);
        break;
      default:
      case 4:
        fontSize = ScreenUtils.dpToPx(18.f);
        break;
      case 5:
        fontSize = ScreenUtils.dpToPx(19.f);
        break;
      case 6:
        fontSize = ScreenUtils.dpToPx(20.f);
        break;
      case 7:
        fontSize = ScreenUtils.dpToPx(21.f);
        break;
      case 8:
        fontSize = ScreenUtils.dpToPx(22.f);
        break;
      case 9:
        fontSize = ScreenUtils.dpToPx(24.f);
        break;
      case 10:
        fontSize = ScreenUtils.dpToPx(26.f);
        break;
      case 11:
        fontSize = ScreenUtils.dpToPx(28.f);
        break;
    }
    return fontSize;
  }

  public int getFontPaddingPixels() {
    int padding = 0;
    // Keyed on the font size level: 2 gives 4 dp, 3 gives 5 dp, and every other level gives 3 dp.
    switch (getFontSizeLevel()) {
      case 0:
      case 1:
      default:
        padding = ScreenUtils.dpToPx(3.0f);
        break;
      case 2:
        padding = ScreenUtils.dpToPx(4.f);
        break;
      case 3:
        padding = ScreenUtils.dpToPx(5.f);
        break;
    }
    return padding;
  }

  public int getParagraphSpacing() {
    int psc;
    // Level 0 gives 8 dp, 2 gives 12 dp and 3 gives 16 dp; all others, 1 included, give 10 dp.
    switch (getFontSizeLevel()) {
      case 0:
        psc = ScreenUtils.dpToPx(8.f);
        break;
      case 2:
        psc = ScreenUtils.dpToPx(12.f);
        break;
      case 3:
        psc = ScreenUtils.dpToPx(16.f);
        break;
      default:
        psc = ScreenUtils.dpToPx(10.f);
        break;
    }
    return psc;
  }

  public ReadMode getReadMode() {
    return readMode;
  }

  public void setReadMode(ReadMode readMode) {
    this.readMode = readMode;
    editor.putInt("read_mode", this.readMode.ordinal());
    editor.commit();
  }

  public boolean isNightTheme() {
    return nightTheme;
  }

  public void setNightTheme(boolean nightTheme) {
    this.nightTheme = nightTheme;
    editor.putBoolean("night_theme", this.nightTheme);
    editor.commit();
  }

  public boolean isSystemBrightness() {
    return systemBrightness;
  }

  public void setSystemBrightness(boolean systemBrightness) {
    this.systemBrightness = systemBrightness;
    editor.putBoolean("system_brightness", this.systemBrightness);
    editor.commit();
  }

  /**
   * The hint shown each time the reader opens.
   */
  public int getStartupToastResId() {
    return R.string.reader_startup_tip;
  }

  public float getLineSpacingMultiplier() {
    // Computed from fontPaddingLevel: level 0 gives 1.0, level 2 gives 1.4, and level 4, the
    // highest setFontPaddingLevel allows, gives 1.8.
    return 1.0f + fontPaddingLevel * 0.2f;
  }

  public float getLineSpacingAdd() {
    return lineSpacingAdd;
  }

  public int getPaddingXPixels() {
    // paddingX and paddingY are held in dp and converted on each call.
    return ScreenUtils.dpToPx(paddingX);
  }

  public int getPaddingYPixels() {
    return ScreenUtils.dpToPx(paddingY);
  }

  public void setBrightness(int value) {
    brightness = value;
    editor.putInt("brightness", brightness);
    editor.commit();
  }

  public int getBrightness() {
    return brightness;
  }

  public void setScreenOffMinutes(int value) {
    screenOffMinutes = value;
    editor.putInt("screen_offtime_in_minute", screenOffMinutes);
    editor.commit();
  }

  public int getScreenOffMinutes() {
    return screenOffMinutes;
  }

  public boolean isShowReadGuide() {
    return showReadGuide;
  }

  public void setShowReadGuide(boolean showReadGuide) {
    this.showReadGuide = showReadGuide;
    editor.putBoolean("show_read_guide_view", this.showReadGuide);
    editor.commit();
  }

  public boolean isShowCacheGuide() {
    return showCacheGuide;
  }

  public void setShowCacheGuide(boolean showCacheGuide) {
    this.showCacheGuide = showCacheGuide;
    editor.putBoolean("show_cache_guide_view", this.showCacheGuide);
    editor.commit();
  }

  public boolean isUseVolumeKey() {
    return useVolumeKey;
  }

  public void setUseVolumeKey(boolean useVolumeKey) {
    this.useVolumeKey = useVolumeKey;
    editor.putBoolean("use_volume_key", this.useVolumeKey);
    editor.commit();
  }

  public Set<String> getLastReadBookIds() {
    return lastReadBookIds;
  }

  public void addLastReadBookId(String bookId) {
    // A new id evicts the first element the set's iterator yields and is then added, so the set
    // keeps its size. An id already present changes nothing and writes nothing. On an empty set,
    // iterator().next() throws NoSuchElementException.
    if (!lastReadBookIds.contains(bookId)) {
      String remove = lastReadBookIds.iterator().next();
      lastReadBookIds.remove(remove);
      lastReadBookIds.add(bookId);
      PrefsUtils.putStringSet(editor, "key_last_read_book_id_set", lastReadBookIds);
      editor.commit();
    }
  }

  public void setAnimationType(AnimationType animationType) {
    // Choosing the current type returns early without writing.
    if (animationType == this.animationType) return;

    editor.putInt("key_animation_type", animationType.ordinal());
    this.animationType = animationType;
    editor.commit();
  }

  public AnimationType getAnimationType() {
    return this.animationType;
  }

  public void setPortrait(boolean portrait) {
    editor.putBoolean("key_is_portrait", portrait);
    editor.commit();
    this.portrait = portrait;
  }

  public boolean isPortrait() {
    return portrait;
  }

  public void setLockRotation(boolean lockRotaion) {
    editor.putBoolean("key_is_lock_rotaion", lockRotaion);
    editor.commit();
    this.lockRotation = lockRotaion;
  }

  public boolean isLockRotation() {
    return lockRotation;
  }

  public int getRefreshSpeed() {
    // Stored raw but read clamped to 1..20, so 0 reads as 1 and 25 reads as 20.
    return refreshSpeed >= 1 ? (refreshSpeed > 20 ? 20 : refreshSpeed) : 1;
  }

  public void setRefreshSpeed(int refreshSpeed) {
    editor.putInt("key_refresh_speed", refreshSpeed);
    editor.commit();
    this.refreshSpeed = refreshSpeed;
  }

  public int getSpeakSpeed() {
    // Clamped to 0..200 on read.
    return speakSpeed < 0 ? 0 : (speakSpeed > 200 ? 200 : speakSpeed);
  }

  public void setSpeakSpeed(int speakSpeed) {
    editor.putInt("key_speak_speed", speakSpeed);
    editor.commit();
    this.speakSpeed = speakSpeed;
  }

  public int getSpeakRole() {
    // Always reads as 0 or 1: negatives give 0, and 2 or more give 1.
    return speakRole < 0 ? 0 : (speakRole >= 2 ? 1 : speakRole);
  }

  public void setSpeakRole(int role) {
    editor.putInt("key_speak_role", role);
    editor.commit();
    speakRole = role;
  }

  public boolean isTrialActive() {
    // True only when both values are positive and now plus the window passes validUntil. With
    // validWindow 60 and validUntil 1000, a timestamp of 941 gives true and 940 gives false.
    return validWindow > 0
        && validUntil > 0
        && ((TimeUtils.currentTimestamp() + validWindow) > validUntil);
  }

  public boolean isPendingSync() {
    return pendingSync;
  }

  public void setPendingSync(boolean pendingSync) {
    this.pendingSync = pendingSync;
  }

  public boolean isAutoTransAllowed() {
    PersonalInfo info = UserManager.getInstance().getPersonalInfo();
    // False without personal info or a login. Otherwise LimitConfig decides for TYPE_AUTO_CLEAN
    // from the user's level.
    return (info != null) && info.isLogin()
        ? LimitConfig.hasEnoughPoints(LimitConfig.TYPE_AUTO_CLEAN, info.getLevel())
        : false;
  }

  public boolean isFullScreen() {
    return fullScreen;
  }

  public void setFullScreen(boolean fullScreen) {
    this.fullScreen = fullScreen;
    editor.putBoolean("key_full_screen", fullScreen);
    editor.commit();
  }

  public int[] getCustomProgress() {
    return customProgress;
  }

  public void setCustomProgress(int[] progress) {
    customProgress = progress;
    editor.putString("key_custom_progress", StringUtils.join(customProgress, ","));
    editor.commit();
    // Resetting progressType to 0 and dropping the bitmap makes getProgressType and
    // getProgressBitmap rebuild from the new array on their next call.
    progressType = 0;
    progressBitmap = null;
  }

  public Bitmap getProgressBitmap() {
    // Built once from customProgress and reused until setCustomProgress clears it.
    if (progressBitmap == null) {
      progressBitmap = BitmapUtils.toBitmap(customProgress);
    }
    return progressBitmap;
  }

  public int getProgressType() {
    // With no custom progress, the CUSTOM mode's text colour is used; otherwise BitmapUtils
    // derives a colour. A derived colour of 0 looks uncomputed, so it is recomputed on every call.
    if (progressType == 0) {
      if (customProgress == null) {
        progressType = ReadMode.CUSTOM.textColor;
      } else {
        progressType = BitmapUtils.toColor(customProgress);
      }
    }
    return progressType;
  }
}
