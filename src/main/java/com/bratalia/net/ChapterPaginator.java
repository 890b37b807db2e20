/*
 * Turns a chapter's title and raw text into one styled character sequence, lays it out with
 * StaticLayout at the view width, and splits the resulting lines into pages by their accumulated
 * height. parseChapter builds the text and then calls layoutLines, while the two reflow overloads
 * rerun layoutLines on an already built ParsedChapter after the font, spacing or view size
 * changes. One shared instance holds the view size, TextPaint, spacing and title mode that every
 * layout reads, so getInstance or updateViewSize must have set the size before any layout runs.
 * Each result is a ParsedChapter that PageRenderer draws: it holds one Line per layout line and a
 * list of Page ranges over those lines.
 */
package com.bratalia.net;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import com.bratalia.modal.Book;
import com.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 章节分页
 */
public class ChapterPaginator {
    /**
     * The single shared instance, created lazily in getInstance.
     */
    private static ChapterPaginator		instance 					= null;
    private static final String 		TAG 						= ChapterPaginator.class.getName();
    
    /**
     * Width and height left for text once padding is taken off both sides. layoutLines uses the
     * width to wrap lines and the height as the page limit.
     */
    private int								mViewWidth					= 0;
    private int								mViewHeight					= 0;
	 
	private com.bratalia.settings.ReadSettings	settings					= com.bratalia.settings.ReadSettings.getInstance();					//阅读设置
    private float 							mLineSpacingMult				= 0;																	//行距倍数
    private float 							mLineSpacingAdd					= 0;																	//额外行距
	/**
	 * DRAW_TITLE_MODE prepends the title and leaves TITLE_PADDING above the first line;
	 * NO_TITLE_MODE does neither. Both buildChapterText and layoutLines read this mode, so a
	 * change only affects chapters that are laid out afterwards.
	 */
	private int								mLayoutMode					= ChapterPaginator.Page.DRAW_TITLE_MODE;								//分页模式
    
    private TextPaint 						textPaint					= new TextPaint();		
    private Paint							paint;
	
	public enum LineType {
		TITLE_LINE, TITLE_UNDER_LINE, PARAGRAPH_END, NORMAL_LINE
	};

    /**
     * Copies font size, colour and line spacing from the reading settings once. Later, reflow
     * refreshes only the font size and the spacing multiplier.
     */
    private ChapterPaginator() {
        textPaint.setTextSize(settings.getFontPixelSize());
        textPaint.setColor(settings.getTextColor());
        textPaint.setAntiAlias(true);
        
        paint  = new Paint(Paint.ANTI_ALIAS_FLAG);
        
        mLineSpacingMult = settings.getLineSpacingMultiplier();
        mLineSpacingAdd = settings.getLineSpacingAdd();
    }

    /**
     * Synchronized so that only one instance is ever created. The view size is recomputed on every
     * call, so a later call changes the size seen by every holder of the instance.
     */
    public synchronized static ChapterPaginator getInstance(Context context) {
        if (instance == null) {
            instance = new ChapterPaginator();
        }
        instance.updateViewSize(context);
        return instance;
    }

	/**
	 * 设置是否隐藏章节标题
	 * 
	 * @param hidden
	 */
	public void setTitleHidden(boolean hidden) {
		this.mLayoutMode = (hidden) ? ChapterPaginator.Page.NO_TITLE_MODE : ChapterPaginator.Page.DRAW_TITLE_MODE;
	}
	
    /**
     * Example: a content size of 1080x1920 with padding 40 and 60 gives 1000x1800.
     */
    public void updateViewSize(Context context) {
    	Point size = ScreenUtils.getContentSize(context);
        mViewWidth = size.x - settings.getPaddingXPixels() * 2;
        mViewHeight = size.y - settings.getPaddingYPixels() * 2;
    }

