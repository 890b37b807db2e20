/*
 * Puts a child scrolling view, built by the subclass, between a header and a footer of zero height
 * in a vertical layout. On a move past the touch slop, onInterceptTouchEvent decides whether a
 * pull starts. It starts only if the mode allows that direction and the child can scroll no
 * further that way. onTouchEvent then sizes the header or footer from the finger travel. A release
 * at refreshHeight or beyond calls startRefresh, which holds the layout open and tells the
 * listeners. Any other release, and onRefreshComplete, collapses both. While refreshing, every
 * touch goes to the child.
 */
package com.bratalia.widget.pull;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratalia.R;
import com.utils.AppUtils;

/**
 * Wraps a scrolling view T. Pulling past its top (or its bottom) by more than the header height
 * and letting go starts a refresh: the header (or footer) stays open and the listener is told.
 * onRefreshComplete closes it again.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

		boolean allowsStart() {
			return this == PULL_FROM_START || this == BOTH;
		}

		boolean allowsEnd() {
			return this == PULL_FROM_END || this == BOTH;
		}
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnPullRefreshListener<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/**
	 * The pull header or footer: a line of text whose height follows the pull.
	 */
	public static class LoadingLayout extends TextView {
		private String headerText;

		LoadingLayout(Context context) {
			super(context);
			setGravity(Gravity.CENTER);
			setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			setTextColor(getResources().getColor(R.color.gray));
		}

		public void setHeaderText(String text) {
			headerText = text;
		}

		/**
		 * Shows the text given to setHeaderText in place of the refreshing label.
		 */
		public void showHeaderText() {
			if (headerText != null) {
				setText(headerText);
			}
		}

		/**
		 * Only works once the view has been added to this layout, because it edits the layout
		 * params given at addView.
		 */
		void setPullHeight(int height) {
			LayoutParams params = (LayoutParams) getLayoutParams();
			params.height = height;
			setLayoutParams(params);
		}
	}

	/**
	 * Finger travel is divided by this, so 120 px of pulling opens the header by 60 px.
	 */
	private static final float FRICTION = 2.0f;

	private final T refreshableView;
	private final LoadingLayout header;
	private final LoadingLayout footer;
	private final int touchSlop;
	/**
	 * 60 dp in pixels: both the pull needed to start a refresh and the height the layout is held
	 * at while refreshing.
	 */
	private final int refreshHeight;

	private Mode mode = Mode.PULL_FROM_START;
	private OnRefreshListener<T> refreshListener;
	private OnPullRefreshListener<T> pullRefreshListener;

	private float downY;
	/** 1 pulling the header, -1 pulling the footer, 0 not pulling. */
	private int pulling = 0;
	/**
	 * Current header or footer height in px during a pull, compared with refreshHeight on release.
	 */
	private int pullDistance = 0;
	private boolean refreshing = false;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		refreshHeight = AppUtils.dpToPx(60.0f);

		header = new LoadingLayout(context);
		// Starts at height 0, so the header is hidden until pulled.
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		refreshableView = createRefreshableView(context, attrs);
		// The wrapper keeps the id from the layout.
		refreshableView.setId(View.NO_ID);
		// Height 0 with weight 1 lets the child take whatever space the header and footer leave,
		// so it shrinks as they grow.
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		footer = new LoadingLayout(context);
		addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	public T getRefreshableView() {
		return refreshableView;
	}

	public LoadingLayout getLoadingLayoutProxy() {
		return header;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		refreshListener = listener;
	}

	public void setOnRefreshListener(OnPullRefreshListener<T> listener) {
		pullRefreshListener = listener;
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	/**
	 * Opens the header and starts a refresh as if the user had pulled.
	 */
	public void setRefreshing() {
		// Without this guard, a second call would tell the listeners again.
		if (!refreshing) {
			startRefresh(1);
		}
	}

	/**
	 * Also cancels a pull that was released short. It collapses header and footer alike, whichever
	 * one was open.
	 */
	public void onRefreshComplete() {
		refreshing = false;
		pulling = 0;
		pullDistance = 0;
		header.setPullHeight(0);
		footer.setPullHeight(0);
	}

	private boolean isReadyForPullStart() {
		// canScrollVertically(-1) is false when the child is at its top; the end check uses +1 for
		// its bottom.
		return !refreshableView.canScrollVertically(-1);
	}

	private boolean isReadyForPullEnd() {
		return !refreshableView.canScrollVertically(1);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Nothing is intercepted while refreshing or disabled, so the child keeps scrolling
		// normally.
		if (mode == Mode.DISABLED || refreshing) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downY = event.getY();
				// Each new gesture starts undecided.
				pulling = 0;
				break;
			case MotionEvent.ACTION_MOVE:
				float dy = event.getY() - downY;
				// dy is positive for a downward move. With touchSlop 8, a move 10 px down at the
				// top sets pulling to 1. The true returned below sends the rest of the gesture to
				// onTouchEvent.
				if (dy > touchSlop && mode.allowsStart() && isReadyForPullStart()) {
					pulling = 1;
				} else if (dy < -touchSlop && mode.allowsEnd() && isReadyForPullEnd()) {
					pulling = -1;
				}
				return pulling != 0;
			default:
				break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (pulling == 0 || refreshing) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				// Multiplying by pulling makes an upward footer pull positive. With pulling -1,
				// downY 500 and y 340, the result is -1 * -160 / 2 = 80. Moving back past the down
				// point clamps it to 0.
				pullDistance = (int) Math.max(0, pulling * (event.getY() - downY) / FRICTION);
				LoadingLayout layout = pulling > 0 ? header : footer;
				// The label switches to the release text once the height reaches refreshHeight.
				int label = pullDistance >= refreshHeight ? R.string.pull_release_label : R.string.pull_label;
				layout.setText(label);
				layout.setPullHeight(pullDistance);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// A CANCEL never starts a refresh, even past the threshold.
				if (pullDistance >= refreshHeight && event.getActionMasked() == MotionEvent.ACTION_UP) {
					startRefresh(pulling);
				} else {
					onRefreshComplete();
				}
				return true;
			default:
				return true;
		}
	}

	private void startRefresh(int direction) {
		refreshing = true;
		LoadingLayout layout = direction > 0 ? header : footer;
		layout.setText(R.string.label_loading);
		// The layout is held at exactly refreshHeight, however far it was pulled.
		layout.setPullHeight(refreshHeight);
		// Both listener kinds may be set; refreshListener is called first, then the directional
		// one.
		if (refreshListener != null) {
			refreshListener.onRefresh(this);
		}
		if (pullRefreshListener != null) {
			if (direction > 0) {
				pullRefreshListener.onPullDownToRefresh(this);
			} else {
				pullRefreshListener.onPullUpToRefresh(this);
			}
		}
	}
}
