/*
 * Turns raw RecyclerView touches into row callbacks by feeding events through a GestureDetector.
 * onInterceptTouchEvent reports onItemClick with the adapter position of the child under the touch
 * when the detector reports a completed tap, and long presses are reported from the detector's
 * onLongPress. Touches are never intercepted, so rows still receive their own events.
 */
package com.belrorel.uknowvamobileapp;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
    private GestureDetector gestureDetector;
    private ItemClickListener listener ;

    public RecyclerTouchListener(Context context, final RecyclerView recyclerView
            , final ItemClickListener listener ) {
        Log.d("Touch", "constructor called");
        this.listener = listener ;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                Log.d("touch", "onSingleTapUp") ;
                return true ;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Finds the row under the press point; no callback when the press falls between
                // rows or no listener was given.
                View childView = recyclerView.findChildViewUnder(e.getX(), e.getY()) ;
                if(childView != null && listener != null)
                {
                    listener.onItemLongClick(childView, recyclerView.getChildAdapterPosition(childView)) ;
                    Log.d("touch", "onLongPress" + e) ;
                }
                super.onLongPress(e);
            }
        } ) ;
    }



    /*
    This method is called when we dispatch touch event .it
     returns whether motion event should be intercepted or not
     */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        Log.d("Touch", "onInterceptTouchEvent called" + gestureDetector.onTouchEvent(e) + " " + e) ;
        View child = rv.findChildViewUnder(e.getX(), e.getY()) ;
        // The detector returns true on the up event of a tap, through onSingleTapUp; a null child,
        // such as a touch between rows, is ignored.
        if(child != null && listener != null && gestureDetector.onTouchEvent(e))
        {
            listener.onItemClick(child, rv.getChildAdapterPosition(child));

        }
        // Returning false leaves the event to the list and its children as normal.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        Log.d("Touch", "onTouchEvent called" + gestureDetector.onTouchEvent(e) + " " + e) ;
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }
}
