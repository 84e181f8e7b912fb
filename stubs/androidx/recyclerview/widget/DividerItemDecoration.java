// Stand-in for AndroidX RecyclerView's DividerItemDecoration (not served): the framework ListView's
// divider between rows.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    public static final int VERTICAL = 1;

    private Drawable divider;

    /**
     * Ignores both arguments; AndroidX loads the theme's listDivider here.
     */
    public DividerItemDecoration(Context context, int orientation) {
    }

    public void setDrawable(Drawable drawable) {
        divider = drawable;
    }

    @Override
    void applyTo(RecyclerView list) {
        list.setDivider(divider);
    }
}