    /**
     * Builds the text to lay out. In title mode this is the title, enlarged and bold, followed by
     * a blank line. Then each non-empty normalized source line becomes a paragraph indented by two
     * full-width spaces, and paragraphs are joined by a single newline. Empty lines are dropped,
     * so blank source lines never become blank paragraphs.
     */
    private CharSequence buildChapterText(Book.ChapterContent chapterContent) {
        boolean firstLine = true;
        SpannableStringBuilder builder = new SpannableStringBuilder();
			 
        if (mLayoutMode == Page.DRAW_TITLE_MODE) {
            builder.append(chapterContent.mTitle);
			// The spans cover only the title, because the builder holds nothing else yet.
			// INCLUSIVE_EXCLUSIVE keeps the "\n\n" appended next from joining them.
			builder.setSpan(new RelativeSizeSpan(1.2f),    0, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			builder.setSpan(new StyleSpan(Typeface.BOLD),  0, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			
            builder.append("\n\n");
        }

        BufferedReader reader = new BufferedReader(new StringReader(chapterContent.getContent()));
        try {
        	String line = null;
            while ((line = reader.readLine()) != null) {
				CharSequence normalizeLine = StringUtils.normalizeLine(line);
	            if (normalizeLine.length() != 0) {
	                // The newline goes before every paragraph except the first, so the text never
	                // ends in a newline.
	                if (!firstLine) {
	                    builder.append('\n');
	                }
					//段首缩进两个全角空格
	                builder.append("\u3000\u3000");			
	                builder.append(normalizeLine);
	                firstLine = false;
	            }
            }
        } catch (IOException err) {
        	// If reading fails, the text built so far is still returned.
        	Logger.warn(TAG, "BufferedReader.readLine() failed: " + err.toString());
        }
        return builder;
    }
    
    public Paint getTextPaint() {
    	return textPaint;
    }
    
    public Paint getPaint() {
    	return paint;
    }

    /**
     * Refreshes font size and spacing multiplier from the settings and lays out the stored content
     * again. The view size, the extra spacing and the title mode are not refreshed, and the
     * content keeps whatever title it was built with.
     */
    public ParsedChapter reflow(ParsedChapter chapter) {
        textPaint.setTextSize(settings.getFontPixelSize());
		mLineSpacingMult = settings.getLineSpacingMultiplier();
		return layoutLines(chapter.title, chapter.content, chapter.index);
    }
	
	/**
	 * Keeps the given size, minus padding, in the shared instance, so later layouts use it too.
	 */
	public ParsedChapter reflow(ParsedChapter chapter, int viewWidth, int viewHeight) {
		this.mViewWidth  = viewWidth - settings.getPaddingXPixels() * 2;
        this.mViewHeight = viewHeight - settings.getPaddingYPixels() * 2;
		return layoutLines(chapter.title, chapter.content, chapter.index);
	}
	
    public ParsedChapter parseChapter(Book.ChapterContent chapterContent, int index) {
        Logger.debug(TAG, "parseChapter()");
        CharSequence content = buildChapterText(chapterContent);
        // Returns null only when the built text is empty. That can happen only in no-title mode,
        // when every source line normalizes to empty.
        if (content.length() == 0) {
        	return null;
        }
		return layoutLines(chapterContent.mTitle, content, index);
    }
	
	/**
	 * Positions each line by its baseline. The baseline is the previous line's bottom (dropHeight)
	 * plus this line's ascent height. If that baseline plus the paint descent would pass
	 * mViewHeight, a new page starts, and the line's baseline becomes just its ascent height from
	 * the top of the page. Example with no title: ascent -40, descent 10 and height 1800 give
	 * baselines 40, 90, 140 and so on.
	 */
	private ParsedChapter layoutLines(CharSequence title, CharSequence content, int index) {
		StaticLayout layout = new StaticLayout(content, textPaint, mViewWidth, Layout.Alignment.ALIGN_NORMAL, mLineSpacingMult, mLineSpacingAdd, true);
        int lineCount = layout.getLineCount();

        ParsedChapter chapter = new ParsedChapter(title, content, lineCount);
        int page = 1;
        // The first page is given an end of lineCount; endLine is overwritten whenever a break
        // closes a page, and the last page is added after the loop with lineCount still as its
        // end.
        Page curPage = new Page(0, 0, lineCount, chapter);
		
        // Title padding applies only to the first page, because after a break the baseline
        // restarts at the ascent height.
        int dropHeight = mLayoutMode == Page.DRAW_TITLE_MODE ? Page.TITLE_PADDING : 0;
        boolean isFirstLine = true;

        for (int i = 0; i < lineCount; i++) {
			int s = layout.getLineStart(i);
			int e = layout.getLineEnd(i);
			
			int lineTop = -layout.getLineAscent(i);
			int lineDescent = layout.getLineDescent(i);
			int dropAscentHight = dropHeight + lineTop;
            if (dropAscentHight + textPaint.descent() > mViewHeight) {
                // 超出可用高度，从本行开始新的一页
                curPage.endLine = i;
                chapter.addPage(curPage);
                curPage = new Page(page, i, lineCount, chapter);
                page++;
            } else {
            	lineTop = dropAscentHight;
            }
            // top is set below to the baseline y relative to the content area; PageRenderer adds
            // topMargin when it draws.
            Line curLine = new Line(i, s, e, layout.getLineAscent(i),  layout.getLineDescent(i), curPage);
			curLine.top = lineTop;
            dropHeight = lineTop + lineDescent;

			// A line ends a paragraph when its text ends with a newline or reaches the end of the
			// content.
			boolean lastLineOfParagraph = ((curLine.endOffset == 0) || (content.charAt(curLine.endOffset - 1) == '\n') || (curLine.endOffset == content.length()));
            // In title mode, each line is TITLE_LINE until the layout line that holds only the
            // second newline of the title separator. That line becomes TITLE_UNDER_LINE and ends
            // the title, so every later line is checked as body text.
            if (isFirstLine && mLayoutMode == Page.DRAW_TITLE_MODE) {
                if (content.charAt(s) == '\n') {
                    s++;
                    if (s == e) {
                        curLine.type = LineType.TITLE_UNDER_LINE;
                        isFirstLine = false;
                    } else {
                        curLine.type = LineType.TITLE_LINE;
                    }
                } else {
                    curLine.type = LineType.TITLE_LINE;
                }
            } else if (lastLineOfParagraph) {
                curLine.type = LineType.PARAGRAPH_END;
            } else {
                curLine.type = LineType.NORMAL_LINE;
            }
            // Entries in lines use the same index as the StaticLayout lines.
            chapter.lines[i] = curLine;
        }
        chapter.addPage(curPage);
        chapter.index = index;
		return chapter;
	}
	
	
    /**
     * A page is the range of chapter lines from startLine up to, but not including, endLine.
     * pageIndex starts at 0.
     */
    public static class Page {
        public static final int DRAW_TITLE_MODE = 1001;					// 正文前加入章节标题
        public static final int NO_TITLE_MODE   = 1002;					// 不加入章节标题
        /**
         * In pixels, added above the first line's ascent in title mode.
         */
        public static final int TITLE_PADDING   = 160;					// 标题模式下首行之前的留白
        public int 	pageIndex 				= 0;	
		public int 	startLine 				= 0;					// 分页开始行
        public int 	endLine 				= 0;					// 分页结束行（不含）
        public ParsedChapter 	chapter = null;						// 所属章节

        public Page(int pageIndex, int startIndex, int endIndex, ParsedChapter chapter) {
            this.pageIndex = pageIndex;
            this.startLine = startIndex;
            this.endLine = endIndex;
            this.chapter = chapter;
		}
    }

    /**
     * One laid-out line. The offsets give a half-open range in the chapter content. ascent
     * (negative) and descent come from the layout, and top is the baseline y within the content
     * area.
     */
    public static class Line {
        public int index 		= 0;
        public int startOffset 	= 0;
        public int endOffset  	= 0;
        public int ascent 		= 0;
        public int descent 		= 0;
        public int top			= 0;
        public Page page 		= null;
        public LineType type 	= null;

		public Line(int index, int startOffset, int endOffset, int ascent, int descent, Page page) {
            this.index 			= index;
            this.startOffset 	= startOffset;
            this.endOffset 		= endOffset;
            this.ascent 		= ascent;
            this.descent 		= descent;
            this.page 			= page;
            this.type 			= LineType.NORMAL_LINE;
        }
    }

    /**
     * lines is sized to the layout's line count and filled by layoutLines. Pages are appended in
     * order, so getPage takes a zero-based page index.
     */
    public static class ParsedChapter {
        public CharSequence title 	= null;
        public CharSequence content = null;
        public Line[] lines 		= new Line[0];
        public int index 			= 0;
		public List<Page> pages;

        public ParsedChapter(CharSequence title, CharSequence content, int lineCount) {
            this.title = title;
            this.content = content;
			this.pages = new ArrayList<Page>();
            lines = new Line[lineCount];
        }

		public void addPage(Page page) {
            pages.add(page);
        }

		public Page getPage(int index) {
            return pages.get(index);
        }

		public int getPageCount() {
            return pages.size();
        }
    }
}
