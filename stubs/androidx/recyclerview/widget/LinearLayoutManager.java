// Stand-in for AndroidX RecyclerView's LinearLayoutManager (not served): the vertical layout that
// the RecyclerView stand-in, a ListView, always has.
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }
}
