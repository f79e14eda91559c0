/*
 * Draws a scrollable TV program guide as a custom View: a channel column filled from a cursor on
 * the left, a time-scaled grid of program cells per channel, a half-hour time header, a
 * current-time line and a jump-to-now button. Time maps to x through timePerPixel and dayStart
 * (local midnight today), and rows map to y through getChannelTop. Program rows are queried from
 * the database the first time a channel row is drawn and kept in programCache by row position.
 * setData must supply the cursor before layout or drawing, because onSizeChanged, onDraw and touch
 * handling all read it. Drags and flings scroll vertically over the channel column and
 * horizontally over the program area, and taps are reported through EpgClickListener.
 */
package com.velmeria.iptv;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EpgShow extends View {

	
	private IptvDatabase database;
    private Cursor cursor = null;
	private String channelLabel, playlistName, logoUrl;
	/**
	 * timePerPixel is milliseconds per pixel; dayStart is the x origin; visibleStartTime and
	 * visibleEndTime bound the times on screen and are recomputed on every draw.
	 */
	private long timePerPixel, dayStart, visibleStartTime, visibleEndTime;
	/**
	 * touchDownX and touchDownY hold the last pointer position, not only the down position;
	 * selectedPosition is the cursor row that gets highlighted while showSelection is set.
	 */
	private int maxScrollX, maxScrollY, touchDownX, touchDownY, selectedPosition = 0;
	private int minFlingVelocity, maxFlingVelocity;
	private VelocityTracker velocityTracker;
	private float verticalScrollFactor;
	/**
	 * needsInitialScroll makes the first draw with data only position the view, so the next draw
	 * renders at the selected channel and current time.
	 */
	private boolean isTap, showSelection, inChannelColumn = false, inProgramArea = false, needsInitialScroll = true;
	private EpgClickListener clickListener;
	private EpgLoadListener loadListener;
	/**
	 * textBounds is shared scratch for text measurement and for the bounds getters, so a Rect
	 * returned by one getter is overwritten by the next call.
	 */
	private final Rect visibleRect, cellRect, textBounds;
	private final Path clipPath;
	private final Paint paint;
	private final Scroller scroller;
	private final int gap, programInset, rowHeight, channelColumnWidth,
	headerHeight, headerTextSize, tickWidth, iconSize, iconPadding,
	buttonSize, buttonPadding, channelTextSize, subTextSize,
	headerColor, gridColor, rowColor, selectedRowColor, textColor, selectedTextColor, accentColor;
	private String cornerLabel;
	private Bitmap buttonBitmap, logoBitmap;
    /**
     * Keys are row positions and values are lists of Program; an entry is stored even when the
     * query returns nothing, so each row is queried at most once until release clears the map.
     */
    private Map programCache;//Optional cache of program data per channel
    private SimpleDateFormat timeFormat;
    /**
     * Fixed when the view is built and used by the program query to keep programs whose local date
     * span includes this day.
     */
    private String todayDate;
    private BitmapFactory.Options logoOptions;
	
	public EpgShow(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public EpgShow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		updateTimeRange();
		visibleRect = new Rect();
		cellRect = new Rect();
		textBounds = new Rect();
		clipPath = new Path();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		scroller = new Scroller(context);
		// This friction controls how quickly the flings started in onTouchEvent slow down.
		scroller.setFriction(0.01f);
		
		Resources res = getResources();
	
		gap = res.getDimensionPixelSize(R.dimen.gap);
		programInset = res.getDimensionPixelSize(R.dimen.programInset);
		rowHeight = res.getDimensionPixelSize(R.dimen.rowheight);
		channelColumnWidth= res.getDimensionPixelSize(R.dimen.channelColumnWidth);
		headerHeight = res.getDimensionPixelSize(R.dimen.headerHeight);
		headerTextSize = res.getDimensionPixelSize(R.dimen.headerTextSize);
		tickWidth = res.getDimensionPixelSize(R.dimen.tickWidth);
		iconSize = res.getDimensionPixelSize(R.dimen.rowheight);
		iconPadding = res.getDimensionPixelSize(R.dimen.iconPadding);
		buttonSize = res.getDimensionPixelSize(R.dimen.buttonSize);
		buttonPadding = res.getDimensionPixelSize(R.dimen.buttonPadding);
		channelTextSize = res.getDimensionPixelSize(R.dimen.channelTextSize);
		subTextSize = res.getDimensionPixelSize(R.dimen.subTextSize);
		headerColor = res.getColor(R.color.grey);
		gridColor = res.getColor(R.color.green);
		rowColor = res.getColor(R.color.black);
		selectedRowColor = res.getColor(R.color.orange);
		textColor = res.getColor(R.color.white);
		selectedTextColor = res.getColor(R.color.black);
		accentColor = res.getColor(R.color.red);
		cornerLabel = res.getString(R.string.epg);
		
		final BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.outWidth = buttonSize;
		opts.outHeight = buttonSize;
        buttonBitmap = BitmapFactory.decodeResource(res, R.drawable.ic_current_white, opts);
        programCache = new HashMap();
        timeFormat = new SimpleDateFormat("HH:mm");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // The date is captured once, so a view kept past midnight still queries the earlier day.
        todayDate = dateFormat.format(System.currentTimeMillis());
        
        logoOptions = new BitmapFactory.Options();
        logoOptions.outWidth = iconSize;
        logoOptions.outHeight = iconSize;
	}
	
	/**
	 * The visible range here runs from pixel 0 to the width and ignores the scroll offset; onDraw
	 * replaces it with values based on getScrollX.
	 */
	private void updateTimeRange() {
		timePerPixel = computeTimePerPixel();
		dayStart = getDayStartMillis();
		visibleStartTime = pixelToTime(0);
		visibleEndTime = pixelToTime(getWidth());
		
	}

	/**
	 * Fills cell for row i in content coordinates, and the right edge is pulled in by gap so
	 * neighbouring programs stay apart; at 9278 ms per pixel a 30-minute program is about 194 px
	 * wide, minus gap.
	 */
	private void setProgramBounds(int i, long startTime, long endTime, Rect cell) {
		cell.left = timeToX(startTime );
		cell.top = getChannelTop(i);
		cell.right = timeToX(endTime ) - gap;
		cell.bottom = cell.top + rowHeight;
	}

	/**
	 * Half-open range, so a time equal to visibleEndTime counts as off screen.
	 */
	private boolean isTimeVisible(long timeMillis) {
		return timeMillis >= visibleStartTime && timeMillis < visibleEndTime;
	}
	
	/**
	 * Spans from below the header down to the end of the last row or the view bottom, whichever is
	 * higher; used in view coordinates for hit tests.
	 */
	private Rect getChannelColumnBounds() {
		textBounds.top = headerHeight;
		final int totalHeight = getChannelTop(cursor.getCount());
		textBounds.bottom = totalHeight < getHeight() ? totalHeight : getHeight();
		textBounds.left = 0;
		textBounds.right = channelColumnWidth;
		return textBounds;
	}

	private void updateMaxScrollX() {
		// Example: at 9278 ms per pixel, 79200000 / 9278 gives 8536 px of horizontal scroll.
		maxScrollX = 
		(int) (79200000L / timePerPixel);//22 hours
	}

	private void updateMaxScrollY() {
		// Bottom of the last row; when every row fits in the view, vertical scrolling is disabled
		// by a zero limit.
		final int totalHeight = getChannelTop(cursor.getCount() - 1) + rowHeight;
		maxScrollY = 
		totalHeight < getHeight() ? 0 : totalHeight - getHeight();
	}

	/**
	 * Two hours fill the screen width minus the channel column and gap; e.g. width 1080, column
	 * 300, gap 4 gives 7200000 / 776 = 9278 ms per pixel after integer division.
	 */
	private long computeTimePerPixel() {
		int width = getResources().getDisplayMetrics().widthPixels;
		int offset = gap;
		return 7200000 / (width - channelColumnWidth - offset);
	}

	private Rect getProgramAreaBounds() {
		textBounds.top = headerHeight;
		final int totalHeight = getChannelTop(cursor.getCount());
		textBounds.bottom = totalHeight >= getHeight() ? getHeight() : totalHeight;
		textBounds.left = channelColumnWidth;
		textBounds.right = getWidth();
		return textBounds;
	}
	
	private Rect getButtonBounds() {
		textBounds.left = getScrollX() + getWidth() - buttonSize - buttonPadding;
		textBounds.top = getScrollY() + getHeight() - buttonSize - buttonPadding;
		textBounds.right = textBounds.left + buttonSize;
		textBounds.bottom = textBounds.top + buttonSize;
		return textBounds;
	}

	/**
	 * Local midnight of the current day, in the default time zone.
	 */
	private long getDayStartMillis() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		return cal.getTimeInMillis();
	}

	/**
	 * Example with rowHeight 100, gap 4, headerHeight 60: scrollY 500 gives (500 - 64) / 104 = 4;
	 * negative results near the top are clamped to row 0.
	 */
	private int getFirstVisibleChannelPosition() {
		int firstVisibleChannelPosition = (getScrollY() - gap - headerHeight) / (rowHeight + gap);
		if (firstVisibleChannelPosition < 0) {
			firstVisibleChannelPosition = 0;
		}
		return  firstVisibleChannelPosition;
	}

	/**
	 * Example with scrollY 500, height 800, headerHeight 60, gap 4, rowHeight 100: (500 + 800 + 60
	 * - 4) / 104 = 13, then clamped to the last cursor row.
	 */
	private int getLastVisibleChannelPosition() {
		final int scrollY = getScrollY();
		final int scrollHeight = getHeight();
		final int channelcount = cursor.getCount();
		int lastVisible = (scrollY + scrollHeight + headerHeight - gap) / (gap + rowHeight);
		//Avoid out of bounds exception
		if (lastVisible > channelcount - 1) {
			lastVisible = channelcount - 1;
		} 
		//Include the next, partially visible channel
		if (scrollY + scrollHeight > rowHeight * lastVisible && lastVisible < channelcount - 1) {
			lastVisible++;
		} 
		return lastVisible;
	}

	/**
	 * Resolves the theme's list item height to pixels on first use and caches it; zero marks the
	 * value as not yet resolved.
	 */
	private float getEpgScrollFactor() {
		if (verticalScrollFactor == 0) {
			final TypedValue outValue = new TypedValue();
			getContext().getTheme().resolveAttribute(
					android.R.attr.listPreferredItemHeight, outValue, true);
			verticalScrollFactor = outValue.getDimension(getResources().getDisplayMetrics());
		}
		return verticalScrollFactor;
	}

	/**
	 * Refreshes the time mapping and both scroll limits before computing the target, because the
	 * target and the clamps depend on them.
	 */
	private void scrollToNow(boolean animate) {
		updateTimeRange();
		updateMaxScrollY();
		updateMaxScrollX();
		final int scrollX = getScrollX();
		final int xPositionStart = getXPositionStart();
		// The horizontal target is clamped to maxScrollX, and a duration of 0 jumps at once; the
		// Scroller only holds positions, which onDraw applies with scrollTo on each frame.
		scroller.startScroll(xPositionStart > 0 ? scrollX : scrollX - xPositionStart, getScrollY(),
				xPositionStart >= maxScrollX ? maxScrollX - scrollX : xPositionStart - scrollX, 0,
        		animate ? 600 : 0);
		refresh();
	}

	/**
	 * The scroll x at which one hour ago sits at the left edge of the program area; with two hours
	 * across that area, now lands in its middle.
	 */
	private int getXPositionStart() {
		return timeToX(System.currentTimeMillis() - 3600000) - channelColumnWidth;//Center
	}
	
	/**
	 * The row fill runs from the scroll x to the end of the channel column; the label and playlist
	 * lines are cut with breakText to fit beside the icon, and the corner header is drawn last so
	 * it covers rows scrolled under it.
	 */
	private void drawChannels(Canvas canvas, Rect area) {
		final int firstVisible = getFirstVisibleChannelPosition();
		final int lastVisible = getLastVisibleChannelPosition();
		int iterator = firstVisible;
		while (iterator <= lastVisible) {
			cursor.moveToPosition(iterator);
			channelLabel = String.valueOf(iterator + 1) + "." + 
			cursor.getString(cursor.getColumnIndex("name"));
			playlistName = cursor.getString(cursor.getColumnIndex("playlistname"));
			logoUrl = cursor.getString(cursor.getColumnIndex("logo"));
			// The logo column is looked up as a drawable name in this package, and an empty value
			// falls back to the l_none drawable.
			logoBitmap = BitmapFactory.decodeResource(getResources(), 
			getResources().getIdentifier(logoUrl.isEmpty() ? "l_none" : logoUrl, "drawable", getContext().getPackageName()), logoOptions);
			
			cellRect.left = getScrollX();
			cellRect.top = getChannelTop(iterator);
			cellRect.right = area.left + channelColumnWidth;
			cellRect.bottom = cellRect.top + rowHeight;
			paint.setColor(showSelection && selectedPosition == iterator ? selectedRowColor : rowColor);
			canvas.drawRect(cellRect, paint);
			paint.setColor(showSelection && selectedPosition == iterator ? selectedTextColor : textColor);
			
			//Draw channel
			paint.setTextSize(channelTextSize);
			paint.getTextBounds(channelLabel, 0, channelLabel.length(), textBounds);
			channelLabel = channelLabel.substring(0, paint.breakText(channelLabel, true, cellRect.right - cellRect.left - iconSize - iconPadding / 2, null));
			playlistName = playlistName.substring(0, paint.breakText(playlistName, true, cellRect.right - cellRect.left - iconSize - iconPadding / 2, null));
			canvas.drawText(channelLabel, cellRect.left + iconSize, cellRect.top + (cellRect.bottom - cellRect.top) / 2 - gap, paint);
			paint.setTextSize(subTextSize);
			// The second line is placed using the height measured for the full channel label at
			// the channel text size.
			canvas.drawText(playlistName, cellRect.left + iconSize, cellRect.top + (cellRect.bottom - cellRect.top) / 2 + textBounds.height() + gap, paint);
			cellRect.left = getScrollX() + iconPadding / 2;
			cellRect.top = getChannelTop(iterator) + iconPadding / 2;
			cellRect.right = cellRect.left + iconSize - iconPadding;
			cellRect.bottom = cellRect.top + iconSize - iconPadding;
			canvas.drawBitmap(logoBitmap, null, cellRect, paint);
			
			//Draw initial letter if logo missing
			if (logoUrl.isEmpty()) {
				String initialLetter = cursor.getString(cursor.getColumnIndex("name")).substring(0,1);
				paint.setColor(textColor);
				paint.getTextBounds(initialLetter, 0, 1, textBounds);
				canvas.drawText(initialLetter,
				cellRect.left + (cellRect.right - cellRect.left) / 2 - textBounds.width() / 2,
				cellRect.top + (cellRect.bottom - cellRect.top) / 2 + textBounds.height() / 2,
				paint);
			}
			iterator++;
		}
		drawCornerHeader(canvas, area);
	}

    /**
     * One program cell; start and end are epoch milliseconds already reduced by the channel's
     * shift.
     */
    private class Program {
    	String title;
		long startTime, endTime;
		
		public Program(String title, long startTime, long endTime) {
			this.title = title;
			this.startTime = startTime;
			this.endTime = endTime;
		}
	}
	
	/**
	 * area is overwritten with this program's cell and then narrowed by programInset, so callers
	 * must reset it before reusing it; cells airing now use the selected colours.
	 */
	private void drawProgram(Canvas canvas, int channelPosition, Program program, Rect area) {
		final long startTime = program.startTime;
		final long endTime = program.endTime;
		setProgramBounds(channelPosition, startTime, endTime, area);
		paint.setColor(isAiringNow(startTime,endTime) ? selectedRowColor : rowColor);
		canvas.drawRect(area, paint);
		area.left += programInset;
		area.right -= programInset;
		paint.setColor(isAiringNow(startTime,endTime) ? selectedTextColor : textColor);
		paint.setTextSize(channelTextSize);
		String show = program.title;
		// The title is cut to the inset cell width and then centred on both axes.
		show = show.substring(0, paint.breakText(show, true, area.right - area.left, null));
		paint.getTextBounds(show, 0, show.length(), textBounds);
		canvas.drawText(show,
				area.left + (area.right - area.left) / 2 - textBounds.width() / 2,
				area.top + (area.bottom - area.top) / 2 + textBounds.height() / 2,
				paint);
	}
	
	/**
	 * Each row is clipped to the program area right of the channel column so cells never draw over
	 * the channel labels; the load listener is called after every pass, not only the first.
	 */
	private void drawPrograms(Canvas canvas, Rect area) {
		final int firstVisible = getFirstVisibleChannelPosition();
		final int lastVisible = getLastVisibleChannelPosition();
		int iterator = firstVisible;
		while (iterator <= lastVisible) {
			cellRect.left = getScrollX() + channelColumnWidth + gap;
			cellRect.top = getChannelTop(iterator);
			cellRect.right = getScrollX() + getWidth();
			cellRect.bottom = cellRect.top + rowHeight;
			canvas.save();
			canvas.clipRect(cellRect);
			cursor.moveToPosition(iterator);
			final int oid = cursor.getInt(cursor.getColumnIndex("programid"));
			final String title = cursor.getString(cursor.getColumnIndex("namelow"));
			// Shift is stored in hours and converted to milliseconds; it is subtracted from start
			// and end in the query.
			final int shift = cursor.getInt(cursor.getColumnIndex("shift")) * 3600000;
			final List programs = new ArrayList();
			
			if (oid > 0) {//Optional program data exists
				if (!programCache.containsKey(iterator)) {
					// The join selects programs of this channel's program source whose lowercase
					// name matches, keeping only those whose local start date and end date bracket
					// todayDate; single quotes in the name are doubled for the SQL literal.
					final Cursor programRows = database.rawQuery("SELECT title," +
					"start - " + shift + " as start," +
					"end - " + shift + " as end " +
					"FROM program_channels prc " +
					"LEFT JOIN program_programs pr ON pr.programid = " + oid + " AND pr.channelid = prc.channelid " +
					"WHERE prc.programid = " + oid + " AND prc.namelow = '" + title.replace("'", "''") + "' AND " +
					"'" + todayDate + "' BETWEEN " + 
					"strftime('%Y-%m-%d',(start - " + shift + ")/1000,'unixepoch','localtime') AND " + 
					"strftime('%Y-%m-%d',(end - " + shift + ")/1000,'unixepoch','localtime')");
					if (programRows.getCount() > 0) {
						programRows.moveToFirst();
						while (!programRows.isAfterLast()) {
		        			programs.add(new Program(programRows.getString(programRows.getColumnIndex("title")),
		        			programRows.getLong(programRows.getColumnIndex("start")),
		        			programRows.getLong(programRows.getColumnIndex("end"))));
							programRows.moveToNext();
						}
					}
					programCache.put(iterator, programs);//Use cached data next time
					programRows.close();
				}
				//Draw the programs overlapping the visible time range
				if (programCache.containsKey(iterator)) {
					boolean programsExist = false;
					// Only the first contiguous run of programs that overlap the visible range is
					// drawn; the loop stops at the first non-overlapping entry after that run.
					for (Program p : (List<Program>) programCache.get(iterator)) {
						if (overlapsVisible(p.startTime, p.endTime)) {
							drawProgram(canvas, iterator, p, area);
							programsExist = true;
						} else if (programsExist) {//Stop after the visible run of programs
							break;
						}
					}
				}
			}
			canvas.restore();
			iterator++;
		}
		if (loadListener != null) {
			loadListener.onDrawn();
		}
	}
	
	private void drawNowButton(Canvas canvas) {
		// Example: with width 1080 the button appears once the scroll is more than 360 px away
		// from the now position.
		final long threshold = getWidth() / 3;//Tolerance before showing button
		if (Math.abs(getXPositionStart() - getScrollX()) > threshold) {
			final Rect bounds = getButtonBounds();
			paint.setColor(accentColor);
			// Circle centred in the button bounds; the icon is then drawn inside it, inset by
			// buttonPadding on each side.
			canvas.drawCircle(bounds.right - buttonSize / 2, bounds.bottom - buttonSize / 2, Math.min(bounds.width(), bounds.height()) / 2, paint);
			bounds.left += buttonPadding;
			bounds.right -= buttonPadding;
			bounds.top += buttonPadding;
			bounds.bottom -= buttonPadding;
			canvas.drawBitmap(buttonBitmap, null, bounds, paint);
		}
	}
	
	/**
	 * The bar starts just below the header and runs one view height further, so it reaches the
	 * view bottom at any vertical scroll.
	 */
	private void drawNowLine(Canvas canvas, Rect area) {
		final long now = System.currentTimeMillis();
		if (isTimeVisible(now)) {
			area.left = timeToX(now);
			area.top = getScrollY() + headerHeight + gap;
			area.right = area.left + tickWidth;
			area.bottom = area.top + getHeight();
			paint.setColor(accentColor);
			canvas.drawRect(area, paint);
		}
	}
	
	/**
	 * Labels and grid lines sit at five half-hour marks starting near visibleStartTime, clipped to
	 * the header band right of the channel column.
	 */
	private void drawTimeHeader(Canvas canvas, Rect area) {
		area.left = getScrollX() + gap + channelColumnWidth;
		area.top = getScrollY();
		area.right = area.left + getWidth();
		area.bottom = area.top + headerHeight;
		cellRect.left = getScrollX() + gap + channelColumnWidth;
		cellRect.top = getScrollY();
		cellRect.right = getScrollX() + getWidth();
		cellRect.bottom = cellRect.top + headerHeight;
		canvas.save();
		canvas.clipRect(cellRect);
		paint.setColor(headerColor);
		canvas.drawRect(area, paint);
		paint.setColor(textColor);
		paint.setTextSize(headerTextSize);
		int iterator = 0;
		while (iterator <= 4) {
			// Rounds to the nearest 30 minutes of epoch time: a start of 10:07 plus 15 minutes is
			// 10:22, which floors to 10:00, while 10:20 gives 10:30.
			final long time = (visibleStartTime + 1800000 * iterator + 900000) /
			1800000 * 1800000;
			paint.getTextBounds(formatTime(time), 0, formatTime(time).length(), textBounds);
			cellRect.left =  timeToX(time);
			// The grid line begins 8 px above the header's bottom edge and is clipped by the
			// header region saved above.
			cellRect.top = getScrollY() + headerHeight - 8;
			cellRect.right = cellRect.left + tickWidth;
			cellRect.bottom = cellRect.top + getHeight();
			paint.setColor(gridColor);//Gridline
			canvas.drawRect(cellRect, paint);
			paint.setColor(textColor);
			canvas.drawText(formatTime(time),
			timeToX(time) - textBounds.width() / 2,
			area.top + (area.bottom - area.top) / 2 + headerTextSize / 2, paint);
			iterator++;
		}
		canvas.restore();
	}
	
	private void drawCornerHeader(Canvas canvas, Rect area) {
		area.left = getScrollX();
		area.top = getScrollY();
		area.right = area.left + channelColumnWidth;
		area.bottom = area.top + headerHeight;
		paint.setColor(headerColor);
		canvas.drawRect(area, paint);
		paint.setColor(textColor);
		paint.setTextSize(headerTextSize);
		// Centre alignment is set only for the corner label and reset to LEFT, because every other
		// drawText call computes a left-edge x.
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(cornerLabel,
		area.left + (area.right - area.left) / 2,
		area.top + (area.bottom - area.top) / 2 + headerTextSize / 2, paint);
		paint.setTextAlign(Paint.Align.LEFT);//Back to default alignment
	}

	/**
	 * A gap-tall bar across the view under the header, drawn after the programs so rows scrolling
	 * under the header stay separated from it.
	 */
	private void drawHeaderDivider(Canvas canvas, Rect area) {
		area.left = getScrollX();
		area.top = getScrollY() + headerHeight;
		area.right = area.left + getWidth();
		area.bottom = area.top + gap;
		paint.setColor(gridColor);
		canvas.drawRect(area, paint);
	}
	
	/**
	 * The loading flag decides whether the selected row is highlighted from the start. If no row
	 * has the given _id, selectedPosition keeps its previous value; the cursor is left on the
	 * match or after the last row.
	 */
	public void setData(IptvDatabase database, Cursor cursor,int id, boolean loading) {
		this.database = database;
		database.openReadable();
		this.cursor = cursor;
		showSelection = loading;
		//Set selected channel
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			if (cursor.getInt(cursor.getColumnIndex("_id")) == id) {
				selectedPosition = cursor.getPosition();
				break;
			}
			cursor.moveToNext();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// An empty cursor draws nothing at all.
		if (cursor.getCount() > 0) {
		if (needsInitialScroll) {
			// Example with selectedPosition 5, gap 4, headerHeight 60, rowHeight 100: (5 + 64 /
			// 104) * 104 = 520, then clamped to maxScrollY.
			int sy = (selectedPosition + (gap + headerHeight) / (gap + rowHeight)) * (gap + rowHeight);
			setScrollY(sy > maxScrollY ? maxScrollY : sy);
			scrollToNow(false);
			needsInitialScroll = false;
		} else {	
		    // The visible range tracks the current scroll, so program culling, the now line and
		    // the header labels follow horizontal scrolling.
		    visibleStartTime = pixelToTime(getScrollX());
		    visibleEndTime = pixelToTime(getScrollX() + getWidth());
		    final Rect area = visibleRect;
			area.left = getScrollX();
			area.top = getScrollY();
			area.right = area.left + getWidth();
			area.bottom = area.top + getHeight();
			// Drawing order matters: later layers cover earlier ones, so the header and the now
			// button stay on top of the program cells.
			drawChannels(canvas, area);
			drawPrograms(canvas, area);
			drawTimeHeader(canvas, area);
			drawHeaderDivider(canvas, area);
			drawNowLine(canvas, area);
			drawNowButton(canvas);
		}
		// While a scroll or fling is in progress, moving the view with scrollTo invalidates it,
		// which schedules the next frame.
		if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
        }
		}
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		final int x = (int) event.getX();
		final int y = (int) event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_HOVER_MOVE:
			// Track which area the pointer is over
			inChannelColumn = getChannelColumnBounds().contains(x, y);
			inProgramArea = getProgramAreaBounds().contains(x, y);
			return true;
		case MotionEvent.ACTION_SCROLL:
			// The wheel's vertical axis drives both directions: over the channel column it scrolls
			// rows, elsewhere it moves time.
			int hScrollDistance = (int) (event.getAxisValue(MotionEvent.AXIS_VSCROLL)
					* getEpgScrollFactor());
			if (inChannelColumn) {
				// Negated so a positive axis value scrolls toward the first row; e.g. value 1.0
				// with factor 144 moves up 144 px, clamped so scrollY stays within 0..maxScrollY.
				int vScrollDistance = -hScrollDistance;
				if (getScrollY() + vScrollDistance < 0) {
					vScrollDistance = 0 - getScrollY();
				}
				int maxY = maxScrollY;
				scrollBy(0, getScrollY() + vScrollDistance > maxY ? 
				maxY - getScrollY() : vScrollDistance);
			} else {
				// Not negated here, so a positive axis value moves later in time; the shift is
				// clamped to 0..maxScrollX.
				if (getScrollX() + hScrollDistance < 0) {
					hScrollDistance = 0 - getScrollX();
				}
				int maxX = maxScrollX;
				scrollBy(getScrollX() + hScrollDistance > maxX ? 
				maxX - getScrollX() : hScrollDistance, 0);
			}
			return true;
		}

		return false;
	}

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMaxScrollY();
        updateMaxScrollX();
    }

    @Override
	public boolean onTouchEvent(MotionEvent event) {
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		final int pid = event.getPointerId(event.getActionIndex());

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The region is chosen once at touch down and governs the whole gesture, even if the
			// finger later leaves it.
			isTap = true;
			minFlingVelocity = ViewConfiguration.getMinimumFlingVelocity();
			maxFlingVelocity = ViewConfiguration.getMaximumFlingVelocity();
			if (velocityTracker == null) {
				velocityTracker = VelocityTracker.obtain();
			}
			velocityTracker.addMovement(event);
			touchDownX = x;
			touchDownY = y;
			inChannelColumn = getChannelColumnBounds().contains(x, y);
			inProgramArea = getProgramAreaBounds().contains(x, y);
			return true;
		case MotionEvent.ACTION_MOVE:
			// touchDownX and touchDownY follow each move event, so every move scrolls by the
			// offset from the previous one.
			final int dX = touchDownX - x;
			final int dY = touchDownY - y;
			touchDownX = x;
			touchDownY = y;
			final int vX = dX;
			final int vY = dY;
			velocityTracker.addMovement(event);
            velocityTracker.computeCurrentVelocity(1000);
            // Any nonzero move in the active region ends the tap; moves that start outside both
            // regions leave isTap set.
            if (vY != 0 && inChannelColumn) {
            	isTap = false;
            	final int maxY = maxScrollY;
            	// Clamps the step so scrollY stays within 0..maxScrollY, e.g. scrollY 30 and a
            	// step of -50 scrolls by -30.
            	scrollBy(0,getScrollY() + vY > maxY ? maxY - getScrollY() :
            	getScrollY() + vY < 0 ? 0 - getScrollY() : vY);
            }
            if (vX != 0 && inProgramArea) {
            	isTap = false;
            	final int maxX = maxScrollX;
            	scrollBy(getScrollX() + vX > maxX ? maxX - getScrollX() :
            	getScrollX() + vX < 0 ? 0 - getScrollX() : vX, 0);
            }
            return true;
		case MotionEvent.ACTION_UP:
			if (isTap) {
				// A tap during a fling only stops the fling.
				if (!scroller.isFinished()) {
					scroller.forceFinished(true);
					return true;
				}
				final int channelPosition = getChannelPositionAt(getScrollY() + y);
				// The channel index is -1 only for an empty cursor; otherwise it is computed from
				// the content y without range checks.
				if (channelPosition == -1 || clickListener == null) {
					return true;//Not a valid/clickable area
				}
				//Determine click target and provide listener with data
				if (getButtonBounds().contains(getScrollX() + x, getScrollY() + y)) {
					scrollToNow(true);
				} else if (inChannelColumn) {
					// Same row formula as getChannelPositionAt, clamped at zero so taps above the
					// first row select row 0.
					selectedPosition = (getScrollY() + y - gap - headerHeight) / (rowHeight + gap);
					if (selectedPosition < 0) {
						selectedPosition = 0;
					}
					refresh();
					showSelection = true;
					cursor.moveToPosition(channelPosition);
					clickListener.onChannelClick(
					cursor.getInt(cursor.getColumnIndex("_id")),
					cursor.getString(cursor.getColumnIndex("url")));
				} else if (inProgramArea) {
					final int programIndex = getProgramIndexAt(channelPosition, 
					pixelToTime(getScrollX() + x - getProgramAreaBounds().left));
					if (programIndex == -1) {
						return true;//Not a valid/clickable area
					}
					cursor.moveToPosition(channelPosition);
					// Only a program airing now is reported; taps on past or future programs do
					// nothing.
					if (isAiringNow(((List<Program>) programCache.get(channelPosition)).get(programIndex).startTime,
					((List<Program>) programCache.get(channelPosition)).get(programIndex).endTime)) {
						clickListener.onProgramClick(
						cursor.getInt(cursor.getColumnIndex("_id")),
						cursor.getString(cursor.getColumnIndex("url")));
					}
				}
			} else {
				// Velocities are capped at the system maximum and negated for the Scroller, and a
				// fling moves one axis only, chosen by the region at touch down.
				velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
				final int velocityY = (int) velocityTracker.getYVelocity(pid);
				final int velocityX = (int) velocityTracker.getXVelocity(pid);
				if (Math.abs(velocityY) > minFlingVelocity || Math.abs(velocityX) > minFlingVelocity) {
					if (inChannelColumn) {
						scroller.fling(getScrollX(), getScrollY(), 0, -velocityY, 0, 
					    maxScrollX, 0, maxScrollY);
					} else {
				    scroller.fling(getScrollX(), getScrollY(), -velocityX, 0, 0, 
					maxScrollX, 0, maxScrollY);
					}
					refresh();
				}
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			velocityTracker.recycle();
			velocityTracker = null;
			return true;
		}

		return false;
	}
	
	/**
	 * Both invalidates the drawing and requests a new layout pass.
	 */
	private void refresh() {
		invalidate();
		requestLayout();
	}

	private String formatTime(long time) {
		return timeFormat.format(time);
	}

	/**
	 * Does not subtract the gap and column offset that timeToX adds, so visibleStartTime from
	 * pixelToTime(getScrollX()) lands near the left edge of the program area.
	 */
	private long pixelToTime(int pixel) {
		return pixel * timePerPixel + dayStart;
	}
	
	/**
	 * Content y of a row's top edge; e.g. row 2 with rowHeight 100, gap 4, headerHeight 60 starts
	 * at 2 * 104 + 4 + 60 = 272.
	 */
	private int getChannelTop(int channelPosition) {
		return channelPosition * (rowHeight + gap) + gap + headerHeight;
	}

	private int getChannelPositionAt(int y) {
		int position = (y - headerHeight - gap) / (rowHeight + gap);
		return cursor.getCount() == 0 ? -1 : position;
	}
	
	/**
	 * Bounds are inclusive, so at a boundary where one program ends as the next begins, the
	 * earlier index is returned; a row never cached gives -1.
	 */
	private int getProgramIndexAt(int channelPosition, long time) {
		List<Program> programs = (List<Program>) programCache.get(channelPosition);
		if (programs != null) {
			for (int i = 0; i < programs.size(); i++) {
				Program program = programs.get(i);
				if (program.startTime <= time && program.endTime >= time) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Example at 9278 ms per pixel, gap 4, column 300: noon is 43200000 / 9278 = 4656, plus 308
	 * gives x 4964.
	 */
	private int timeToX(long time) {
		return (int) (((time - dayStart) / timePerPixel)) + gap * 2 + channelColumnWidth;
	}
	
	private boolean isAiringNow(long startTime, long endTime) {
		long now = System.currentTimeMillis();
		return now >= startTime && now  <= endTime;
	}
	
	/**
	 * True when the start or end lies in the visible range, or the program spans the entire range;
	 * both ends are inclusive.
	 */
	private boolean overlapsVisible(long startTime, long endTime) {
        return (startTime >= visibleStartTime && startTime <= visibleEndTime)
        || (endTime >= visibleStartTime && endTime <= visibleEndTime)
        || (startTime <= visibleStartTime && endTime >= visibleEndTime);
    }
	
	/**
	 * Both callbacks receive the _id and url columns of the tapped channel row; onProgramClick
	 * fires only for a program airing now.
	 */
	public interface EpgClickListener {
		public void onChannelClick(int id, String stream);
		public void onProgramClick(int id, String stream);
	}
	
	public void setEpgClickListener(EpgClickListener listener) {
		clickListener = listener;
	}
	
	/**
	 * Called after each drawPrograms pass, which runs on every draw that renders data.
	 */
	public interface EpgLoadListener {
		public void onDrawn();
	}
	
	public void setEpgLoadListener(EpgLoadListener listener) {
		loadListener = listener;
	}

	/**
	 * The database, cursor and cached programs are released together, so setData must be called
	 * again before the view is used.
	 */
	public void release() {
        if (database != null) {
            database.close();
        }
        if (clipPath != null) {
            clipPath.close();
        }
        if (cursor != null) {
            cursor.close();
        }
        if (velocityTracker != null) {
            velocityTracker.clear();
        }
        programCache.clear();
    }


}
