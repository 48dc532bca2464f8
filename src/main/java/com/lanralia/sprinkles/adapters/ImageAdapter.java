/*
 * Serves one ImageView per path and decodes the file at that path into the view on every getView
 * call. New views are sized as a fixed square in density-independent pixels. Recycled views keep
 * that size and only get the new bitmap.
 */
package com.lanralia.sprinkles.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * Shows one picture per path, as square thumbnails, in a grid or a horizontal list.
 */
public class ImageAdapter extends BaseAdapter {

    private Context mContext;
    private String[] mThumbs;

    public ImageAdapter(Context c, String[] thumbs) {
        mContext = c;
        mThumbs = thumbs;
    }

    /**
     * Does not notify the view; the caller must do so.
     */
    public void setThumbs(String[] thumbs) {
        mThumbs = thumbs;
    }

    @Override
    public int getCount() {
        return mThumbs.length;
    }

    @Override
    public Object getItem(int position) {
        return mThumbs[position];
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids refer to whatever the paths array holds at that
        // index.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            imageView = new ImageView(mContext);
            DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
            // Converts 80dp to pixels. For example, at density 2.0 the square is 160px on each
            // side.
            int size = Math.round(80 * displayMetrics.density);
            imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(4, 4, 4, 4);
        } else {
            imageView = (ImageView) convertView;
        }
        // Decoding runs on the calling thread for every bind, with no cache. A path with no
        // decodable file gives a null bitmap, which leaves the view without an image.
        imageView.setImageBitmap(BitmapFactory.decodeFile(mThumbs[position]));
        return imageView;
    }
}
