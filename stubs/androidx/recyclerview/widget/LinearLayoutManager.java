/*
 * Stand-in for androidx.recyclerview's LinearLayoutManager (Google's Maven repository only):
 * it tells the stand-in RecyclerView its orientation.
 */
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(orientation);
    }
}
