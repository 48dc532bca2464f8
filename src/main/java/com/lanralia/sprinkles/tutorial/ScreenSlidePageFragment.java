package com.lanralia.sprinkles.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanralia.sprinkles.R;

/**
 * A fragment representing a single step in the tutorial. The fragment shows the drawable named
 * by its arguments, or the stop button and privacy warning on the final page.
 *
 * <p>This class is used by the {@link ScreenSlideActivity}.</p>
 */
public class ScreenSlidePageFragment extends Fragment {

    /**
     * The argument key for the page number this fragment represents.
     */
    public static final String ARG_PAGE = "page";
    /**
     * Argument key for the drawable resource name; the value "end" marks the final page instead of
     * an image.
     */
    public static final String ARG_DRAWABLE = "drawable";

    /**
     * The fragment's page number.
     */
    private int mPageNumber;

    private String mDrawable;

    /**
     * Factory method for this fragment class. Constructs a new fragment for the given drawable name.
     */
    public static Fragment create(String drawable) {
        Fragment fragment = new ScreenSlidePageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DRAWABLE, drawable);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the arguments Bundle that create() attaches.
        mDrawable = getArguments().getString(ARG_DRAWABLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout resource that'll be returned
        ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.fragment_screen_slide_page, container, false);

        // final tutorial screen, need to display buttons
        if (mDrawable.equals("end")) {

            // Views
            Button button = (Button) rootView.findViewById(R.id.button_stop_tutorial);
            // Only the "end" page makes the stop button and the privacy warning visible.
            button.setVisibility(View.VISIBLE);
            TextView privacyWarning = (TextView) rootView.findViewById(R.id.privacy_warning);
            privacyWarning.setVisibility(View.VISIBLE);

            // early tutorial screens, don't display button
        } else {

            // setup tutorial images
            ImageView image = (ImageView) rootView.findViewById(R.id.tutorial_image);

            // Resolves the name at runtime, e.g. "tutorial_welcome" gives the id of
            // R.drawable.tutorial_welcome; a name with no matching drawable yields 0.
            int id = getResources().getIdentifier(mDrawable, "drawable", ScreenSlideActivity.PACKAGE_NAME);


            image.setImageResource(id);
        }

        return rootView;
    }
}
