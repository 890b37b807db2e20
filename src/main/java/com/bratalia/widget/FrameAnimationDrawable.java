/*
 * Builds a repeating animation by looking up drawables named prefix followed by 0 up to
 * frameCount-1, each shown for frameDuration; names that resolve to no resource are skipped.
 */
package com.bratalia.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;

/**
 * Looping frame animation over the drawables prefix0, prefix1, ... found by name.
 */
public class FrameAnimationDrawable extends AnimationDrawable {

	public FrameAnimationDrawable(Context context, String prefix, int frameCount, int frameDuration) {
		Resources res = context.getResources();
		for (int i = 0; i < frameCount; i++) {
			int id = res.getIdentifier(prefix + i, "drawable", context.getPackageName());
			if (id != 0) {
				addFrame(res.getDrawable(id), frameDuration);
			}
		}
		setOneShot(false);
	}
}
