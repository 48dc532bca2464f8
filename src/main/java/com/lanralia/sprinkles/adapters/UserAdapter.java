/*
 * Shows each user as a box with a square picture and a username. A recycled row keeps its holder
 * in the view tag. Each bind decodes the user's thumbnail from disk at a reduced sample size and
 * scales it down before display.
 */
package com.lanralia.sprinkles.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanralia.sprinkles.R;
import com.lanralia.sprinkles.kitchen.Cook;

import java.util.ArrayList;

public class UserAdapter extends BaseAdapter {

    /**
     * getCount reads its size, so it must be non-null.
     */
    private ArrayList<Cook> mUsers;
    private Context mContext;


    public UserAdapter(Context c, ArrayList<Cook> users) {
        mContext = c;
        mUsers = users;
    }

    /**
     * Returns this so the call can be chained, and it does not notify the list of the change.
     */
    public UserAdapter setUsers(ArrayList<Cook> users) {
        mUsers = users;
        return this;
    }

    @Override
    public int getCount() {
        return mUsers.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        UserHolder holder;
        Cook user = mUsers.get(position);
        if (row == null) {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            row = inflater.inflate(R.layout.user_box, parent, false);
            holder = new UserHolder();
            holder.picture = (ImageView) row.findViewById(R.id.user_picture);
            // Fixed at 175×175 raw pixels with no dp conversion, set once when the row is
            // inflated.
            holder.picture.setLayoutParams(new LinearLayout.LayoutParams(175, 175));
            holder.picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.picture.setPadding(4, 4, 4, 4);
            holder.username = (TextView) row.findViewById(R.id.user_username);
            row.setTag(holder);
        } else {
            holder = (UserHolder) row.getTag();
        }

        BitmapFactory.Options o = new BitmapFactory.Options();
        // A sample size above 1 makes the decoder skip pixels, so a large photo decodes into a
        // much smaller bitmap. This keeps memory low on every bind.
        o.inSampleSize = 5;

        Bitmap thumb = BitmapFactory.decodeFile(user.getThumbnailPath(), o);

        // The image is scaled to 85×85 without filtering and then shown center-cropped in the 175
        // px box. A missing or undecodable picture leaves the box empty.
        Bitmap previewBitmap = thumb == null ? null : Bitmap.createScaledBitmap(thumb, 85, 85, false);

        // Setting null on a recycled box clears the previous user's picture instead of leaving it
        // in place.
        holder.picture.setImageBitmap(previewBitmap);
        holder.username.setText(user.getUsername());

        return row;
    }

    static class UserHolder {
        ImageView picture;
        TextView username;
    }
}
