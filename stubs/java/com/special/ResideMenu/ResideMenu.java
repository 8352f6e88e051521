// Stand-in for AndroidResideMenu (com.special.ResideMenu): a side menu wrapped around an activity's content.
// attachToActivity moves the window's content into this layout; openMenu shrinks and shifts the content aside and
// shows the panel of added items, closeMenu (or a tap on the shrunken content) restores it. No swipe gestures.
package com.special.ResideMenu;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class ResideMenu extends FrameLayout {
    public static final int DIRECTION_LEFT = 0;
    public static final int DIRECTION_RIGHT = 1;

    public interface OnMenuListener {
        void openMenu();

        void closeMenu();
    }

    private final LinearLayout[] menus = new LinearLayout[2];
    private final View shield;
    private View content;
    private OnMenuListener listener;
    private float scale = 0.5f;

    public ResideMenu(Context context) {
        super(context);
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        for (int d = 0; d < 2; d++) {
            menus[d] = new LinearLayout(context);
            menus[d].setOrientation(LinearLayout.VERTICAL);
            menus[d].setGravity(Gravity.CENTER_VERTICAL | (d == DIRECTION_LEFT ? Gravity.START : Gravity.END));
            menus[d].setPadding(pad, pad, pad, pad);
            ScrollView scroll = new ScrollView(context);
            scroll.setFillViewport(true);
            scroll.addView(menus[d]);
            scroll.setVisibility(GONE);
            addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        shield = new View(context);
        shield.setVisibility(GONE);
        shield.setOnClickListener(v -> closeMenu());
    }

    public void attachToActivity(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        content = decor.getChildAt(0);
        decor.removeViewAt(0);
        TypedValue bg = new TypedValue();
        // the content must stay opaque over the menu: give it the window background when it has none
        if (content.getBackground() == null && activity.getTheme().resolveAttribute(android.R.attr.windowBackground, bg, true)) {
            if (bg.resourceId != 0) content.setBackgroundResource(bg.resourceId);
            else content.setBackgroundColor(bg.data);
        }
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(shield, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        decor.addView(this, 0, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenuListener(OnMenuListener listener) {
        this.listener = listener;
    }

    /** A drawable or colour resource shown behind the menu. */
    public void setBackground(int resId) {
        setBackgroundResource(resId);
    }

    public void setScaleValue(float scale) {
        this.scale = scale;
    }

    /** This stand-in has no swipe gestures (the menu opens through openMenu only), so there is nothing to turn off. */
    public void setSwipeDirectionDisable(int direction) {
    }

    public void addMenuItem(ResideMenuItem item, int direction) {
        menus[direction].addView(item);
    }

    public void openMenu(int direction) {
        ((View) menus[direction].getParent()).setVisibility(VISIBLE);
        ((View) menus[1 - direction].getParent()).setVisibility(GONE);
        // the shrunken content's near edge lands at 60% of the width
        float shift = getWidth() * (0.6f - (1 - scale) / 2f);
        for (View v : new View[]{content, shield}) {
            v.setScaleX(scale);
            v.setScaleY(scale);
            v.setTranslationX(direction == DIRECTION_LEFT ? shift : -shift);
        }
        shield.setVisibility(VISIBLE);
        if (listener != null) listener.openMenu();
    }

    public void closeMenu() {
        for (View v : new View[]{content, shield}) {
            v.setScaleX(1f);
            v.setScaleY(1f);
            v.setTranslationX(0f);
        }
        shield.setVisibility(GONE);
        for (LinearLayout m : menus) ((View) m.getParent()).setVisibility(GONE);
        if (listener != null) listener.closeMenu();
    }
}
