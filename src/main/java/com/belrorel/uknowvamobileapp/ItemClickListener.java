/*
 * Callbacks for a tap or long press on a list row position.
 */
package com.belrorel.uknowvamobileapp;

import android.view.View;

public interface  ItemClickListener {
    public void onItemClick(View v, int position);
    public void onItemLongClick(View view, int position);
}
