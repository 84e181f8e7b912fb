// Stand-in for AndroidX RecyclerView's ItemTouchHelper (not served): a row dragged sideways
// follows the finger; let go past half its width in an allowed direction it is swiped away and
// the callback told, otherwise it slides back. Dragging rows to reorder them is not served.
package androidx.recyclerview.widget;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class ItemTouchHelper {

    public static final int LEFT = 4;
    public static final int RIGHT = 8;

    private final Callback callback;
    private RecyclerView recyclerView;
    private int touchSlop;
    private float downX;
    private float downY;
    private View row;
    private boolean swiping;

    public ItemTouchHelper(Callback callback) {
        this.callback = callback;
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.touchHelper = this;
        touchSlop = ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop();
    }

    // Sees each touch of the list before the list does; true while a row is being swiped.
    boolean onTouchEvent(MotionEvent ev) {
        float dx = ev.getX() - downX;
        int direction = dx < 0 ? LEFT : RIGHT;
        boolean allowed = row != null
                && (callback.getSwipeDirs(recyclerView, recyclerView.getChildViewHolder(row)) & direction) != 0;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swiping = false;
                int position = recyclerView.pointToPosition((int) downX, (int) downY);
                row = position == RecyclerView.INVALID_POSITION ? null
                        : recyclerView.getChildAt(position - recyclerView.getFirstVisiblePosition());
                break;
            case MotionEvent.ACTION_MOVE:
                if (!swiping && allowed && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY))
                    swiping = true;
                if (swiping)
                    row.setTranslationX(allowed ? dx : 0);
                break;
            case MotionEvent.ACTION_UP:
                if (!swiping)
                    break;
                swiping = false;
                // Only distance decides here. AndroidX also swipes away a row flung fast enough in
                // an allowed direction, and animates the row out or back, where here it jumps.
                if (allowed && Math.abs(dx) > row.getWidth() * 0.5f) {
                    row.setTranslationX(direction == LEFT ? -row.getWidth() : row.getWidth());
                    callback.onSwiped(recyclerView.getChildViewHolder(row), direction);
                } else {
                    row.setTranslationX(0);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (swiping)
                    row.setTranslationX(0);
                swiping = false;
                break;
        }
        return swiping;
    }

    public abstract static class Callback {

        abstract int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);

        public abstract boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                RecyclerView.ViewHolder target);

        public abstract void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);
    }

    public abstract static class SimpleCallback extends Callback {

        private final int swipeDirs;

        public SimpleCallback(int dragDirs, int swipeDirs) {
            this.swipeDirs = swipeDirs;
        }

        @Override
        int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return swipeDirs;
        }
    }
}
