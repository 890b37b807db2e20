package com.bratalia.pageturn;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.PopupWindow;

/**
 * Fades the content of a popup window from one alpha to another.
 */
public class AlphaAnimator {
	private final PopupWindow popup;
	private final float from;
	private final float to;
	private long duration = 300;
	private ValueAnimator animator;

	public AlphaAnimator(PopupWindow popup, float from, float to) {
		this.popup = popup;
		this.from = from;
		this.to = to;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void start() {
		final View content = popup.getContentView();
		if (content == null) {
			return;
		}
		cancel();
		animator = ValueAnimator.ofFloat(from, to);
		animator.setDuration(duration);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				content.setAlpha((Float) animation.getAnimatedValue());
			}
		});
		animator.start();
	}

	/**
	 * Stops where it is.
	 */
	public void cancel() {
		if (animator != null) {
			animator.cancel();
		}
	}

	/**
	 * Stops and drops the running fade, so the next start() begins from the first value.
	 */
	public void reset() {
		cancel();
		animator = null;
	}
}
