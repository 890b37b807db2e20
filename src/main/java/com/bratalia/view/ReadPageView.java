/*
 * Renders one chapter as an auto-scrolling page. The page being read stays in one bitmap while the
 * following page, drawn into a second bitmap, is revealed from the top down to a moving edge held
 * in pageRect.bottom. A Handler message loop moves that edge a few pixels at a time, at a speed
 * taken from ReadSettings. When the edge reaches the bottom limit, the listener is told and the
 * view advances, swapping bitmaps and restarting the reveal. Dragging pauses the loop and moves
 * the edge by hand, a tap asks for the menu, and a sticky battery broadcast keeps the renderer's
 * battery level current.
 */
package com.bratalia.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.bratalia.R;
import com.bratalia.activity.readview.BaseReadViewActivity;
import com.bratalia.net.ChapterPaginator;
import com.bratalia.net.PageRenderer;
import com.bratalia.net.ScreenUtils;
import com.bratalia.settings.ReadSettings;
import com.utils.AppUtils;
import com.utils.DebugUtils;

public class ReadPageView extends View implements ReadPage {
	private static final String TAG = ReadPageView.class.getSimpleName();

	/**
	 * touch handler is the only one entry when you handle touch event.
	 * */
	class TouchHandler {
		private int	lastX;
		private int	lastY;
		private int	downX;
		private int	downY;
		/**
		 * Stored squared so the tap test on ACTION_UP can compare a squared distance without a
		 * square root.
		 */
		private int touchSlopSquared;
		private boolean isDragging;

		TouchHandler() {
			int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			touchSlopSquared = touchSlop * touchSlop;
		}

		private void onTapUp(MotionEvent event) {
			if(menuListener != null) {
				menuListener.onMenuAction(MenuRequestListener.MenuAction.AUTO_REFRESH);
			}
		}

		/**
		 * treat as onEventFinished
		 * 
		 * */
		private void onDragEnd(int x, int y) {
			startScroll();
		}

		/**
		 * treat as onEventStart
		 * 
		 * @param x current x
		 * @param y current y
		 * */
		private void onDragStart(int x, int y) {
			lastX = x;
			lastY = y;
			stopScroll();
		}

		/**
		 * drag operation, from lastX/lastY to current position.
		 * 
		 * @param x current x
		 * @param y current y
		 * */
		private void onDragMove(int x, int y) {
			int disY = y - lastY;
			if(disY == 0) {
				return;
			}

			// The edge follows the finger's vertical movement but stays between the renderer's top
			// margin and the view height less its bottom margin; reaching the lower limit by hand
			// does not turn the page, but the scroll loop resumed after the drag detects it on its
			// next step.
			int bottom = pageRect.bottom + disY;
			if(bottom < minBottom) {
				bottom = minBottom;
			}else if(bottom > viewHeight - bottomPadding) {
				bottom = viewHeight - bottomPadding;
			}
			pageRect.bottom = bottom;
			lastX = x;
			lastY = y;
			postInvalidate();
		}

		public boolean handleTouch(MotionEvent event) {
			int act = event.getActionMasked();
			int currentX = (int) event.getX();
			int currentY = (int) event.getY();
			switch(act) {
			case MotionEvent.ACTION_DOWN:
				downX = currentX;
				downY = currentY;
				break;
			case MotionEvent.ACTION_UP:
				if(isDragging) {
					onDragEnd(currentX, currentY);
				} else if(!isDragging){
					// judge if the action was 'tapped'
					int disX = currentX - downX;
					int disY = currentY - downY;
					// A release within the slop radius of the down point is a tap; with a slop of
					// 8 the limit is 64, so an offset of 5,5 (50) is a tap and 6,6 (72) is not.
					if((disX * disX + disY * disY) < touchSlopSquared){
						onTapUp(event);
					}
				}
				isDragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
				int deltaX = Math.abs(downX - currentX);
				int deltaY = Math.abs(downY - currentY);
				// Movement past the slop on either axis starts a drag; this per-axis test differs
				// from the radius used for taps, so with a slop of 8 a release at 6,6 is neither a
				// drag nor a tap.
				boolean mayBeDrag = (deltaX > touchSlop) | (deltaY > touchSlop);

				if(!isDragging && mayBeDrag) {
					// The drag starts from the down point, not the current one, so the first move
					// includes the distance already travelled past the slop; the auto scroll stays
					// halted for the whole drag.
					onDragStart(downX, downY);
					isDragging = true;
				} else if(isDragging) {
					onDragMove(currentX, currentY);
				}
				break;
			}
			return true;
		}
	}

