/*
 * Backs a list of events with one row per bowl. Each row shows the bowl's title, a grid of its
 * videos' thumbnails whose height depends on the clip count, and an edit button. Rows are recycled
 * through an EventHolder stored in the view tag, and every bind rewires the grid's adapter and
 * listeners for the current bowl. The context is cast to Activity for its inflater and to
 * MainActivity for editEvent, so it must be a MainActivity.
 */
package com.lanralia.sprinkles.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.lanralia.sprinkles.MainActivity;
import com.lanralia.sprinkles.R;
import com.lanralia.sprinkles.kitchen.Bowl;
import com.lanralia.sprinkles.kitchen.Video;

import java.util.ArrayList;

public class EventAdapter extends BaseAdapter {

    Context mContext;
    /**
     * getCount reads its length directly, so it must be non-null.
     */
    Bowl[] mEvents;
    /**
     * Replaced on every getView, so it refers only to the grid of the most recently bound row.
     */
    ImageAdapter mGridAdapter;

    public EventAdapter(Context c, Bowl[] events) {
        mContext = c;
        mEvents = events;
    }

    /**
     * Only swaps the array; the list redraws only when the caller notifies the adapter.
     */
    public void setEvents(Bowl[] events) {
        for (Bowl e : events) {
            Log.v("setting events", "event: " + e.getTitle());
        }
        mEvents = events;
    }

    @Override
    public int getCount() {
        return mEvents.length;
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
        EventHolder holder;
        // Final so the click listeners below capture this row's bowl.
        final Bowl e = mEvents[position];
        if (row == null) {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            row = inflater.inflate(R.layout.event_row, parent, false);
            holder = new EventHolder();
            holder.videos = (GridView) row.findViewById(R.id.grid_event_videos);
            holder.title = (TextView) row.findViewById(R.id.event_title);
            holder.edit = (Button) row.findViewById(R.id.button_edit_event);
            row.setTag(holder);
        } else {
            holder = (EventHolder) row.getTag();
        }

        String[] videoThumbPaths = getThumbPaths(e.getVideos());
        ViewGroup.LayoutParams params = holder.videos.getLayoutParams();
        // The grid height is set per bowl because a recycled row may come from a bowl with a
        // different number of clips.
        params.height = getHeight(e);
        holder.videos.setLayoutParams(params);
        // The inner position is the grid cell index, which matches video order because
        // getThumbPaths keeps the list order.
        holder.videos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent mediaIt = new Intent();
                mediaIt.setAction(android.content.Intent.ACTION_VIEW);
                mediaIt.setDataAndType(Uri.parse(e.getVideos().get(position).getLocalVideoPath()), "video/mp4");
                mContext.startActivity(mediaIt);
            }
        });

        mGridAdapter = new ImageAdapter(mContext, videoThumbPaths);
        holder.videos.setAdapter(mGridAdapter);
        holder.title.setText(e.getTitle());

        holder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) mContext).editEvent(e);
            }
        });

        return row;
    }

    /**
     * Keeps index i of the result aligned with video i, so grid clicks open the clip whose
     * thumbnail was tapped.
     */
    private String[] getThumbPaths(ArrayList<Video> videos) {
        int count = videos.size();
        String[] thumbPaths = new String[count];
        for (int i=0; i<count; i++) {
            thumbPaths[i] = videos.get(i).getLocalThumbnailPath();
        }
        return thumbPaths;
    }

    /**
     * Example: 0 clips gives 0 dp, 1 to 4 clips give 3×30 = 90 dp, and 5 or more give 180 dp,
     * before conversion to pixels.
     */
    private int getHeight(Bowl e) {
        int numRows = 3;
        int numClips = e.getVideos().size();
        int unpaddedHeight;
        if (numClips == 0) {
            unpaddedHeight = 0;
        } else if (numClips <= 4) {
            unpaddedHeight = numRows * 30;
        } else {
            unpaddedHeight = (int) (2.0 * numRows * 30);
        }
        return dpToPx(unpaddedHeight);
    }

    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        // Scales by horizontal dpi over the 160 dpi baseline in float math. For example, xdpi 320
        // gives a factor of 2, so 90 dp becomes 180 px.
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    static class EventHolder {
        GridView videos;
        TextView title;
        Button edit;
    }
}
