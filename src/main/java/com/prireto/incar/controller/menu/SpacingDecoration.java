package com.prireto.incar.controller.menu;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import b.c.b.c_2;

/**
 * Adds extra top space above a single item, the one at headerPosition.
 */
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
        c_2.b(outRect, "outRect");
        c_2.b(view, "view");
        c_2.b(parent, "parent");
        c_2.b(state, "state");
        // Every other item keeps the offsets it came in with, so it gets no spacing from this
        // decoration.
        if (parent.f(view) == this.headerPosition) {
            outRect.top = this.topSpacing;
        }
    }
}
