/*
 * Feeds a fixed array of drawable resource ids to an AdapterView as ImageViews. getItem returns
 * the resource id, and getItemId returns the position.
 */
package com.welnevel.videodownloader.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.myboyfriendisageek.videocatcher.demo.R;

/**
 * The pictures of the advertised app.
 */
class GalleryAdapter extends BaseAdapter {
    private static final int[] PICTURES = { R.drawable.gotya };
    private final Context context;

    GalleryAdapter(Context context) {
        this.context = context;
    }

    @Override public int getCount() {
        return PICTURES.length;
    }

    @Override public Object getItem(int position) {
        return PICTURES[position];
    }

    @Override public long getItemId(int position) {
        return position;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is cast to ImageView, which holds only while this adapter makes all of
        // the view's children. When there is nothing to recycle, a new ImageView is made.
        ImageView view = convertView == null ? new ImageView(context) : (ImageView) convertView;
        view.setImageResource(PICTURES[position]);
        return view;
    }
}
