/*
 * Pads each row by spaceItem pixels on the left, right and bottom, and on top for every row but
 * the first. Between rows one bottom and the next top add up: spacing 4 leaves 8 pixels.
 */
package com.eltevo.quzhiapp.main.mainfragment;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private int spaceItem;

    public SpaceItemDecoration(int spaceItem){

        this.spaceItem = spaceItem;

    }


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = spaceItem;
        outRect.right = spaceItem;
        outRect.bottom = spaceItem;
        if (parent.getChildLayoutPosition(view) !=0) {
            outRect.top = spaceItem;
        }else {
            outRect.top = 0;
        }


    }



}
