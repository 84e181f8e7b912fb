// Stand-in for AndroidX RecyclerView (not served): a framework ListView, whose rows are the
// adapter's view holders, created, recycled and bound as the list scrolls.
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

public class RecyclerView extends ListView {

    private Adapter<?> adapter;
    ItemTouchHelper touchHelper;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // A ListView lays its rows out as a vertical LinearLayoutManager does.
    public void setLayoutManager(LayoutManager layoutManager) {
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decoration.applyTo(this);
    }

    public void setAdapter(Adapter<?> adapter) {
        this.adapter = adapter;
        // A null adapter throws here, where AndroidX accepts null to clear the list.
        setAdapter(adapter.rows);
    }

    public int getChildLayoutPosition(View child) {
        return getPositionForView(child);
    }

    ViewHolder getChildViewHolder(View child) {
        return adapter.holders.get(child);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return touchHelper != null && touchHelper.onTouchEvent(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return touchHelper != null && touchHelper.onTouchEvent(ev) || super.onTouchEvent(ev);
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        final Map<View, VH> holders = new HashMap<>();

        final BaseAdapter rows = new BaseAdapter() {
            @Override
            public int getCount() {
                return getItemCount();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Every holder is made with view type 0, since this adapter has no
                // getItemViewType. AndroidX passes each item's own type.
                VH holder = convertView == null ? onCreateViewHolder(parent, 0) : holders.get(convertView);
                holders.put(holder.itemView, holder);
                holder.position = position;
                holder.itemView.setTranslationX(0); // a swiped row comes back when bound again
                onBindViewHolder(holder, position);
                return holder.itemView;
            }
        };

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            rows.notifyDataSetChanged();
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;
        int position;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /**
         * Gives the position from the row's last bind. AndroidX gives NO_POSITION after
         * notifyDataSetChanged until the next layout.
         */
        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {
    }

    public abstract static class ItemDecoration {

        abstract void applyTo(RecyclerView list);
    }
}
