// Stand-in for Material's BottomNavigationView (not served): a row of the items of the menu named by
// the layout's app:menu, held in a framework menu. A tap asks the listener and checks the item
// when the listener agrees; the checked item is drawn in full, the others faded.
package com.google.android.material.bottomnavigation;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BottomNavigationView extends LinearLayout {

    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem item);
    }

    private final Menu menu;
    private final List<MenuItem> shownItems = new ArrayList<>();
    private OnNavigationItemSelectedListener listener;

    public BottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        menu = new PopupMenu(context, this).getMenu();
        // No five-item limit here; Material throws when a sixth item is added.
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            // Matches an attribute named menu in any namespace, where Material reads app:menu.
            if ("menu".equals(attrs.getAttributeName(i)))
                new MenuInflater(context).inflate(attrs.getAttributeResourceValue(i, 0), menu);
        }
        menu.setGroupCheckable(Menu.NONE, true, true);
        if (menu.size() > 0)
            menu.getItem(0).setChecked(true);
    }

    public Menu getMenu() {
        return menu;
    }

    public void setOnNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        this.listener = listener;
    }

    // The item views follow the menu, which the app may change after inflation.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        List<MenuItem> visible = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible())
                visible.add(menu.getItem(i));
        }
        if (!visible.equals(shownItems)) {
            shownItems.clear();
            shownItems.addAll(visible);
            removeAllViews();
            for (MenuItem item : visible) {
                TextView view = new TextView(getContext());
                view.setGravity(Gravity.CENTER);
                view.setText(item.getTitle());
                view.setCompoundDrawablesRelativeWithIntrinsicBounds(null, item.getIcon(), null, null);
                view.setOnClickListener(v -> {
                    if (listener == null || listener.onNavigationItemSelected(item))
                        item.setChecked(true);
                    invalidate();
                });
                addView(view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        for (int i = 0; i < shownItems.size(); i++)
            getChildAt(i).setAlpha(shownItems.get(i).isChecked() ? 1f : 0.5f);
        super.dispatchDraw(canvas);
    }
}
