/*
 * Binds a list of bowls to rows that each play the bowl's baked cake video under its title. Each
 * row also has edit and share buttons. Tapping the title or share calls
 * MainActivity.shareSprinkleWithoutBaking, and edit calls MainActivity.editEvent, so the context
 * must be a MainActivity. Views are recycled through a SprinkleHolder kept in the row's tag.
 */
package com.lanralia.sprinkles.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.lanralia.sprinkles.MainActivity;
import com.lanralia.sprinkles.R;
import com.lanralia.sprinkles.data.Constants;
import com.lanralia.sprinkles.kitchen.Bowl;

import java.util.ArrayList;

/**
 * SprinkleAdapter controls the data associated with the list of sprinkles. It also specifies how 
 * each sprinkle should be displayed in the list.
 *
 */
public class SprinkleAdapter extends BaseAdapter {

    Context mContext;
    ArrayList<Bowl> mEvents;
    /**
     * Applied to the video only when a row is first inflated, so it has to be set through
     * setParams before the list draws; later changes leave existing rows unchanged.
     */
    LinearLayout.LayoutParams mParams;

    public SprinkleAdapter(Context c, ArrayList<Bowl> events) {
        mContext = c;
        mEvents = events;
    }

    /**
     * Replaces the list reference only; the caller must notify the adapter for the rows to
     * refresh.
     */
    public void setSprinkles(ArrayList<Bowl> events) {
        mEvents = events;
    }

    public void setParams(LinearLayout.LayoutParams params) { mParams = params; }
    @Override
    public int getCount() {
        return mEvents.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        SprinkleHolder holder;
        // Final so the three click listeners capture this row's bowl.
        final Bowl e = mEvents.get(position);
        if (row == null) {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            row = inflater.inflate(R.layout.sprinkle_row, parent, false);
            holder = new SprinkleHolder();
            holder.video = (VideoView) row.findViewById(R.id.sprinkle_video);
            holder.video.setLayoutParams(mParams);
            holder.title = (TextView) row.findViewById(R.id.sprinkle_title);
            holder.edit = (Button) row.findViewById(R.id.button_edit_sprinkle);
            holder.share = (Button) row.findViewById(R.id.button_share_sprinkle);
            row.setTag(holder);
        } else {
            holder = (SprinkleHolder) row.getTag();
        }

        // Reads the same bowl as e, so the video path and the title always match.
        String cakePath = Constants.getCakeVideoPath(mEvents.get(position));
        holder.video.setVideoPath(cakePath);
        holder.video.requestFocus();
        // Every bind starts playback, so each visible row plays its own clip.
        holder.video.start();

        holder.title.setText(e.getTitle());
        // The title and the share button lead to the same action.
        holder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) mContext).shareSprinkleWithoutBaking(e);
            }
        });

        holder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) mContext).editEvent(e);
            }
        });

        holder.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) mContext).shareSprinkleWithoutBaking(e);
            }
        });

        return row;
    }

    static class SprinkleHolder {
        VideoView video;
        TextView title;
        Button edit;
        Button share;
    }
}
