/*
 * Draws a centred row of dots for a ViewPager by taking the pager's single page-change listener
 * slot and passing every callback on to an optional outer listener. currentPage is set by
 * setCurrentItem and by onPageSelected, and each change redraws. The dot count is read from the
 * pager's adapter on every measure and draw, so notifyDataSetChanged must be called when the page
 * count changes.
 */
package com.daltator.wififree.walkthrough;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots centred in the view, one per pager page; the current page's dot is filled and the
 * others are outlined.
 */
public class CirclePageIndicator extends View implements PageIndicator {

	private static final float RADIUS_DP = 4f;
	private static final float SPACING_DP = 8f;

	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;
	private final float spacing;

	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private int currentPage;

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		// Sizes are in dp scaled by display density: at density 2 the radius is 8 px and the
		// spacing 16 px.
		radius = RADIUS_DP * density;
		spacing = SPACING_DP * density;
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(Color.rgb(0x2E, 0x86, 0xD1));
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(density);
		strokePaint.setColor(Color.GRAY);
	}

	@Override
	public void setViewPager(ViewPager view) {
		if (viewPager == view) {
			return;
		}
		if (viewPager != null) {
			// The old pager is detached so it stops reporting page changes to this view.
			viewPager.setOnPageChangeListener(null);
		}
		viewPager = view;
		// Code that needs page events from this pager must register through
		// setOnPageChangeListener here, since this call takes the pager's slot.
		viewPager.setOnPageChangeListener(this);
		requestLayout();
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		// Needs setViewPager first, as viewPager is dereferenced.
		viewPager.setCurrentItem(item);
		currentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		requestLayout();
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		invalidate();
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}

	private int getPageCount() {
		if (viewPager == null || viewPager.getAdapter() == null) {
			return 0;
		}
		return viewPager.getAdapter().getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getPageCount();
		// With 3 pages at density 2 and no padding: 3*2*8 + 2*16 + 1 = 81 px wide and 2*8 + 1 = 17
		// px high; the int cast drops any fraction.
		int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius
				+ Math.max(0, count - 1) * spacing + 1);
		int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 1);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getPageCount();
		if (count == 0) {
			return;
		}
		float step = 2 * radius + spacing;
		float rowWidth = count * 2 * radius + (count - 1) * spacing;
		// left is the centre of the first dot: left padding plus half the spare width plus one
		// radius. With width 121 and rowWidth 80, left is 28.5 and step 32, giving centres 28.5,
		// 60.5 and 92.5.
		float left = getPaddingLeft()
				+ (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2 + radius;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++) {
			float cx = left + i * step;
			// A currentPage outside 0 to count-1 leaves every dot outlined.
			canvas.drawCircle(cx, cy, radius, i == currentPage ? fillPaint : strokePaint);
		}
	}
}
