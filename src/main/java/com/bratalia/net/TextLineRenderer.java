/*
 * Draws a page line by line, justifying ordinary lines across the content width and underlining
 * lines whose index is in a chosen range. Each drawLine call records a y value in lineOffsets,
 * which drawPage clears for every page. getOffsetAt later maps a y position back to a line index
 * counted from the page's startLine. drawVisibleRange sets the underlined range before drawing,
 * and that range stays for later drawPage calls.
 */
package com.bratalia.net;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.utils.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class TextLineRenderer extends PageRenderer {
	private int firstVisibleX = 0;
	private int lastVisibleX = 0;
	/**
	 * One y per drawn line (top + topMargin + ascent), in draw order. getOffsetAt binary searches
	 * this list, so it must be ascending.
	 */
	private ArrayList<Integer> lineOffsets = new ArrayList<Integer>();
	private int baseOffset = 0;
	private int underlineThickness = 0;
	
	public TextLineRenderer(Context context) {
		super(context);
		underlineThickness = AppUtils.dpToPx(1.0F);
	}
	
	@Override
	public void drawPage(Canvas canvas, ChapterPaginator.Page page) {
		lineOffsets.clear();
		baseOffset = page.startLine;
		super.drawPage(canvas, page);
	}
	
	public void drawVisibleRange(Canvas canvas, ChapterPaginator.Page page, int first, int last) {
		firstVisibleX = first;
		lastVisibleX = last;
		
		if (firstVisibleX < page.startLine) {
			firstVisibleX = page.startLine;
		}
		
		if (lastVisibleX > page.endLine) {
			lastVisibleX = page.endLine;
		}
		
		drawPage(canvas, page);
	}
	
	/**
	 * Returns baseOffset plus the count of recorded y values smaller than position, minus one, and
	 * never less than baseOffset. With [40, 80, 120] and baseOffset 10, position 100 misses with
	 * insertion point 2, so -3 + 2 = -1 and the result is 11. Position 80 hits index 1, giving 10,
	 * and position 20 clamps to 10. With nothing recorded, it returns baseOffset.
	 */
	public int getOffsetAt(int position) {
		int offset = 0;
		int index = 0;
		if ((lineOffsets == null) || (lineOffsets.size() == 0)) {
			return baseOffset;
		}
		
		// toArray yields Integer objects, so the search compares them with compareTo.
		index = Arrays.binarySearch(lineOffsets.toArray(), position);
		if (index >= 0) {
			index--;
			if (index < 0) {
				index = 0;
			}
			offset = baseOffset + index;
		} else {
			index++;
			index++;
			if (index > 0) {
				index = 0;
			}
			offset = baseOffset - index;
		}
		
		return offset;
	}
	
	@Override
	protected void drawLine(Canvas canvas, Paint paint, ChapterPaginator.Line line, CharSequence text) {
		int start = line.startOffset;
		int end = line.endOffset;
		float[] charWidths = null;
		float sWidth = 0;
		float interval = 0;
		float x = leftPadding;
		int y = line.top + topMargin + line.ascent;
		
		// Recorded before the type switch, so title underline lines also take a slot.
		lineOffsets.add(y);
		boolean isVisible = ((line.index >= firstVisibleX) && (line.index <= lastVisibleX)) ? true : false;
		
		switch (line.type) {
		case TITLE_UNDER_LINE: {
			float sw = paint.getStrokeWidth();
			// paint is shared with later lines, so its stroke width is raised for the rule and
			// restored afterwards.
			paint.setStrokeWidth(4);
			canvas.drawLine(leftPadding, line.top + topMargin + paint.ascent(), viewWidth - leftPadding, 
					line.top + topMargin + paint.ascent(), paint);
			paint.setStrokeWidth(sw);
			break;
		}
		case TITLE_LINE: {
			float textSize = paint.getTextSize();
			// Titles draw 1.2 times larger and bold, and both settings are restored afterwards.
			paint.setTextSize(1.2f * textSize);
			paint.setFakeBoldText(true);
			
			canvas.drawText(text, start, end, leftPadding, line.top + topMargin, paint);
			
			// bitmapY is set once, from the first title drawn while it is 0, to 0.55 of that
			// title's top y.
			if(bitmapY == 0){
				bitmapY = (line.top + topMargin + paint.ascent()) *0.55f;
			}
			
			paint.setFakeBoldText(false);
			paint.setTextSize(textSize);
			break;
		}
		case PARAGRAPH_END: {
			// The last line of a paragraph is drawn as it is, without stretching.
			canvas.drawText(text, start, end, leftPadding, line.top + topMargin, paint);
			break;
		}
		default: {
			// Justifies the line by splitting the spare width evenly between characters. With
			// contentWidth 300 and four characters 60 wide, (300 - 240) / 3 = 20, so each step
			// advances 80.
			charWidths = new float[end - start];
			paint.getTextWidths(text, start, end, charWidths);
			for (float w : charWidths) {
				sWidth += w;
			}
			interval = (contentWidth - sWidth) / (charWidths.length - 1);
			
			for (int i = start; i < end; i++) {
				canvas.drawText(text, i, i + 1, x, line.top + topMargin, paint);
				x += charWidths[i - start] + interval;
			}
			break;
		}
		}
		
		// A line in the range gets a bar underlineThickness (1 dp) tall, ending at its descent and
		// spanning the content width.
		if (isVisible) {
			if (line.type != ChapterPaginator.LineType.TITLE_UNDER_LINE) {
				canvas.drawRect(leftPadding, line.top + topMargin + line.descent - underlineThickness, 
						leftPadding + contentWidth, line.top + topMargin + line.descent, paint);
			}
		}
	}
	
}
