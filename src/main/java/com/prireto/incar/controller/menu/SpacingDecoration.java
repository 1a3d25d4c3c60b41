/*
 * RecyclerView decoration that adds top spacing, in pixels, above the one item whose adapter
 * position equals headerPosition. Every other item's offsets are left as they were passed in.
 */
package com.prireto.incar.controller.menu;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

public final class SpacingDecoration
extends RecyclerView.ItemDecoration {
    private final int headerPosition;
    private final int topSpacing;

    public SpacingDecoration(int topSpacing, int headerPosition) {
        this.topSpacing = topSpacing;
        this.headerPosition = headerPosition;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        Objects.requireNonNull(outRect, "outRect");
        Objects.requireNonNull(view, "view");
        Objects.requireNonNull(state, "state");
        // Only the top edge is set, so left, right and bottom keep whatever values RecyclerView
        // passed.
        if (parent.getChildAdapterPosition(view) == this.headerPosition) {
            outRect.top = this.topSpacing;
        }
    }
}
