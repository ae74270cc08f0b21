/*
 * Binds a list of RowItem values to RecyclerView rows, each inflated from one row layout holding a
 * title text and an icon image. onCreateViewHolder and onBindViewHolder delegate to typed helpers,
 * and the holder caches both views so binding only sets text and image.
 */
package com.belrorel.uknowvamobileapp;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

public class RowAdapter extends RecyclerView.Adapter{
  /**
   * The empty default is replaced by the constructor's list, stored by reference, so item count
   * and contents follow that list.
   */
  private  List<RowItem> items = Collections.emptyList();
 private LayoutInflater inflater;

    public RowAdapter(Context context,List<RowItem> data){
        inflater = LayoutInflater.from(context);
        this.items = data;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public RowHolder  createRowHolder (ViewGroup parent, int viewType){
        View root = inflater.inflate(R.layout.listview_item_row ,parent ,false);
        return  new RowHolder(root);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only returns RowHolder.
        bindRow((RowHolder)holder, position);
    }
    public void bindRow(RowHolder holder , int position){
        RowItem current = items.get(position);
        holder.titleView.setText(current.getTitle());
        holder.iconView.setImageResource(current.getIconResId());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRowHolder(parent, viewType);
    }

    class RowHolder extends RecyclerView.ViewHolder{
        TextView titleView ;
        ImageView iconView ;
        public RowHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.txtTitle);
            iconView = (ImageView) itemView.findViewById(R.id.imgIcon);
        }
    }

}
