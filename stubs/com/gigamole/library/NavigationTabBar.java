// Stand-in for gigamole's NavigationTabBar: a row of tabs (icon over title), one per Model, tied to
// a ViewPager. Tapping a tab selects its page; swiping the pager moves the selection. The selected
// tab is drawn in its model's colour, the others in the inactive colour and half transparent.
package com.gigamole.library;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class NavigationTabBar extends LinearLayout {
    private ArrayList<Model> models = new ArrayList<Model>();
    private ViewPager viewPager;
    private int inactiveColor;
    private int selected = -1;
    private OnTabBarSelectedIndexListener listener;

    public NavigationTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setModels(ArrayList<Model> models) {
        this.models = models;
        removeAllViews();
        for (int i = 0; i < models.size(); i++) {
            final int index = i;
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setText(models.get(i).title);
            tab.setCompoundDrawablesWithIntrinsicBounds(null, models.get(i).icon, null, null);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(index);
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        paintTabs();
    }

    public void setViewPager(ViewPager viewPager, int index) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position != selected && position < models.size())
                    select(position);
            }
        });
        select(index);
    }

    public void setInactiveColor(int inactiveColor) {
        this.inactiveColor = inactiveColor;
        paintTabs();
    }

    public void setOnTabBarSelectedIndexListener(OnTabBarSelectedIndexListener listener) {
        this.listener = listener;
    }

    private void select(int index) {
        Model model = models.get(index);
        if (listener != null)
            listener.onStartTabSelected(model, index);
        selected = index;
        paintTabs();
        if (viewPager != null && viewPager.getCurrentItem() != index)
            viewPager.setCurrentItem(index);
        // In this stub both listener calls come back to back within the same select call, while
        // the gigamole tab bar calls onEndTabSelected only once its selection animation has
        // finished.
        if (listener != null)
            listener.onEndTabSelected(model, index);
    }

    private void paintTabs() {
        for (int i = 0; i < getChildCount() && i < models.size(); i++) {
            TextView tab = (TextView) getChildAt(i);
            int color = i == selected ? models.get(i).color : inactiveColor;
            tab.setTextColor(color);
            tab.setAlpha(i == selected ? 1f : 0.5f);
            if (models.get(i).icon != null)
                models.get(i).icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    public static class Model {
        final Drawable icon;
        final int color;
        final String title;

        public Model(Drawable icon, int color, String title) {
            this.icon = icon == null ? null : icon.mutate();
            this.color = color;
            this.title = title;
        }

        public void hideBadge() {
            // This tab bar shows no badges, so there is none to hide.
        }
    }

    public interface OnTabBarSelectedIndexListener {
        void onStartTabSelected(Model model, int index);

        void onEndTabSelected(Model model, int index);
    }
}
