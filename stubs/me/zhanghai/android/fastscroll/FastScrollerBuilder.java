// Stand-in for AndroidFastScroll's FastScrollerBuilder (not served): the framework list's own fast
// scroller (the RecyclerView stand-in is a ListView).
package me.zhanghai.android.fastscroll;

import android.widget.AbsListView;

public class FastScrollerBuilder {

    private final AbsListView list;

    public FastScrollerBuilder(AbsListView list) {
        this.list = list;
    }

    // The framework's fast scroller has one look of its own.
    public FastScrollerBuilder useMd2Style() {
        return this;
    }

    /**
     * Returns nothing here, where the library returns its FastScroller.
     */
    public void build() {
        list.setFastScrollEnabled(true);
    }
}
