// Stand-in for jfeinstein10's SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib, not served by any registry).
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A menu behind the content, on the left. Shown, the menu is visible and the content is pushed
 * right by the behind width (hidden when no width was given); a tap on what is left of the
 * content closes it. With the content shown the menu is hidden. There is no dragging: the menu
 * opens and closes only through showMenu, showContent and toggle.
 */
public class SlidingMenu extends FrameLayout {

	public static final int SLIDING_WINDOW = 0;
	public static final int SLIDING_CONTENT = 1;

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	public static final int LEFT = 0;

	private final FrameLayout behind;
	private final FrameLayout above;
	private final View shadow;
	private final View contentCloser;
	private int mode = LEFT;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private int behindWidth;
	private int shadowWidth;
	private boolean slidingEnabled = true;
	private boolean menuShowing;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		shadow = new View(context);
		contentCloser = new View(context);
		contentCloser.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showContent();
			}
		});
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(shadow, new LayoutParams(0, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		applyState();
	}

	/**
	 * Puts this menu into the activity's window: SLIDING_WINDOW moves the whole window content
	 * (action bar included), SLIDING_CONTENT only the content view, above the menu.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup parent;
		if (slideStyle == SLIDING_WINDOW) {
			parent = (ViewGroup) activity.getWindow().getDecorView();
		} else {
			parent = (ViewGroup) activity.findViewById(android.R.id.content);
		}
		View content = parent.getChildAt(0);
		parent.removeView(content);
		parent.addView(this, 0, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		setContent(content);
	}

	public void setContent(View view) {
		above.removeAllViews();
		above.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		above.addView(contentCloser, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		applyState();
	}

	public void setMenu(int layoutId) {
		setMenu(LayoutInflater.from(getContext()).inflate(layoutId, behind, false));
	}

	public void setMenu(View view) {
		behind.removeAllViews();
		behind.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public View getMenu() {
		return behind.getChildCount() > 0 ? behind.getChildAt(0) : null;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return mode;
	}

	public void setTouchModeAbove(int touchMode) {
		touchModeAbove = touchMode;
	}

	public int getTouchModeAbove() {
		return touchModeAbove;
	}

	public void setSlidingEnabled(boolean enabled) {
		slidingEnabled = enabled;
	}

	public boolean isSlidingEnabled() {
		return slidingEnabled;
	}

	public void setBehindWidthRes(int resId) {
		setBehindWidth(getResources().getDimensionPixelSize(resId));
	}

	public void setBehindWidth(int width) {
		behindWidth = width;
		applyState();
	}

	public int getBehindWidth() {
		return behindWidth;
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
		applyState();
	}

	public void setShadowDrawable(int resId) {
		shadow.setBackgroundResource(resId);
	}

	public void showMenu() {
		menuShowing = true;
		applyState();
	}

	public void showContent() {
		menuShowing = false;
		applyState();
	}

	public void toggle() {
		if (menuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	private void applyState() {
		LayoutParams behindParams = (LayoutParams) behind.getLayoutParams();
		behindParams.width = behindWidth > 0 ? behindWidth : LayoutParams.MATCH_PARENT;
		behind.setLayoutParams(behindParams);
		LayoutParams aboveParams = (LayoutParams) above.getLayoutParams();
		aboveParams.leftMargin = menuShowing ? behindWidth : 0;
		aboveParams.rightMargin = -aboveParams.leftMargin;
		above.setLayoutParams(aboveParams);
		LayoutParams shadowParams = (LayoutParams) shadow.getLayoutParams();
		shadowParams.width = shadowWidth;
		shadowParams.leftMargin = Math.max(0, behindWidth - shadowWidth);
		shadow.setLayoutParams(shadowParams);

		behind.setVisibility(menuShowing ? VISIBLE : GONE);
		shadow.setVisibility(menuShowing && behindWidth > 0 ? VISIBLE : GONE);
		above.setVisibility(menuShowing && behindWidth <= 0 ? INVISIBLE : VISIBLE);
		contentCloser.setVisibility(menuShowing ? VISIBLE : GONE);
	}
}
