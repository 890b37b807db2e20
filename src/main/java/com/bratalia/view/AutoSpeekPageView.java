/*
 * Shows a chapter page as a bitmap and reads it aloud paragraph by paragraph through the bound
 * TtsServer, turning pages as speech moves on. The constructor copies the chapter and page from
 * the ReadPage it replaces, releases that page, and binds the service. Once connected, speak()
 * asks SpeakRange for the next paragraph span, highlights it in the back buffer and sends that
 * text with a fresh job id. The service's finish and progress callbacks only act for the latest
 * id. They chain the next span or move to the page holding the spoken line. Dragging pauses
 * speech, shows a mark line, and restarts reading from the paragraph under the finger; a phone
 * call pauses reading.
 */
package com.bratalia.view;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.bratalia.R;
import com.bratalia.activity.readview.BaseReadViewActivity;
import com.bratalia.net.ChapterPaginator;
import com.bratalia.net.ChapterPaginator.Line;
import com.bratalia.net.ChapterPaginator.LineType;
import com.bratalia.net.ChapterPaginator.Page;
import com.bratalia.net.ChapterPaginator.ParsedChapter;
import com.bratalia.net.ScreenUtils;
import com.bratalia.net.TextLineRenderer;
import com.bratalia.settings.ReadSettings;
import com.bratalia.tts.TtsServer;
import com.utils.AppUtils;
import com.utils.DebugUtils;

import java.util.concurrent.atomic.AtomicInteger;

public class AutoSpeekPageView extends View implements ReadPage {

    private static final String TAG = AutoSpeekPageView.class.getSimpleName();
    /**
     * Null until goToChapter receives a non-null chapter; onDraw, goToPage, nextPage, prevPage and
     * touch handling do nothing while it is null.
     */
    protected ParsedChapter currentChapter = null;
    protected int totalChapters = 0;
    protected int curPageIdx = 0;
    protected Page currentPage = null;
    protected MenuRequestListener menuListener;
    protected PageController pageController;
    private TextLineRenderer batteryStatus = null;
    /**
     * Chapter content offset where the current spoken span starts; onSpeakProgress adds it to the
     * service's relative offset.
     */
    private int scrollOffset = 0;
    /**
     * Y of the drag mark line; 0 hides it because onDraw draws only strictly below topBoundary.
     */
    private int scrollY = 0;
    private int markHeight = 0;
    private boolean paused = false;
    /**
     * True while a job sent by speak() is in progress; it blocks a second speak() until
     * onSpeakFinished clears it.
     */
    private boolean speaking = false;
    private BitmapBuffers bitmapBuffer;
    private Drawable markDrawable = null;
    private ChapterPaginator pageProvider;
    private SpeakRange speakRange;
    private int pageWidth;
    private int pageHeight;
    private GestureHandler touchHandler;
    private int speechPitch;
    private int speechRate;

    /**
     * Every speak request takes the next id, so callbacks carrying an older id are ignored.
     */
    private final AtomicInteger jobIdCounter = new AtomicInteger(1);

    /**
     * Order matters: views and buffers must exist before goToPage draws, and the old page is
     * released only after its chapter and index have been read. goToPage also calls speak(), which
     * does nothing until the service is bound.
     */
    public AutoSpeekPageView(Context context, ReadPage readView) {
        super(context);
        initViews();
        goToChapter(readView.getCurChapter(), readView.getTotalChapterNum());
        goToPage(readView.getCurPageIdx(), PageTurnType.JUMP_PAGE);
        readView.release();

        Intent speakIntent = new Intent(getContext(), TtsServer.class);
        getContext().bindService(speakIntent, ttsConnection, Context.BIND_AUTO_CREATE);
    }

    private BaseReadViewActivity.OnPageChangedListener pageChangedListener;
    /**
     * Sets up the mark drawable from the theme, full-screen buffers, battery and call-state
     * listeners, the margins that bound the mark line, and the speech settings cached for later
     * comparison.
     */
    @SuppressWarnings("deprecation")
    private void initViews() {
        setFocusableInTouchMode(true);
        setDrawingCacheEnabled(false);

        TypedValue markValue = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.mark_line, markValue, true);
        markDrawable = getResources().getDrawable(markValue.resourceId);

        pageWidth = ScreenUtils.getScreenWidth();
        pageHeight = ScreenUtils.getScreenHeight();

