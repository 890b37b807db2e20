/*
 * Draws one page of a ParsedChapter onto a Canvas. It paints the themed background, the battery,
 * the clock and the reading percent along the bottom, then a header with the page number, an
 * optional status label and the truncated chapter title, and then the body lines at the positions
 * the layout gave them. Padding, sizes and bitmaps are read once at construction, but drawPage
 * picks the theme from the settings again on every call. Drawing a title line records bitmapY, and
 * first pages draw a marker bitmap whose bounds getBitmapRect reports afterwards.
 */
package com.bratalia.net;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.utils.AppUtils;
import com.utils.config.ReaderSettings;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PageRenderer {

    /**
     * Set to the day or night image by setTheme.
     */
    protected Bitmap              				currentBitmap			= null;
    protected Bitmap              				dayBitmap				= null;
    protected Bitmap              				nightBitmap 			= null;
    /**
     * Vertical position of the marker bitmap. It is set from the first title line ever drawn and
     * kept afterwards, because it is only written while still zero.
     */
    protected float               				bitmapY					= 0.0f;
    protected float               				bitmapOffsetX			= 0.0f;
    protected float               				bitmapWidth				= 0.0f;
    protected float               				bitmapHeight			= 0.0f;
    protected Rect                				bitmapRect				= null;
    
    protected int 								topMargin				= 0;
    protected int 								bottomMargin			= 0;
    
    protected int 								leftPadding				= 0;
    protected int 								rightPadding			= 0;
    protected int                 				viewWidth 				= 0;
    protected int                 				viewHeight 				= 0;
    protected int                 				contentWidth			= 0;
    protected boolean             				showTransStatus 		= false;
    protected com.bratalia.settings.ReadSettings.ReadMode theme 		= null;
    protected ChapterPaginator     				layoutEngine 			= null;
 
    private static final String   				TAG 					= PageRenderer.class.getName();
    private SimpleDateFormat      				timeFormat 				= null;
    private float                 				percent 				= 0.0f;
    /**
     * Width in pixels of the fill area inside the battery frame, taken from the frame image.
     */
    private int                   				batteryInnerWidth 		= 0;
    private int                   				batteryLevel 			= 0;
    /**
     * Widths of two spaces and of "...", kept free next to the truncated title.
     */
    private int                  				spaceWidth 				= 0;
    private int                 				ellipsisWidth  			= 0 ;
    private float                 				batteryX 				= 0.0f;

    private Bitmap                   			batteryFrame 			= null;
    
	private Resources                       	resources 				= null;
    private com.bratalia.settings.ReadSettings      			settings 				= null;
    
    public Paint                  				paint 					= null;
    private Paint                 				batteryPaint 			= null;
    private Paint                 				textPaint				= null;
    protected Paint			 					debugPaint				= null;

    public PageRenderer(Context context) {
        resources = context.getResources();
        layoutEngine = ChapterPaginator.getInstance(context);
        settings = com.bratalia.settings.ReadSettings.getInstance();
        
        // The same padding the paginator subtracts, so lines drawn at leftPadding plus topMargin
        // land where the layout measured them.
        leftPadding = rightPadding = settings.getPaddingXPixels();
        topMargin = bottomMargin = settings.getPaddingYPixels();

        Point size = ScreenUtils.getContentSize(context);
        this.viewWidth = size.x;
        this.viewHeight = size.y;
        this.contentWidth = viewWidth - (leftPadding + rightPadding);
 
        batteryFrame = BitmapFactory.decodeResource(resources, com.bratalia.R.drawable.battery_frame);
        batteryX = leftPadding;

        // 以首行最后一个不透明像素确定电量填充宽度
        for (int i = 0; i < batteryFrame.getWidth(); ++i) {
            if (batteryFrame.getPixel(i, 0) != 0) {
                // Every opaque pixel overwrites the value, so the last one in row 0 wins.
                // Subtracting 2 matches the 2-pixel inset where drawBattery starts the fill; for
                // example, a last opaque pixel at x 30 gives 28.
                batteryInnerWidth = i - 2;
            }
        }
        
        dayBitmap = BitmapFactory.decodeResource(resources,com.bratalia.R.drawable.content_source_change);
        nightBitmap = BitmapFactory.decodeResource(resources,com.bratalia.R.drawable.content_source_change_white);
		
        currentBitmap = dayBitmap;
        bitmapOffsetX = rightPadding;
        bitmapWidth = currentBitmap.getWidth();
        bitmapHeight = currentBitmap.getHeight();
        theme = settings.getReadMode();

        paint = new Paint();

        batteryPaint = new Paint();
        batteryPaint.setStyle(Paint.Style.FILL);
        batteryPaint.setAntiAlias(true);
        batteryPaint.setDither(true);
        batteryPaint.setColor(this.theme.hintColor);

        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setColor(this.theme.hintColor);
        textPaint.setTextSize(ScreenUtils.dpToPx(12.0f));

        spaceWidth = (int)textPaint.measureText("  ");
        ellipsisWidth = (int)textPaint.measureText("...");
        
        // Read once, so the status label shows only if sync was pending when the renderer was
        // created.
        this.showTransStatus = settings.isPendingSync();

		debugPaint = new Paint();
		debugPaint.setStrokeWidth(2);
		debugPaint.setColor(Color.GREEN);
        
        timeFormat = new SimpleDateFormat("");
    }

	/**
	 * 设置当前阅读进度百分比
	 */
    public void setPercent(float percent) {
        this.percent = percent;
    }
	
	/**
     * 设置电池电量百分比
     */
    public void setBatteryLevel(int level) {
        this.batteryLevel = level;
    }
	
	/**
	 * 设置内容展现部分尺寸
	 */
    public void setViewSize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
        this.contentWidth = this.viewWidth - leftPadding - rightPadding;
    }
   
	/**
	 * 切换阅读主题
	 */
    protected void setTheme(com.bratalia.settings.ReadSettings.ReadMode mode) {
        theme = mode;
        batteryPaint.setColor(theme.hintColor);
        textPaint.setColor(theme.hintColor);
        // Night mode uses the white image; every other mode uses the day image.
        currentBitmap = (theme == com.bratalia.settings.ReadSettings.ReadMode.NIGHT) ? nightBitmap : dayBitmap;

        // Custom mode replaces the hint colour with the colour set in the settings.
        if (this.theme == com.bratalia.settings.ReadSettings.ReadMode.CUSTOM) {
            batteryPaint.setColor(com.bratalia.settings.ReadSettings.getInstance().getProgressType());
            textPaint.setColor(com.bratalia.settings.ReadSettings.getInstance().getProgressType());
        }
    }

    protected void drawBackground(Canvas cas) {
        // Soft mode stretches the background drawable over the whole view and falls back to a
        // plain colour if the drawable is missing.
        if (this.theme == com.bratalia.settings.ReadSettings.ReadMode.SOFT && this.resources != null ) {
            Drawable drawable = this.resources.getDrawable(com.bratalia.R.drawable.default_content_bg);
            if ( drawable != null ) {
                drawable.setBounds(0, 0, viewWidth, viewHeight);
                drawable.draw(cas);
            } else {
                cas.drawColor(this.theme.backgroundColor);
            }
        } else if (this.theme == com.bratalia.settings.ReadSettings.ReadMode.CUSTOM) {
            Bitmap bm = com.bratalia.settings.ReadSettings.getInstance().getProgressBitmap();
            Drawable drawable = new BitmapDrawable(bm);
            drawable.setBounds(0, 0, viewWidth, viewHeight);
            drawable.draw(cas);
        } else {
            cas.drawColor(this.theme.backgroundColor);
        }

    }

	protected void drawBattery(Canvas cas) {
        if (batteryFrame != null && !batteryFrame.isRecycled()) {
            // Sits 10 px above the bottom edge, raised by the text descent so the frame lines up
            // with the clock and percent text.
            int batteryY = viewHeight - 10 - batteryFrame.getHeight() - (int)textPaint.descent();
            // Example: an inner width of 28 at level 50 gives 14, so the fill runs from batteryX+2
            // to batteryX+14. Level 100 uses the full width directly.
            int innerWidth = (batteryLevel == 100) ?
                batteryInnerWidth :
                (int)(batteryInnerWidth * (batteryLevel / 100.0));

            //draw battery level.
            cas.drawRect(batteryX + 2.0f,
                         batteryY + 2,
                         batteryX + innerWidth,
                         batteryY + batteryFrame.getHeight() - 2,
                         batteryPaint);

            //draw Frame.
            cas.drawBitmap(batteryFrame, batteryX, batteryY, batteryPaint);
        }
	}

	protected void drawTime(Canvas cas) {
		String curTime = timeFormat.format(new Date());
		// The clock starts 20dp right of the left padding, past the battery frame.
		float batteryRightEdge = leftPadding + ScreenUtils.dpToPx(20.0f);
        cas.drawText(curTime, batteryRightEdge, viewHeight - 10 - textPaint.descent(), textPaint);
	}

	protected void drawPercent(Canvas cas) {
        String percentText = String.format("", percent);
        float width = textPaint.measureText(percentText);
        // Right-aligned against the right padding.
        float x = viewWidth - width - rightPadding;
        cas.drawText(percentText, x, viewHeight - 10 - textPaint.descent(), textPaint);
	}

	/**
	 * The header baseline sits 10 px plus one full font height from the top. When the text is too
	 * wide, breakText counts the characters that fit maxWidth and "..." is appended after them,
	 * which is why drawPageHeader also subtracts ellipsisWidth.
	 */
	protected void drawTruncatedText(Canvas cas, String text, float maxWidth) {
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float textSize = fm.descent - fm.ascent;
        if (textPaint.measureText(text) > maxWidth) {
            int byteCount = textPaint.breakText(text, true, maxWidth, null);
            String truncated = text.substring(0, byteCount) + "...";
            cas.drawText(truncated, leftPadding, 10 + textSize, textPaint);
        } else {
             cas.drawText(text, leftPadding, 10 + textSize, textPaint);
        }
	}

	/**
     * @return the width of the page number text
     */
	protected float drawPageNumber(Canvas cas, int page, int totalpage) {
        // The width is returned so that later header items can be placed to the left of the page
        // number.
        String pageNumText = String.format("", page, totalpage);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float textSize = fm.descent - fm.ascent;
        float width = textPaint.measureText(pageNumText);
        float x = viewWidth - width - rightPadding;
        cas.drawText(pageNumText, x, 10 + textSize, textPaint);

        return width;
	}

	/**
	 * Draws the status string inside a 1dp border, placed leftPadding to the left of the item
	 * already ending at rightEdge. Example: with viewWidth 1080, rightEdge 100 and padding 40, the
	 * label ends at 900 while the page number starts at 940. The returned edge grows by the label
	 * width plus leftPadding.
	 */
	protected float drawWapStatus(Canvas cas, float rightEdge) {
        String wapString = resources.getString(com.bratalia.R.string.wap_trans_status);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float textSize = fm.descent - fm.ascent;
        float width = textPaint.measureText(wapString);
        float rightPadding = this.viewWidth - rightEdge - this.rightPadding;
        float start = rightPadding - width - leftPadding;
        float end = start + width;
        float top = 10 + textSize + fm.ascent;
        float bottom = 10 + textSize + fm.descent;
        float stroke = AppUtils.dpToPx(1.0f);
        cas.drawText(wapString, start, 10 + textSize, textPaint);

        // Four thin rectangles form the left, top, right and bottom border.
        cas.drawRect(start - stroke, top, start, bottom, textPaint);
        cas.drawRect(start, top - stroke, end, top, textPaint);
        cas.drawRect(end, top, end + stroke, bottom, textPaint);
        cas.drawRect(start, bottom, end, bottom + stroke, textPaint);

        return rightEdge + width + leftPadding;	 
	}
	
	public void drawPage(Canvas canvas, ChapterPaginator.Page page ){
		// The night setting takes precedence over the stored reading mode.
		if(com.bratalia.settings.ReadSettings.getInstance().isNightTheme())
		{
			this.setTheme(com.bratalia.settings.ReadSettings.ReadMode.NIGHT);
		}
		else
		{
			this.setTheme(com.bratalia.settings.ReadSettings.getInstance().getReadMode());
		}
		// 文本画笔
        Paint paint = layoutEngine.getTextPaint();

        paint.setColor((theme == com.bratalia.settings.ReadSettings.ReadMode.CUSTOM ) ? 
            com.bratalia.settings.ReadSettings.getInstance().getProgressType() : theme.textColor);
        // 绘制背景
        drawBackground(canvas);
        // 绘制电池
        drawBattery(canvas);
        // 绘制时间
        drawTime(canvas);
        // 绘制百分比
        drawPercent(canvas);
		
		// With a null page, only the background and the bottom status row are drawn.
		if(page!=null){
			// 绘制头部 
			drawPageHeader(canvas, page);
			// 绘制正文
			drawLines(canvas, paint, page);
			
			if(page.pageIndex == 0)  {
				this.drawDebugBitmap(canvas);
			} else {
				// Other pages reset the marker bounds to empty, so getBitmapRect no longer reports
				// the first page's area.
				bitmapRect = new Rect(0, 0, 0, 0);
			}
    	}
	}
	
    private void drawPageHeader(Canvas cas, ChapterPaginator.Page page) {
        float rightEdge = drawPageNumber(cas, page.pageIndex + 1, page.chapter.getPageCount());
        // 按设置绘制状态标记
        if (showTransStatus) {
            rightEdge = drawWapStatus(cas, rightEdge);
        }
        // Budget for the title: the content width minus what the header has already used on the
        // right, a space and an ellipsis.
        float maxWidth = contentWidth - rightEdge - spaceWidth - ellipsisWidth;

        drawTruncatedText(cas, page.chapter.title.toString(), maxWidth);
    }
	
	protected void drawLines(Canvas canvas, Paint paint, ChapterPaginator.Page page) {	 
		ChapterPaginator.Line[] lines = page.chapter.lines;
		int s = page.startLine;
		int e = page.endLine;
		CharSequence content = page.chapter.content;
		// endLine is exclusive, so exactly the lines layoutLines gave this page are drawn.
		for (int i=s; i < e; i++) {
			drawLine(canvas, paint, lines[i], content);
		}
	}
	
	protected void drawLine(Canvas canvas, Paint paint, ChapterPaginator.Line line, CharSequence content) {
        int s = line.startOffset;
        int e = line.endOffset;

        // line.top is the baseline within the content area, so each case adds topMargin to get the
        // y in view coordinates.
        switch(line.type){
        	// 绘制章节标题下的粗线
			case TITLE_UNDER_LINE:  {
				// The stroke width is restored afterwards, because this paint is shared with every
				// other line.
				float strokeWidth =  paint.getStrokeWidth();
                paint.setStrokeWidth(4);
				// The rule is drawn at the ascent above the line's baseline and spans the view
				// minus leftPadding on each side.
				canvas.drawLine(leftPadding, line.top + topMargin + paint.ascent(),
                                            viewWidth - leftPadding, line.top + topMargin + paint.ascent(), paint);
				paint.setStrokeWidth(strokeWidth);
            }
			break;
			
			// 绘制章节标题
        	case TITLE_LINE: 
				float textSize = paint.getTextSize();
        		// The size and fake bold are undone after drawing, so the lines that follow use
        		// the normal paint.
        		paint.setTextSize(textSize*1.2f);
				paint.setFakeBoldText(true);
				canvas.drawText(content, s, e, leftPadding, line.top+topMargin, paint);
				if(bitmapY == 0.0f) {
					// Example: baseline 200 plus topMargin 60 plus ascent -48 gives 212, and times
					// 0.55 that is about 116.6.
					bitmapY = (line.top+topMargin+paint.ascent()) * 0.55f;
				}
				paint.setFakeBoldText(false);
				paint.setTextSize(textSize);
			break;

			// 绘制段尾
        	case PARAGRAPH_END:
        		// The last line of a paragraph is drawn left-aligned with its natural spacing.
        		canvas.drawText(content, s, e, leftPadding, line.top+topMargin, paint);
			break;
			
        	// 绘制常规行内文字，添加均匀分布功能
        	default: 
                    // Justifies the line by spreading the width the characters leave unused evenly
                    // over the gaps between them. Example: 20 characters totalling 900 px in a
                    // content width of 1000 add 100/19, about 5.26 px, after each character.
                    float[] bound = new float[e-s];
                    paint.getTextWidths(content, s, e, bound); //每个字符宽度
                    float sum = 0;
                    for (float b : bound) {
                        sum += b;
                    };
                    float spacedWidth = (contentWidth -sum) /(bound.length -1);

                    float x = leftPadding;
                    for (int i = s; i < e; ++i) {
                        canvas.drawText(content, i, i + 1, x, line.top+topMargin, paint);
                        x += bound[i - s] + spacedWidth;
                    }
			break;
            }
    }
	
    /**
	 * 在章节首页右上角绘制标志位图
	 */
    private void drawDebugBitmap(Canvas canvas) {
        // Only when the stats flag is set; otherwise bitmapRect keeps whatever value it already
        // had.
        if (ReaderSettings.statsEnabled) {
            // Right-aligned, offset from the right edge by rightPadding, with its top at bitmapY.
            bitmapRect = new Rect((int)(viewWidth-bitmapOffsetX-bitmapWidth),
                                  (int)(bitmapY),
                                  (int)(viewWidth-bitmapOffsetX),
                                  (int)(bitmapY + bitmapHeight));

            Paint p = new Paint();
            canvas.drawBitmap(currentBitmap, bitmapRect.left, bitmapRect.top, p);
        }
	}

	/**
	 * Null until a first page has set it; empty after a later page resets it.
	 */
	public Rect getBitmapRect(){
		return this.bitmapRect;
	}

    public int getTopMargin() {
        return topMargin;
    }

    public int getBottomMargin() {
        return bottomMargin;
    }
}
