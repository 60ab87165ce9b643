/*
 * Draws a month timeline with two handles at fixed positions. Dragging a handle sideways moves it
 * only until release, and sets how fast its date scrolls. On touch down at most one handle is
 * picked. That handle starts a Timer task that adds days to its date while the finger is held, in
 * proportion to the drag offset. The date is clamped between the overall bounds and the other
 * handle's date. onDraw maps dates to x positions by interpolating between the two handles' dates,
 * so the timeline's scale changes with the selected range. setDateRange sets bounds and selection,
 * and getStartDate and getEndDate read the selection back.
 */
package ch.melvevan.slopetrack;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class DateRangeSlider extends FrameLayout {
	private static final long MILLIS_IN_DAY = 24*60*60*1000; // !!! may not be exact because of daylight saving !!!
	/**
	 * Fraction of the view width between each edge and its handle's centre; it also limits how far
	 * a handle can be dragged.
	 */
	private static final float BASE_W = 0.2f;
	
	private Slider mLeft, mRight;
	private long mMinStartDate, mMaxEndDate;

	private Paint mSliderContourPaint, mSliderBackgroundPaint, mBigDatePaint, mSmallDatePaint, mTimelineRectPaint, mTimelineStrokesPaint;
	private DateFormat mDateFormatter;
	
	private void initialize() {
		mLeft = new Slider();
		mRight = new Slider();
		mDateFormatter = android.text.format.DateFormat.getMediumDateFormat(getContext());
		
		float density = getResources().getDisplayMetrics().density;
		
		mSliderContourPaint = new Paint();
		mSliderContourPaint.setColor(Color.argb(64, 0, 0, 0));
		mSliderContourPaint.setShadowLayer(1.0f*density, 0, 0, Color.argb(64, 0, 0, 0));
		mSliderContourPaint.setStyle(Paint.Style.STROKE);
		mSliderContourPaint.setStrokeWidth(1.0f*density);
		mSliderContourPaint.setAntiAlias(true);
		
		mSliderBackgroundPaint = new Paint();
		mSliderBackgroundPaint.setStyle(Paint.Style.FILL);
		
		mBigDatePaint = new Paint();
		mBigDatePaint.setColor(0xFF000000);
		mBigDatePaint.setShadowLayer(0.001f, 0, 1.0f*density, 0xFFFFFFFF);
		mBigDatePaint.setTextAlign(Paint.Align.CENTER);
		mBigDatePaint.setTypeface(StyleManager.normTypeface);
		mBigDatePaint.setAntiAlias(true);
		mBigDatePaint.setTextSize(12.0f*density);
		
		mSmallDatePaint = new Paint();
		mSmallDatePaint.setColor(0xFF000000);
		mSmallDatePaint.setTextAlign(Paint.Align.CENTER);
		mSmallDatePaint.setTypeface(StyleManager.normTypeface);
		mSmallDatePaint.setAntiAlias(true);
		mSmallDatePaint.setTextSize(11.0f*density);

		mTimelineRectPaint = new Paint();
		mTimelineRectPaint.setColor(Color.argb(255, 0, 154, 44));
		
		mTimelineStrokesPaint = new Paint();
		mTimelineStrokesPaint.setColor(0xFF000000);
		mTimelineStrokesPaint.setStrokeWidth(1.0f*density);
		mTimelineStrokesPaint.setAntiAlias(true);
		
		long now = System.currentTimeMillis();
		setDateRange(now, now, now, now);
		
		setBackgroundColor(Color.argb(255, 205, 205, 205));
	}
	
	public DateRangeSlider(Context context) {
		super(context);
		initialize();
	}

	public DateRangeSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public DateRangeSlider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}
	
	/**
	 * Swaps reversed pairs and then clamps the selection into the bounds. For example, bounds
	 * 10..20 with selection 25..5 become selection 5..25, then 10..20.
	 */
	public void setDateRange(long minStartDate, long maxEndDate, long startDate, long endDate) {
		if (maxEndDate < minStartDate) {
			long tmp = maxEndDate;
			maxEndDate = minStartDate;
			minStartDate = tmp;
		}
		if (endDate < startDate) {
			long tmp = endDate;
			endDate = startDate;
			startDate = tmp;
		}
		if (startDate < minStartDate) {
			startDate = minStartDate;
		}
		if (endDate > maxEndDate) {
			endDate = maxEndDate;
		}
		this.mMinStartDate = minStartDate;
		this.mMaxEndDate = maxEndDate;
		mLeft.mDate = startDate;
		mRight.mDate = endDate;
	}

	public long getStartDate() {
		return mLeft.mDate;
	}

	public long getEndDate() {
		return mRight.mDate;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		float density = getResources().getDisplayMetrics().density;
		
		// With w = 500 the handle centres sit at 100 and 400 px.
		int SLIDER_OFFSET = (int)(w*BASE_W);
		int right = w;
		int sliderW = (int)(16.0f*density), sliderH = (int)(23.0f*density);
		// The handle top sits just below the timeline at h/2; with h = 180 it is at 90 + 20 - 1 =
		// 109.
		mLeft.setRect(SLIDER_OFFSET-sliderW/2, h/2+h/9-1, sliderW, sliderH);
		mRight.setRect(right-SLIDER_OFFSET-sliderW/2, h/2+h/9-1, sliderW, sliderH);

		// The gradient spans 0 to sliderH and MIRROR repeats it, so it shades in bands of the
		// handle height down the whole view.
		mSliderBackgroundPaint.setShader(new LinearGradient(0, 0, 0, sliderH, Color.argb(255,150,150,150), Color.argb(255,98,98,98), Shader.TileMode.MIRROR));
	}

	/**
	 * Floors to a whole multiple of MILLIS_IN_DAY counted from the epoch; 1.5 days becomes 1 day.
	 */
	private static long normalizeToDays(long date) {
		return (date/MILLIS_IN_DAY)*MILLIS_IN_DAY;
	}
	
	/**
	 * Calculates the X coordinate of the stroke corresponding to a specified date.
	 * The X coord is relative to mLeft's X coord. */
	private double strokeXForDate(long date) {
		// Milliseconds per pixel: 30 days between handles over 300 px gives 8,640,000. When both
		// dates fall on the same day this is zero, so positions become non-finite and no grid
		// stroke is drawn.
		double timeInPixel = (double)(normalizeToDays(mRight.mDate) - normalizeToDays(mLeft.mDate)) / (mRight.getOrigin() - mLeft.getOrigin());
		// The extra day shifts each stroke one day left. With the numbers above, a date 10 days
		// after the left date lands 9 days, or 90 px, right of the left origin.
		return (normalizeToDays(date) - normalizeToDays(mLeft.mDate) - MILLIS_IN_DAY) / timeInPixel;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// draw date labels for range boundaries
		float yDate = getHeight()/3.0f;
		canvas.drawText(mDateFormatter.format(mLeft.mDate), mLeft.getOrigin(), yDate, mBigDatePaint);
		canvas.drawText(mDateFormatter.format(mRight.mDate), mRight.getOrigin(), yDate, mBigDatePaint);

		// draw range on the timeline
		float yMiddle = getHeight()/2.0f;
		canvas.drawRect(mLeft.getOrigin(), yMiddle, mRight.getOrigin(), yMiddle+yMiddle/8.0f, mTimelineRectPaint);
		
		// draw main timeline
		float leftEdge = mLeft.mBaseRect.width()/2.0f, rightEdge = getWidth()-mRight.mBaseRect.width()/2.0f;
		canvas.drawLine(leftEdge, yMiddle, rightEdge, yMiddle, mTimelineStrokesPaint);
		
		// prepare "dates" for drawing the labels and grid
		Calendar c0, c;
		c0 = Calendar.getInstance();
		c = Calendar.getInstance();
		// The grid starts one range length before the left date, floored to the first of that
		// month. For a 30-day range starting 1 March, c0 is 30 January and c becomes 1 January, so
		// strokes left of the left handle are drawn too.
		c0.setTimeInMillis(mLeft.mDate-(mRight.mDate-mLeft.mDate));
		c.set(Calendar.YEAR, c0.get(Calendar.YEAR));
		c.set(Calendar.MONTH, c0.get(Calendar.MONTH));
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		
		// draw grid and labels
		float strokeX;
		// Bounds the loop by the timeline width in pixels, so it stops even if the strokes barely
		// advance.
		int maxPixelsCount = (int)Math.abs(rightEdge-leftEdge);
		strokeX = (float)(mLeft.getOrigin() + strokeXForDate(c.getTimeInMillis()));
		while ((strokeX <= (rightEdge)) && (maxPixelsCount > 0)) {
			maxPixelsCount--;
			// Strokes left of the timeline are skipped, but the loop keeps stepping by month.
			if (strokeX >= leftEdge) {
				// January strokes are twice as tall and labelled with the year.
				if (c.get(Calendar.MONTH) == Calendar.JANUARY) { // January
					canvas.drawLine(strokeX, yMiddle, strokeX, yMiddle+yMiddle/9.0f*2, mTimelineStrokesPaint);
					canvas.drawText(android.text.format.DateFormat.format("yyyy", c).toString(), strokeX,
							yMiddle+(yMiddle/9.0f)*2 + mSmallDatePaint.getTextSize(), mSmallDatePaint);
				} else {
					canvas.drawLine(strokeX, yMiddle, strokeX, yMiddle+yMiddle/9.0f, mTimelineStrokesPaint);
				}
			}
			c.add(Calendar.MONTH, 1);
			strokeX = (float)(mLeft.getOrigin() + strokeXForDate(c.getTimeInMillis()));
		}
		
		// draw the sliders
		canvas.drawPath(mLeft.mPath, mSliderBackgroundPaint);
		canvas.drawPath(mLeft.mPath, mSliderContourPaint);
		canvas.drawPath(mRight.mPath, mSliderBackgroundPaint);
		canvas.drawPath(mRight.mPath, mSliderContourPaint);
	}
	
	/**
	 * DateChangeTask runs on a Timer thread and posts this so that the redraw request runs on the
	 * UI thread.
	 */
	private final Runnable invalidateCommand = new Runnable() {
		public void run() {
			DateRangeSlider.super.invalidate();
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int)event.getX();
		int y = (int)event.getY();
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The left handle is tested first, so it wins where the touch areas overlap. The date
			// limits are fixed here: left between the minimum and the right date, right between
			// the left date and the maximum.
			if (!mLeft.isTouched(x, y, mMinStartDate, mRight.mDate)) {
				mRight.isTouched(x, y, mLeft.mDate, mMaxEndDate);
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Both handles get the release; one without a timer task only resets its shape.
			mLeft.onFingerUp();
			mRight.onFingerUp();
			invalidate();
			break;

		case MotionEvent.ACTION_MOVE:
			// A handle that was not picked on touch down ignores the move.
			mLeft.onMove(x);
			mRight.onMove(x);
			invalidate();
			break;
		
		default:
			break;
		}
		
		// Returning true for every event keeps the rest of the gesture coming to this view.
		return true;
	}
	
	/**
	 * mBaseRect is the handle's rest position; mCurrentRect and mPath follow the finger during a
	 * drag; mDate is changed by the timer task and on release.
	 */
	private class Slider {
		private Rect mBaseRect, mCurrentRect;
		private boolean mIsTouched;
		private Path mOriginalPath;
		public Path mPath;
		public long mDate;
		
		private Timer mTimer;
		private DateChangeTask mTimerTask; 
		
		public Slider() {
			mBaseRect = new Rect();
			mCurrentRect = new Rect();
			mIsTouched = false;
			mOriginalPath = new Path();
			mPath = new Path();
			mTimer = null;
			mTimerTask = null;
		}
		
		/**
		 * Sets the basic rect (it also resets the current rect to equal the base one).
		 */
		public void setRect(int x, int y, int w, int h) {
			mBaseRect.set(x, y, x+w, y+h);
			// Resetting the current rect also drops any drag offset in progress.
			mCurrentRect.set(mBaseRect);
			mOriginalPath.reset();
			mOriginalPath.moveTo(mCurrentRect.left, mCurrentRect.bottom);
			// Pentagon with its tip at top centre; the shoulders sit a fifth of the height lower, so
			// top 54 and height 23 give 58.
			mOriginalPath.lineTo(mCurrentRect.left, mCurrentRect.top+mCurrentRect.height()/5);
			mOriginalPath.lineTo(mCurrentRect.exactCenterX(), mCurrentRect.top);
			mOriginalPath.lineTo(mCurrentRect.right, mCurrentRect.top+mCurrentRect.height()/5);
			mOriginalPath.lineTo(mCurrentRect.right, mCurrentRect.bottom);
			mOriginalPath.close();
			// mPath is what gets drawn; mOriginalPath keeps the untranslated shape that every move
			// offsets from.
			mPath.set(mOriginalPath);
		}
		
		public float getOrigin() {
			return mBaseRect.exactCenterX();
		}
		
		public boolean isTouched(int x, int y, long minDate, long maxDate) {
			Rect touchRect = new Rect(mBaseRect);
			// Negative insets grow the rect by three widths sideways and one height vertically, so
			// a 16 by 23 handle gets a 112 by 69 touch area.
			touchRect.inset(-touchRect.width()*3, -touchRect.height());
			if (touchRect.contains(x, y)) {
				mIsTouched = true;
				mTimer = new Timer();
				mTimerTask = new DateChangeTask(minDate, maxDate);
				// Each touch creates its own Timer thread; the first tick comes after 300 ms, then
				// one every 200 ms.
				mTimer.scheduleAtFixedRate(mTimerTask, 300, 200);
			}
			return mIsTouched;
		}
		
		private class DateChangeTask extends TimerTask {
			long mFiredCounter;
			long mMinDate, mMaxDate;
			
			DateChangeTask(long minDate, long maxDate) {
				mFiredCounter = 0L;
				mMinDate = minDate;
				mMaxDate = maxDate;
			}
	        
			@Override
			public void run() {
				mFiredCounter++;
				// Integer division by 5: 23 px right gives 4 days per tick, -23 px gives -4, and
				// offsets under 5 px give 0.
				long speedInDays = (mCurrentRect.centerX()-mBaseRect.centerX())/5;
				mDate += speedInDays*MILLIS_IN_DAY;
				if (mDate < mMinDate) { mDate = mMinDate; }
				if (mDate > mMaxDate) { mDate = mMaxDate; }
				// run is on the Timer thread, so the redraw is handed to the UI thread.
				post(invalidateCommand);
			}
		};
		
		public void onMove(int x) {
			if (mIsTouched) {
				int offset = x-(int)getOrigin();
				// With a 500 px view and a 16 px handle this is 100 - 8 = 92, which keeps the
				// handle inside its gap to the edge.
				int halfRange = (int)((DateRangeSlider.this.getWidth()*BASE_W-mBaseRect.width()/2));
				if (offset < -halfRange) { offset = -halfRange; }
				else if (offset > (halfRange)) { offset = (halfRange); }

				mCurrentRect.offsetTo(mBaseRect.left+offset, mBaseRect.top);
				
				// Writes the translated copy into mPath and leaves mOriginalPath untouched, so
				// offsets never add up across moves.
				mOriginalPath.offset(offset, 0, mPath);
			}
		}
		
		public void onFingerUp() {
			if (mTimerTask != null) {
				// A zero counter means the finger lifted before the first tick, within 300 ms.
				if (mTimerTask.mFiredCounter == 0) {
					// Equal centres count as a move left, giving minus one day.
					long newDate = mDate + (mCurrentRect.centerX() > mBaseRect.centerX() ? MILLIS_IN_DAY : -MILLIS_IN_DAY);
					if (newDate < mTimerTask.mMinDate) {
						mDate = mTimerTask.mMinDate;
					} else if (newDate > mTimerTask.mMaxDate) {
						mDate = mTimerTask.mMaxDate;
					} else {
						mDate = newDate;
					}
				}
				mTimerTask.cancel();
				mTimerTask = null;
			}
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			mIsTouched = false;
			// The handle snaps back to its rest position.
			mCurrentRect.set(mBaseRect);
			mPath.set(mOriginalPath);
		}
	}

}