        batteryStatus = new TextLineRenderer(getContext());
        pageProvider = ChapterPaginator.getInstance(getContext());

        bitmapBuffer = new BitmapBuffers();
        markHeight = AppUtils.dpToPx(3.0F);

        IntentFilter intentFilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
        // Registering for the sticky battery broadcast returns the last battery intent at once, so
        // the level is shown before the first change arrives; -1 is passed on when the extra is
        // absent.
        Intent batteryIntent = getContext().registerReceiver(batteryReceiver, intentFilter);
        if(batteryIntent != null) {
            int level = batteryIntent.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1);
            batteryStatus.setBatteryLevel(level);
        }


        TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Call-state changes drive pause and resume; release() must stop this listening with
        // LISTEN_NONE.
        tm.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        // Software layer only on API 11 to 17 inclusive.
        if(Build.VERSION.SDK_INT < 18 && Build.VERSION.SDK_INT >= 11) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        topBoundary = batteryStatus.getTopMargin();
        bottomBoundary = batteryStatus.getBottomMargin();
        touchHandler = new GestureHandler();

        // Cached so checkSpeedChanged can detect a later change in settings.
        speechRate = ReadSettings.getInstance().getSpeakSpeed();
        speechPitch = ReadSettings.getInstance().getSpeakRole();
    }

    /**
     * Draws the prepared back buffer; the mark line is 3 dp tall and appears only while scrollY is
     * strictly inside the margins, e.g. with a top margin of 40 a drag at y 30 shows no line.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(currentChapter != null) {
            canvas.drawBitmap(bitmapBuffer.getBackBuffer(), 0, 0, pageProvider.getPaint());
            if(scrollY > topBoundary && scrollY < (pageHeight - bottomBoundary)) {
                markDrawable.setBounds(0, scrollY, pageWidth, scrollY + markHeight);
                markDrawable.draw(canvas);
            }
        }
    }

    @Override
    public void goToChapter(ParsedChapter chapter, int totalNum) {
        if(chapter != null) {
            DebugUtils.Logger.debug(TAG, "go new chapter:" + chapter.index);

            currentChapter = chapter;
            totalChapters = totalNum;

            // Zeroing the range makes the next advanceRange start at the chapter's first line,
            // offset 0.
            if(speakRange != null) {
                speakRange.reset();
            }
        }
    }

    /**
     * The index is clamped to the chapter's pages, the page is redrawn into the back buffer,
     * listeners are told, and speak() is called; while a job is running speak() returns at once,
     * so a page turn from progress does not restart speech.
     */
    @Override
    public void goToPage(int index, PageTurnType type) {
        if(currentChapter != null) {
            curPageIdx = clampPage(index);

            drawPage(bitmapBuffer.getBackBuffer(), currentChapter.getPage(curPageIdx));
            if(pageChangedListener != null) {
                pageChangedListener.onPageChanged(currentChapter.index, curPageIdx);
            }

            speak();

            postInvalidate();
        }
    }

    @Override
    public boolean nextPage() {
        // With no chapter the method reports success without moving; otherwise it turns only when
        // the next index exists, e.g. on the last of 5 pages index 5 is invalid and false is
        // returned.
        boolean result = true;
        if(currentChapter != null) {
            int nextPage = curPageIdx + 1;
            result = isPageValid(nextPage);
            if (result) {
                goToPage(nextPage, PageTurnType.NEXT_PAGE);
            }
        }
        return result;
    }

    @Override
    public boolean prevPage() {
        boolean result = true;
        if(currentChapter != null) {
            int prePage = curPageIdx - 1;
            result = isPageValid(prePage);
            if (result) {
                goToPage(prePage, PageTurnType.PRE_PAGE);
            }
        }
        return result;
    }

    @Override
    public int getCurPageIdx() {
        return curPageIdx;
    }

    @Override
    public ParsedChapter getCurChapter() {
        return currentChapter;
    }

    @Override
    public int getTotalPageNum() {
        return currentChapter.getPageCount();
    }

    @Override
    public int getTotalChapterNum() {
        return totalChapters;
    }

    /**
     * Marks speech paused, frees both bitmaps, and detaches every listener and the service; the
     * view cannot draw again afterwards.
     */
    @Override
    public void release() {
        paused = true;
        bitmapBuffer.recycle2();
        getContext().unregisterReceiver(batteryReceiver);

        TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(phoneListener, PhoneStateListener.LISTEN_NONE);

        if(ttsServer != null) {
            ttsServer.release();
        }

        // An unbind failure is logged instead of thrown.
        if(ttsConnection != null) {
            try {
                getContext().unbindService(ttsConnection);
            } catch (Throwable throwable) {
                DebugUtils.Logger.error(TAG, throwable);
            }
        }
    }

    @Override
    public void setOnPageChangedListener(BaseReadViewActivity.OnPageChangedListener listener) {
        pageChangedListener = listener;
    }

    @Override
    public void updateScreenSize() {

    }

    @Override
    public void reloadChapter() {

    }

    @Override
    public void clearChapter() {

    }

    @Override
    public void setPageController(PageController listener) {
        pageController = listener;
    }

    @Override
    public void setMenuRequestListener(MenuRequestListener listener) {
        menuListener = listener;
    }

    @Override
    public void refresh() {
        postInvalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(currentChapter == null) {
            return false;
        }
        if(touchHandler != null) {
            touchHandler.onTouch(event);
        }
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        DebugUtils.Logger.debug(TAG, String.format("change size w:%d h:%d to oldw:%d oldh:%d", w, h, oldw, oldh));
    }

    private boolean isPageValid(int pageIndex) {
        return pageIndex >= 0 && pageIndex < currentChapter.getPageCount();
    }

    /**
     * Pins an index into 0..pageCount-1, e.g. 7 on a 5-page chapter becomes 4 and -1 becomes 0.
     */
    private int clampPage(int page) {
        if(page < 0) {
            page = 0;
        } else if(page >= currentChapter.getPageCount()) {
            page = currentChapter.getPageCount() - 1;
        }
        return page;
    }

    private void drawPage(Bitmap buffer, Page page) {
        drawPageAt(buffer, page, 0,0);
    }

    /**
     * Nonzero start or end draw just that line range; both zero draw the current speak range if
     * there is one, else the whole page.
     */
    private void drawPageAt(Bitmap buffer, Page page, int start, int end) {
        if(buffer != null) {
            Canvas canvas = new Canvas(buffer);
            // Overall reading percent: chapter share plus the share of pages read within it, e.g.
            // chapter index 2 of 10, page index 4 of 5 gives 20 + 5*100/5/10 = 30.
            float percent = (float) (currentChapter.index * 100) / totalChapters + (page.pageIndex + 1) * 100.0F / currentChapter.getPageCount() / totalChapters;
            batteryStatus.setPercent(percent);

            if(start != 0 || end != 0) {
                // 有重绘
                batteryStatus.drawVisibleRange(canvas, page, start, end);
            } else {
                if(speakRange != null) {
                    batteryStatus.drawVisibleRange(canvas, page, speakRange.startPara, speakRange.endPara);
                } else {
                    batteryStatus.drawPage(canvas, page);
                }
            }
        }
    }

    private int topBoundary, bottomBoundary;
    /**
     * Turns raw touches into taps, which request the auto-speak menu, and drags, which move the
     * mark line and on release restart reading from the touched position.
     */
    class GestureHandler {
        private int downX, downY;
        private int dragX, dragY;
        private int touchSlopSquared;
        private boolean isDragging;

        GestureHandler() {
            ViewConfiguration configuration = ViewConfiguration.get(getContext());
            // Squared once so taps can be checked against squared distance without a square root.
            touchSlopSquared = configuration.getScaledTouchSlop();
            touchSlopSquared *= touchSlopSquared;
        }

        private void onSingleTap(MotionEvent ev) {
            if(menuListener != null) {
                menuListener.onMenuAction(MenuRequestListener.MenuAction.AUTO_SPEEK);
            }
        }

        /**
         * Hides the mark, maps the release y to a line offset via the renderer, moves the speak
         * range there, then resumes and speaks.
         */
        private void onDragRelease(int x, int y) {
            scrollY = 0;

            if(speakRange != null) {
                int offset = batteryStatus.getOffsetAt(y);
                speakRange.setPosition(offset);
            }

            resumeSpeech();
            speak();
        }

        /**
         * The drag starts from the down point, not the current one, and stops speech so nothing is
         * read while the mark moves.
         */
        private void startDrag(int x, int y) {
            dragX = x;
            dragY = y;

            scrollY = y;
            stopSpeech();
        }

        /**
         * Redraws only when y changed; horizontal motion alone does nothing.
         */
        private void dragTo(int x, int y) {
            int offsetY = y - dragY;
            if(offsetY != 0) {
                dragX = x;
                dragY = y;
                scrollY = y;

                postInvalidate();
            }
        }


        public boolean onTouch(MotionEvent ev) {
            int action = ev.getActionMasked();
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            switch(action) {
                case MotionEvent.ACTION_DOWN:
                    downX = x;
                    downY = y;
                    break;

                case MotionEvent.ACTION_UP:
                    if(isDragging) {
                        onDragRelease(x, y);
                    } else if(!isDragging && (x - downX) * (x - downX) + (y - downY) * (y - downY) < touchSlopSquared) {
                        onSingleTap(ev);
                    }
                    isDragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    ViewConfiguration configuration = ViewConfiguration.get(getContext());
                    int moving = configuration.getScaledTouchSlop();
                    // Dragging begins when either axis moves more than the slop, using plain
                    // distance per axis rather than the squared test used for taps.
                    moving = (Math.abs(downX - x) > moving | Math.abs(downY - y) > moving) ? 1 : 0;

                    if(!isDragging && (moving != 0)) {
                        // 如果移动超过slop的距离则边预览边修改
                        startDrag(downX, downY);
                        isDragging = true;
                        // The move that starts a drag is consumed without moving the mark.
                        return true;
                    }
                    if(isDragging) {
                        dragTo(x, y);
                    }
                    break;

            }
            return true;
        }
    }

    /**
     * Holds two screen-sized RGB_565 bitmaps; index is never changed here, so getBackBuffer always
     * returns the second one.
     */
    class BitmapBuffers {
        Bitmap[] buffers = new Bitmap[2];
        private int index = 0;

        BitmapBuffers() {
            for(int i = 0; i < buffers.length; i++) {
                buffers[i] = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.RGB_565);
            }
        }

        void recycle2() {
            if(buffers != null) {
                for(int i = 0; i < 2; i++) {
                    buffers[i].recycle();
                    buffers[i] = null;
                }
            }
        }

        Bitmap getBackBuffer() {
            return buffers[(index + 1) % 2];
        }
    }

    /**
     * Keeps the battery level shown in the status line current.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null && Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                if(batteryStatus != null) {
                    int level = intent.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1);
                    batteryStatus.setBatteryLevel(level);
                }
            }
        }
    };

    private PhoneStateListener phoneListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                // Call ended: resume, applying changed settings, but only when speech is paused.
                case TelephonyManager.CALL_STATE_IDLE:
                    if(paused) {
                        onConfigChanged();
                    }
                    break;
                // Off-hook falls through to ringing, so both pause speech if it is running.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // 来电话暂停朗读
                case TelephonyManager.CALL_STATE_RINGING:
                    if(!paused) {
                        pauseSpeech();
                    }
                    break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    /**
     * Compares settings to the cached values, updates the caches, and returns true if either
     * changed.
     */
    private boolean checkSpeedChanged() {
        int customPattern = ReadSettings.getInstance().getSpeakRole();
        int customRate = ReadSettings.getInstance().getSpeakSpeed();
        boolean changed = false;

        if(customPattern != speechPitch) {
            changed = true;
            speechPitch = customPattern;
        }
        if(customRate != speechRate) {
            changed = true;
            speechRate = customRate;
        }
        return changed;
    }


    class SpeakRange {
        private int startPage;
        private int endPage;
        private int startPara;
        private int endPara;
        private int startOffset;
        private int endOffset;

        /**
         * Starts the range at the first line of the current page; requires currentChapter to be
         * set.
         */
        SpeakRange() {
            reset();

            startPage = curPageIdx;
            startPara = currentChapter.getPage(startPage).startLine;
            startOffset = currentChapter.lines[startPara].startOffset;
        }

        /**
         * Copies all six positions so onSpeakProgress can read a snapshot.
         */
        SpeakRange(SpeakRange pr) {
            startPage = pr.startPage;
            startPara = pr.startPara;
            startOffset = pr.startOffset;

            endPage = pr.endPage;
            endPara = pr.endPara;
            endOffset = pr.endOffset;
        }

        private void reset() {
            startPage = 0;
            startPara = 0;
            startOffset = 0;

            endPage = 0;
            endPara = 0;
            endOffset = 0;
        }

        /**
         * Clearing only the end makes the next advanceRange read again from the same start
         * paragraph.
         */
        protected void clearRange() {
            if(currentChapter != null && currentChapter.lines != null) {
                endPage = 0;
                endPara = 0;
                endOffset = 0;
            }
        }

        /**
         * Clamps the line index to the last line and takes the page and offset from that line; a
         * negative index is not clamped.
         */
        protected void setPosition(int para) {
            if(currentChapter != null && currentChapter.lines != null) {
                reset();;
                para = para >= currentChapter.lines.length ? currentChapter.lines.length - 1 : para;
                startPara = para;
                Line line = currentChapter.lines[para];
                startPage = line.page.pageIndex;
                startOffset = line.startOffset;
            }
        }

        /**
         * Moves to the next paragraph span and redraws its highlight. It returns false when the
         * start or end runs past the pages, lines or content, or the next start is beyond the last
         * line; speak() then turns the page. With no chapter lines it returns true.
         */
        protected boolean advanceRange() {
            boolean result = false;
            DebugUtils.Logger.debug(TAG, "next rect");
            if(currentChapter != null && currentChapter.lines != null) {
                int pageCount = currentChapter.getPageCount();
                Line[] lines = currentChapter.lines;
                int lineLength = lines.length;
                int contentLength = currentChapter.content.length();

                // Both start and end must lie inside the chapter before any step.
                if(startPage < pageCount && startPara < lineLength && startOffset < contentLength) {
                    if(endPage < pageCount && endPara < lineLength && endOffset < contentLength) {
                        if(endPage < 0 || endPara < 0 || endOffset < 0) {
                            reset();;
                        }
                        // After a span has been read, the new start is the line after the old end
                        // when that end was reached, else the same line.
                        if(endPara != 0 || endOffset != 0) {
                            // 重新设置
                            Line line = lines[endPara];

                            if(endOffset >= line.endOffset) {
                                // 开始重新设置start
                                startPara = endPara + 1;
                            } else {
                                startPara = endPara;
                            }
                            if(startPara >= lineLength) {
                                return result;
                            }

                            // Title underline lines are never spoken, so they are skipped.
                            while(startPara < lineLength && lines[startPara].type == LineType.TITLE_UNDER_LINE) {
                                // skip头部分割线
                                ++startPara;
                            }

                            // The offset comes from the previous end line, so speech continues
                            // exactly where the last span stopped.
                            startOffset = line.endOffset;
                            startPage = lines[startPara].page.pageIndex;
                        }

                        // Remembered as the base for progress offsets of this span.
                        scrollOffset = startOffset;;
                        endPara = startPara;
                        while(endPara < lineLength && lines[endPara].type != LineType.PARAGRAPH_END && lines[endPara].type != LineType.TITLE_UNDER_LINE) {
                            ++endPara;
                        }

                        endOffset = lines[endPara].endOffset;
                        endPage = lines[endPara].page.pageIndex;;
                        drawPageAt(bitmapBuffer.getBackBuffer(), currentChapter.getPage(startPage), startPara, endPara);
                        postInvalidate();
                        result = true;
                    }
                }
            } else {
                // No lines loaded: reported as success without changing the range.
                result = true;
            }
            return result;
        }

    }

    private TtsServer ttsServer;
    /**
     * When bound, wires callbacks to this view, applies the cached rate and voice, then resumes
     * and starts reading; a disconnect leaves ttsServer as it was.
     */
    private ServiceConnection ttsConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ttsServer = ((TtsServer.LocalBinder) service).getService();
            ttsServer.setProgressListener(new TtsServer.ProgressListener() {
                @Override
                public void onSpeakFinished(int lid) {
                    AutoSpeekPageView.this.onSpeakFinished(lid);
                }

                @Override
                public void onSpeakProgress2(int lid, int offset) {
                    AutoSpeekPageView.this.onSpeakProgress(lid, offset);
                }
            });
            ttsServer.setSpeed(speechRate);
            ttsServer.setVoice(speechPitch);

            resumeSpeech();

            speak();
        }
    };

    /**
     * Clears paused and resumes the service if bound; it does not by itself send new text.
     */
    public void resumeSpeech() {
        paused = false;
        if(ttsServer != null) {
            ttsServer.resume();
        }
    }

    public void pauseSpeech() {
        paused = true;
        if(ttsServer != null) {
            ttsServer.pause();
        }
    }

    /**
     * Marks paused and stops the service, so the finish callback will not chain another span.
     */
    public void stopSpeech() {
        paused = true;
        if(ttsServer != null) {
            ttsServer.stop();
        }
    }

    /**
     * Called when a call ends while paused; with no setting change it only resumes.
     */
    public void onConfigChanged() {
        boolean changed = checkSpeedChanged();
        // On a change, speech stops, new voice and speed are applied, the range end is cleared so
        // the same paragraph is read again, then reading restarts.
        if(changed) {
            stopSpeech();

            if(ttsServer != null) {
                ttsServer.setVoice(speechPitch);
                ttsServer.setSpeed(speechRate);
            }

            // reset
            speakRange.clearRange();

            resumeSpeech();

            speak();
        } else {
            resumeSpeech();
        }
    }


    /**
     * Synchronized with onSpeakFinished so the speaking flag and the range advance are not
     * interleaved across callbacks.
     */
    private synchronized void speak() {
        DebugUtils.Logger.debug(TAG, "speak");
        if(!speaking) {
            if(ttsServer != null) {
                // While the trial is active, auto-speak is left at once and nothing is read.
                if(ReadSettings.getInstance().isTrialActive()) {
                    menuListener.onMenuAction(MenuRequestListener.MenuAction.EXIT_AUTO_SPEEK);;
                    return;
                }
                // Created lazily, starting from the page shown at first speak.
                if(speakRange == null) {
                    speakRange = new SpeakRange();
                }
                if(!speakRange.advanceRange()) {
                    turnToNextPage();
                } else {
                    // Reads the content between the range offsets under a new job id; speaking
                    // stays false if the service rejects the text.
                    boolean speakStarted = ttsServer.speak(jobIdCounter.incrementAndGet(), currentChapter.content.subSequence(speakRange.startOffset, speakRange.endOffset).toString());
                    if(speakStarted) {
                        speaking = true;
                    }
                }
            }
        }
    }

    /**
     * Prefers the controller so the host can load the next chapter; otherwise only pages within
     * this chapter are tried.
     */
    private void turnToNextPage() {
        if(pageController != null) {
            pageController.nextPage2();
        } else {
            AutoSpeekPageView.this.nextPage();
        }
    }

    private synchronized void onSpeakFinished(int lid) {
        DebugUtils.Logger.debug(TAG, "onSpeak finish:" + speaking + " jobId:" + lid);
        // Ignores finishes from older jobs and, when paused, leaves speaking cleared without
        // chaining.
        if(speaking && lid == jobIdCounter.get()) {
            speaking = false;
            if(!paused) {
                speak();
            }
        }
    }

    /**
     * Follows speech across page breaks by finding the line holding the spoken offset and turning
     * to its page if that differs from the shown one.
     */
    private void onSpeakProgress(int lid, int offset) {
        if(currentChapter != null && currentChapter.lines != null
                && currentChapter.lines.length != 0 && speakRange != null) {
            if(speaking && lid == jobIdCounter.get()) {
                SpeakRange oldPreRange = new SpeakRange(speakRange);
                // The reported offset is halved before the span base is added, e.g. base 1200 and
                // reported 60 give 1230.
                offset = scrollOffset + (offset / 2);
                int lineLength = currentChapter.lines.length;
                Line[] lines = currentChapter.lines;
                int startPara = oldPreRange.startPara;
                int endPara = 0;

                while(startPara < lineLength && offset >= lines[startPara].endOffset) {
                    ++startPara;
                }
                endPara = startPara;
                // The found line is capped at the span's end line, so progress never moves past
                // the current span.
                if(oldPreRange.endPara >= oldPreRange.startPara && endPara > oldPreRange.endPara) {
                    endPara = oldPreRange.endPara;
                }
                Page otherPage = lines[endPara].page;
                if(otherPage.pageIndex > curPageIdx) {
                    goToPage(otherPage.pageIndex, PageTurnType.NEXT_PAGE);
                } else if(otherPage.pageIndex < curPageIdx) {
                    goToPage(otherPage.pageIndex, PageTurnType.PRE_PAGE);
                }
            }
        }
    }

    /**
     * Runs the speech service in the foreground with id -123 and an empty notification.
     */
    public void startForegroundService() {
        if(ttsServer != null) {
            ttsServer.startForeground(-123, new Notification());
        }
    }

    public void stopForegroundService() {
        if(ttsServer != null) {
            ttsServer.stopForeground(true);
        }
    }
}
