/*
 * Turns taps and long presses on RecyclerView rows into calls to an OnItemClick callback carrying
 * the touched row's ViewHolder. Touch events go to a GestureDetectorCompat, whose listener finds
 * the child under the touch point and reports it if that child has an adapter position.
 */
package com.eltevo.quzhiapp.main.mainfragment;

import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class ItemOnTouchListener implements RecyclerView.OnItemTouchListener {

    private RecyclerView iRecyclerView;
    private GestureDetectorCompat iGestureDetectorCompat;
    private OnItemClick onItemClick;

    /**
     * Called for both a single tap and a long press, with nothing to tell the two apart.
     */
    public interface OnItemClick{
        void viewHolder(RecyclerView.ViewHolder viewHolder);
    }

    public ItemOnTouchListener(RecyclerView recyclerView, OnItemClick onItemClick){

        iRecyclerView = recyclerView;
        this.onItemClick = onItemClick;
        iGestureDetectorCompat = new GestureDetectorCompat(iRecyclerView.getContext(),new IGestureListener());

    }



    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        iGestureDetectorCompat.onTouchEvent(e);


    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    /**
     * Returning false leaves every event to the RecyclerView and its children, so scrolling and
     * child clicks still work while the detector only watches.
     */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

        iGestureDetectorCompat.onTouchEvent(e);
        return false;
    }

    private class IGestureListener extends GestureDetector.SimpleOnGestureListener{

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            // Null when the touch lands outside any child, such as in decoration gaps or empty
            // space below the last row. A row whose data changed since the last layout has no
            // position yet and is skipped.
            View child =iRecyclerView.findChildViewUnder(e.getX(),e.getY());

            if (child != null && iRecyclerView.getChildAdapterPosition(child) != RecyclerView.NO_POSITION) {

                RecyclerView.ViewHolder viewHolder = iRecyclerView.getChildViewHolder(child);

                onItemClick.viewHolder(viewHolder);
            }

            // The detector's result is not read in this class, so returning true does not change
            // where events go.
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {

            View child =iRecyclerView.findChildViewUnder(e.getX(),e.getY());
            // Same checks as for a tap: nothing is reported for empty space or for a row without
            // an adapter position.
            if (child !=null && iRecyclerView.getChildAdapterPosition(child) != RecyclerView.NO_POSITION){

                RecyclerView.ViewHolder viewHolder = iRecyclerView.getChildViewHolder(child);

                onItemClick.viewHolder(viewHolder);


            }
        }
    }


}