	/* the scroll do the same thing as onDragMove */
	class PageScrollHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_SCROLL:
				if(curChapter == null) {
					return;
				}

				int level = ReadSettings.getInstance().getRefreshSpeed();
				int[] data = computeScrollSteps(level);

				int bottom = pageRect.bottom + data[1];
				// At the lower limit the edge is pinned and notifyPageChanged advances the page,
				// which normally resets the edge to minBottom and calls startScroll; if there is
				// no next page, paused stays set and the loop ends here.
				if(bottom >= viewHeight - bottomPadding) {
					bottom = viewHeight - bottomPadding;
					pageRect.bottom = bottom;
					// to next page
					notifyPageChanged();
				} else {
					pageRect.bottom = bottom;
				}
				postInvalidate();
				// This check runs after notifyPageChanged, whose stopScroll and startScroll decide
				// whether the loop continues; startScroll also queues an immediate message, which
				// the removal below discards so each step keeps the computed delay.
				if(!paused) {
					// drop any pending scroll message before queueing the next one
					removeMessages(MSG_SCROLL);
					sendEmptyMessageDelayed(MSG_SCROLL, data[0]);
				}
				break;
			}
		}

		/* 计算刷新的时间间隔和每次间隔移动的距离 */
		private int[] computeScrollSteps(int level) {
			// step is pixels per millisecond, rising 0.007 per level up to 10 and 0.028 per level
			// above; dis is the whole pixels just past 24 ms of travel and time is the delay for
			// that many pixels. Level 1 gives step 0.015, interval 66.67, dis 1 and time 66; level
			// 11 gives step 0.084, interval 11.9, dis 3 and time 35.
			float step = 0;
			if(level <= 10) {
				step = 0.015f + (level - 1) * 0.007f; 
			}else {
				step = 0.056f + (level - 10) * 0.028f;
			}
			float interval = 1f / step;
			int dis = (int) (24 / interval) + 1;
			int time = (int) (interval * dis);
			return new int[]{time, dis};
		}
	}
	
	/* two bitmap buffer [current and next], share to pageView */
	class PageBitmapBuffer {
		/**
		 * Slot holding the page being read; the other slot receives the page being revealed.
		 */
		private int currentIndex = 0;
		Bitmap[] buffers = new Bitmap[2];
		
		PageBitmapBuffer() {
			for(int i = 0; i < 2; ++i) {
				// Both buffers are created at full screen size here, so initView must set
				// viewWidth and viewHeight before constructing this.
				buffers[i] = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.RGB_565);
			}
		}
		
		void recycleBuffers() {
			if(buffers != null) {
				for(int i = 0; i < buffers.length; ++i) {
					buffers[i].recycle();
					buffers[i] = null;
				}
			}
		}
		
		Bitmap getCurrentBitmap() {
			return buffers[currentIndex];
		}
		
		Bitmap getNextBitmap() {
			return buffers[(currentIndex + 1) % 2];
		}
		
		void swap() {
			// Flips between 0 and 1, so the fully revealed page becomes current and the old
			// current slot is reused for the next page.
			currentIndex = ++currentIndex % 2;
		}
	}
	
	private static final int MSG_SCROLL = 10;

	private TouchHandler	touchHandler;
	private Handler scrollHandler;
	
	private int viewWidth;
	private int viewHeight;
	/**
	 * Spans from the top of the view to the reveal edge; the part of the next bitmap inside it is
	 * drawn over the current one, and scrolling and dragging keep its bottom between minBottom and
	 * viewHeight less bottomPadding.
	 */
	private Rect pageRect;
	private int minBottom;
	private int bottomPadding;
	private Drawable shadowDrawable;
	
	private PageBitmapBuffer bitmapBuffer;
	private ChapterPaginator pageStyle;

	protected ChapterPaginator.ParsedChapter curChapter = null;
	protected ChapterPaginator.ParsedChapter	pendingChapter = null;
	protected int	chapterCount = 0;
	protected int	curPageIdx = 0;
	protected ChapterPaginator.Page curPage = null;
	
	protected PageRenderer batteryView = null;
	private int shadowHeight = 0;
	/**
	 * While true the scroll loop does not requeue itself; set by stopScroll and release, cleared
	 * by startScroll.
	 */
	private boolean paused = false;
	
	private BaseReadViewActivity.OnPageChangedListener	pageChangedListener;
	protected PageController pageController;
	protected MenuRequestListener menuListener;
	
	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent == null) {
				return;
			}
			if(Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				if(batteryView != null) {
					// The level extra falls back to -1 when absent, and that value goes straight
					// to the renderer.
					int batteryLevel = intent.getIntExtra("level", -1);
					batteryView.setBatteryLevel(batteryLevel);
				}
			}
		}
		
	};
	
	public ReadPageView(Context context, ReadPage  from) {
		super(context);
		initView();
		// Takes over the chapter and page of another ReadPage and then releases it, so the caller
		// should not use that source afterwards.
		goToChapter(from.getCurChapter(), from.getTotalChapterNum());
		goToPage(from.getCurPageIdx(), PageTurnType.JUMP_PAGE);
		from.release();
	}

	private void initView() {
		setFocusableInTouchMode(true);
		setDrawingCacheEnabled(false);
		
		shadowDrawable = getResources().getDrawable(R.drawable.line_with_shadow);
		viewWidth = ScreenUtils.getScreenWidth();
		viewHeight = ScreenUtils.getScreenHeight();
		batteryView = new PageRenderer(getContext());
		pageStyle = ChapterPaginator.getInstance(getContext());
		bitmapBuffer = new PageBitmapBuffer();
		shadowHeight = AppUtils.dpToPx(3f);
		
		IntentFilter batteryIntent = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// The battery broadcast is sticky, so registering returns the latest one at once and seeds
		// the level before any change arrives; release unregisters this receiver.
		Intent intent = getContext().registerReceiver(batteryReceiver, batteryIntent);
		if(intent != null) {
			int batteryLevel = intent.getIntExtra("level", -1);
			batteryView.setBatteryLevel(batteryLevel);
		}
		if(Build.VERSION.SDK_INT < 18 && Build.VERSION.SDK_INT >= 11){
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		// The reveal starts with zero height, so only the current bitmap shows until a page is
		// loaded.
		pageRect = new Rect(0, 0, viewWidth, 0);
		minBottom = batteryView.getTopMargin();
		bottomPadding = batteryView.getBottomMargin();
		
		scrollHandler = new PageScrollHandler();
		touchHandler = new TouchHandler();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(curChapter != null) {
			// The current page is drawn whole, then only the pageRect part of the next page on
			// top, with a shadow strip just below the edge.
			canvas.drawBitmap(bitmapBuffer.getCurrentBitmap(), 0, 0, pageStyle.getPaint());
			canvas.drawBitmap(bitmapBuffer.getNextBitmap(), pageRect, pageRect, pageStyle.getPaint());
			if(pageRect.bottom > 0) {
				shadowDrawable.setBounds(0, pageRect.bottom, viewWidth, pageRect.bottom + shadowHeight);
				shadowDrawable.draw(canvas);
			}
		}
	}

	/* Begin ReadPage */

	@Override
	public void goToChapter(ChapterPaginator.ParsedChapter tar, int chapterNum) {
		if(tar == null) {
			return;
		}
		DebugUtils.Logger.log(TAG , "go new chapter:" + tar.index);
		curChapter = tar;
		chapterCount = chapterNum;
	}

	@Override
	public void reloadChapter() {
		return;
	}

	@Override
	public void goToPage(int number, PageTurnType type) {
		if(curChapter == null) {
			return;
		}
		curPageIdx = clampPage(number);
		// A jump draws the target fully revealed and calls notifyPageChanged at once, which
		// reports the target and then advances, swapping it into the current slot while the page
		// after it starts revealing from minBottom.
		if(type == PageTurnType.JUMP_PAGE) {
			pageRect.bottom = viewHeight;
			drawPage(bitmapBuffer.getNextBitmap(), curChapter.getPage(curPageIdx));
			notifyPageChanged();
		}else {
			pageRect.bottom = minBottom;
			// Swapping first makes the fully revealed page current, so the newly drawn page is
			// uncovered over it.
			bitmapBuffer.swap();
			drawPage(bitmapBuffer.getNextBitmap(), curChapter.getPage(curPageIdx));
		}
		startScroll();
		postInvalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(curChapter == null) {
			// Returning false without a chapter lets the touch fall through to other handlers.
			return false;
		}
		if(touchHandler != null) {
			touchHandler.handleTouch(event);
		}
		return true;
	}
	
	@Override
	public boolean nextPage() {
		if(curChapter != null) {
			int nextPageIdx = curPageIdx + 1;
			// At the chapter end no page is drawn and false is returned; notifyPageChanged has
			// already stopped the scroll, so reading halts on the last page.
			if(!isValidPage(nextPageIdx)) {
				return false;
			}
			goToPage(nextPageIdx, PageTurnType.NEXT_PAGE);
		}
		return true;
	}

	@Override
	public boolean prevPage() {
		return true;
	}
	
	@Override
	public void updateScreenSize() {
		return;
	}

	@Override
	public void clearChapter() {
		return;
	}

	@Override
	public int getCurPageIdx() {
		return curPageIdx;
	}

	@Override
	public ChapterPaginator.ParsedChapter getCurChapter() {
		return curChapter;
	}

	@Override
	public int getTotalPageNum() {
		return curChapter.getPageCount();
	}

	@Override
	public int getTotalChapterNum() {
		return chapterCount;
	}
	
	@Override
	public void release() {
		// Pausing and clearing the queue stops the loop before the bitmaps are recycled.
		paused = true;
		if(scrollHandler != null) {
			scrollHandler.removeMessages(MSG_SCROLL);
		}
		bitmapBuffer.recycleBuffers();
		getContext().unregisterReceiver(batteryReceiver);
	}

	@Override
	public void setOnPageChangedListener(BaseReadViewActivity.OnPageChangedListener listener) {
		pageChangedListener = listener;
	}
	
	@Override
	public void setMenuRequestListener(MenuRequestListener listener) {
		this.menuListener = listener;
	}
	
	@Override
	public void setPageController(PageController listener) {
		this.pageController = listener;
	}
	
	@Override
	public void refresh() {
		postInvalidate();
	}
	
	/* End ReadPage */

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		String info = String.format("change size w:%d h:%d to oldw:%d oldh:%d", w, h, oldw, oldh);
		DebugUtils.Logger.log(TAG , info);
	}

	private boolean isValidPage(int idx) {
		if(idx < 0 || idx >= curChapter.getPageCount()) {
			return false;
		}
		return true;
	}

	private int clampPage(int targetPageIdx) {
		if(targetPageIdx < 0) {
			targetPageIdx = 0;
		}else if(targetPageIdx >= curChapter.getPageCount()) {
			targetPageIdx = curChapter.getPageCount() - 1;
		}
		return targetPageIdx;
	}
	
	private void drawPage(Bitmap buffer, ChapterPaginator.Page page) {
		if(buffer == null) {
			return;
		}
		Canvas canvas = new Canvas(buffer);
		
		// overall reading progress in percent
		float p = (float)(curChapter.index * 100) / chapterCount + (float)(page.pageIndex + 1) * 100 / curChapter.getPageCount() / chapterCount;
		// For chapter index 2 of 10 and page index 3 of 5 the value is 20 + 400 / 5 / 10 = 28, and
		// the last page of the last chapter gives 100.
		batteryView.setPercent(p);
		batteryView.drawPage(canvas, page);
	}
	
	private void notifyPageChanged() {
		if(pageChangedListener != null) {
			// The listener hears the page just completed, before the index advances.
			pageChangedListener.onPageChanged(curChapter.index, curPageIdx);
		}
		// Stopping first leaves the loop halted unless the page advance below restarts it through
		// startScroll.
		stopScroll();
		if(pageController != null) {
			pageController.nextPage2();
		}else {
			nextPage();
		}
	}
	
	/**
	 * start auto scroll page
	 */
	public void startScroll() {
		paused = false;
		// Sends an immediate message; if the loop is already running, the handler's removal before
		// requeueing folds the extra message back into one.
		scrollHandler.sendEmptyMessage(MSG_SCROLL);
	}
	
	/**
	 * stop auto scroll page
	 */
	public void stopScroll() {
		paused = true;
		scrollHandler.removeMessages(MSG_SCROLL);
	}
}
