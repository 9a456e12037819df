package com.brinovia.feasyhome.ui.adapter.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Spacing of the one-column device and group lists: 12dp at the sides, 8dp between rows.
 */
public final class DeviceDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        float density = parent.getResources().getDisplayMetrics().density;
        int side = Math.round(12 * density);
        int gap = Math.round(8 * density);
        // Only the first row gets the top gap, and every row gets it below, so rows are 8dp apart;
        // e.g. at density 2: 24px sides, 16px gap.
        outRect.set(side, parent.getChildAdapterPosition(view) == 0 ? gap : 0, side, gap);
    }
}
