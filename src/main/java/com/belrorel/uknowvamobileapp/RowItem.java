/*
 * Plain data for one list row: a title, empty by default, and an icon resource id, zero until set.
 */
package com.belrorel.uknowvamobileapp;

class RowItem {
    private String title = "";
    private int iconResId = 0;

    public int getIconResId() {
        return iconResId;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public void setTitle(String item){
        title = item;
    }

    public String getTitle(){
        return title;
    }

}
