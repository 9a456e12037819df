package com.brinovia.feasyhome.ui.adapter.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Spacing of the two-column node grid: 6dp around each card, so cards are 12dp apart.
 */
public final class NodeDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        // Each card gets 6dp on all sides, so two neighbours are 12dp apart; e.g. at density 3
        // each side is 18px.
        int half = Math.round(6 * parent.getResources().getDisplayMetrics().density);
        outRect.set(half, half, half, half);
    }
}
