/*
 * Declares an empty Activity subclass with no behavior of its own.
 */
package com.bratalia.activity;

import android.app.Activity;

public class BookShelfFatAreaActivity extends Activity {
}
