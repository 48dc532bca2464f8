/*
 * Shows one bowl's sprinkle and lets the user share it. onCreate loads the bowl named by the
 * launching intent. It either bakes the bowl's batter on a background thread behind a progress
 * view, or goes straight to revealing the share bar, title and cake video. Turning on the Facebook
 * toggle opens a session when the device holds a Facebook account. The Done action then uploads
 * the cake video if the active session has publish_actions, and otherwise returns to MainActivity.
 * Every message goes through one shared mToast, and each new message cancels the previous one.
 */
package com.lanralia.sprinkles;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.lanralia.sprinkles.data.Constants;
import com.lanralia.sprinkles.data.LocalClient;
import com.lanralia.sprinkles.kitchen.Batter;
import com.lanralia.sprinkles.kitchen.Bowl;
import com.lanralia.sprinkles.kitchen.Oven;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

/**
 * An activity for seeing and sharing sprinkles
 *
 */
public class ShareSprinkleActivity extends Activity {

    /**
     * Attached to the login button once the me-request returns a user; hasPublishPermission checks
     * the session for the same string.
     */
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");

    /**
     * Loaded once in onCreate from the uid extra; the title, video path, edit intent and upload
     * file all read from it.
     */
    private Bowl mBowl;
    /**
     * Created blank in onCreate so the cancel() calls that come before every makeText always have
     * an object to act on.
     */
    private Toast mToast;
    /**
     * Starts false and is flipped only by toggleFacebook; the Done action reads it to choose
     * between uploading and just going back to MainActivity.
     */
    private boolean toFacebook;
    /**
     * Read from the intent with a default of true, so a caller that omits the extra gets a bake
     * before the video shows.
     */
    private boolean mBake;

    // UI references.
    private View mBakeStatusView;
    /**
     * Looked up only on the baking path; on the non-baking path it and mBakeStatusView stay null
     * and showProgress is never called.
     */
    private TextView mBakeStatusMessageView;
    /**
     * Assigned in showAndPlayCake, which runs either directly from onCreate or after the bake
     * finishes.
     */
    private VideoView mVideoView;
    /**
     * Looked up in onCreate and passed to authorizeFacebook, which sets its publish permissions
     * once a user is known.
     */
    LoginButton authButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_sprinkle);
        setupActionBar();

        mBowl = LocalClient.getBowl(getIntent().getStringExtra("yodawgi'mtheuidfordatbowlyouwant"));
        // whether or not we should be preparing the sprinkle
        mBake = getIntent().getBooleanExtra("yodawgimmaletchuknowifyoushouldbakemeacakenow", true);

        // set sprinkle title
        TextView title = (TextView) findViewById(R.id.sprinkle_title);
        title.setText(mBowl.getTitle());

        // show the video
        if (mBake) {
            // The status views must be found before showProgress(true), because showProgress
            // dereferences mBakeStatusView.
            Batter batter = LocalClient.getBatter(mBowl);
            mBakeStatusView = findViewById(R.id.bake_status);
            mBakeStatusMessageView = (TextView) findViewById(R.id.bake_status_message);
            mBakeStatusMessageView.setText(R.string.bake_status_message);
            showProgress(true);
            // The video is shown from onPostExecute rather than here, so playback starts only
            // after Oven.bake has produced the file at the cake video path.
            new BakeCakeTask().execute(batter);
        } else {
            // Without baking, the cake video is expected to already exist at the path Constants
            // gives for this bowl.
            showAndPlayCake();
        }

        mToast = new Toast(this);
        toFacebook = false;

        authButton = (LoginButton) findViewById(R.id.auth_facebook);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share_sprinkle, menu);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.v("onActivityResult", "here");
        // Passes the login result back to the active session, so the session opened in
        // authorizeFacebook can reach its StatusCallback.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * Set up the {@link android.app.ActionBar}.
     */
    private void setupActionBar() {
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up starts EditBowlActivity for the same bowl uid instead of popping the back
                // stack.
                Intent editIntent = new Intent(this, EditBowlActivity.class);
                editIntent.putExtra("yodawgi'mtheuidfordatbowlyouwant", mBowl.getUid());
                startActivity(editIntent);
                return true;
            case R.id.action_done:
                // Both Done paths start a new activity and then fall through to the superclass
                // call below.
                if (toFacebook) {
                    uploadToFacebook();
                } else {
                    Intent intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Show the cake video and have it play.
     */
    private void showAndPlayCake() {
        // show the bar below
        LinearLayout shareBar = (LinearLayout) findViewById(R.id.share_bar);
        shareBar.setVisibility(View.VISIBLE);

        // show the title
        TextView title = (TextView) findViewById(R.id.sprinkle_title);
        title.setVisibility(View.VISIBLE);

        // show the video
        mVideoView = (VideoView) findViewById(R.id.sprinkle);
        mVideoView.setVisibility(View.VISIBLE);
        String cakePath = Constants.getCakeVideoPath(mBowl);
        mVideoView.setVideoPath(cakePath);
        MediaController preview = new MediaController(this);
        mVideoView.setMediaController(preview);
        mVideoView.requestFocus();
        mVideoView.start();
    }

    /**
     * Shows or hides the baking progress UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private void showProgress(final boolean show) {

        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            // A short system animation time drives the fade in both directions.
            int shortAnimTime = getResources().getInteger(
                    android.R.integer.config_shortAnimTime);

            // The view is made visible before the fade so a fade-in can be seen; when hiding, the
            // listener sets GONE only after the alpha reaches 0.
            mBakeStatusView.setVisibility(View.VISIBLE);
            mBakeStatusView.animate().setDuration(shortAnimTime)
                    .alpha(show ? 1 : 0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mBakeStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
                        }
                    });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mBakeStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Bake the sprinkle on a background thread.
     */
    private class BakeCakeTask extends AsyncTask<Batter, Void, String> {
        @Override
        protected String doInBackground(Batter... batters) {
            // Only the first batter is baked; onCreate passes exactly one.
            Batter batter = batters[0];
            Oven.bake(batter);
            // The uid is handed to onPostExecute, which ignores it and reads the path from mBowl
            // instead.
            return batter.getUid();
        }

        @Override
        protected void onPostExecute(final String cakeUid) {
            // Runs on the UI thread, so the progress view can be hidden and the video started
            // here.
            showProgress(false);
            showAndPlayCake();
        }
    }

    /**
     * Called when the FACEBOOK button is clicked
     * @param v
     */
    public void toggleFacebook(View v) {
        // Authorization happens only when the toggle turns on; turning it off only changes the
        // button's background and leaves any open session as it is.
        toFacebook = !toFacebook;
        if (toFacebook) {
            authorizeFacebook(authButton);
            Button fbButton = (Button) findViewById(R.id.button_facebook);
            fbButton.setBackgroundResource(R.drawable.ic_facebook_color);
        } else {
            Button fbButton = (Button) findViewById(R.id.button_facebook);
            fbButton.setBackgroundResource(R.drawable.ic_facebook);
        }
    }

    /**
     * Called when the TWITTER button is clicked
     * @param v
     */
    public void toggleTwitter(View v) {
        // TODO: power up Twitter
        mToast.cancel();
        mToast = Toast.makeText(this, "Twitter uploading coming soon!", Toast.LENGTH_SHORT);
        mToast.show();
    }

    /**
     * Called when the YOUTUBE button is clicked
     * @param v
     */
    public void toggleYouTube(View v) {
        // TODO: power up YouTube
        mToast.cancel();
        mToast = Toast.makeText(this, "YouTube uploading coming soon!", Toast.LENGTH_SHORT);
        mToast.show();
    }

    /**
     * Called when the TUMBLR button is clicked
     * @param v
     */
    public void toggleTumblr(View v) {
        // TODO: power up Tumblr
        mToast.cancel();
        mToast = Toast.makeText(this, "Tumblr uploading coming soon!", Toast.LENGTH_SHORT);
        mToast.show();
    }

    /**
     * Authorize Facebook
     * @param authButton
     */
    private void authorizeFacebook(final LoginButton authButton) {
        Log.v("authorizeFacebook", "starting authorization");

        // Get account information from the phone
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.facebook.auth.login");
        // Only the count of accounts of this type matters; the first one's name is only logged.
        if (accounts.length > 0) {
            // Facebook account recorded on the phone. Authorize everything.
            Log.v("authorizeFacebook", "found an account: " + accounts[0].name);

            // Passing true lets the SDK show its login UI; the result comes back through
            // onActivityResult.
            Session.openActiveSession(this, true, new Session.StatusCallback() {
                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    Log.v("authorizeFacebook", "call");
                    Log.v("authorizeFb", "session: " + session.toString());
                    Log.v("authorizeFb", "state: " + state.toString());
                    // Only an opened session goes on to fetch the user; any other state just logs.
                    if (session.isOpened()) {
                        Log.v("authorizeFacebook", "session is Opened");
                        Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
                            @Override
                            public void onCompleted(GraphUser user, Response response) {
                                Log.v("authorizeFacebook", "response is " + response.toString());
                                if (user != null) {
                                    Log.v("testAccounts", "Facebook is authorized.");
                                    // This only sets the permissions the login button will
                                    // request; uploadToFacebook still checks the session's own
                                    // permission list.
                                    authButton.setPublishPermissions(PERMISSIONS);
                                }
                            }
                        });
                    }
                }
            });
        } else {
            // No Facebook account on this device
            mToast.cancel();
            mToast = Toast.makeText(this, "You don't have a Facebook account associated with this phone", Toast.LENGTH_SHORT);
            mToast.show();
        }
    }

    /**
     * Upload the sprinkle to Facebook
     * @return always false
     */
    public boolean uploadToFacebook() {
        // Without publish_actions on the active session, nothing is sent and the user just sees
        // the failure toast.
        if (hasPublishPermission()) {
            try {
                File cakeVideo = new File(Constants.getCakeVideoPath(mBowl));
                // Throws FileNotFoundException when the baked video is missing; in that case the
                // user is told and the screen stays open.
                Request request = Request.newUploadVideoRequest(
                        Session.getActiveSession(),
                        cakeVideo,
                        new Request.Callback() {
                            @Override
                            public void onCompleted(Response response) {
                                Log.v("uploadToFacebook", "uploaded!!");
                                mToast.cancel();
                                mToast = Toast.makeText(ShareSprinkleActivity.this, "Facebook upload complete", Toast.LENGTH_SHORT);
                                mToast.show();
                            }
                        });
                // Sent asynchronously: the user is taken to MainActivity at once, and the
                // completion toast comes later from the callback.
                request.executeAsync();
                mToast.cancel();
                mToast = Toast.makeText(this, "Uploading to Facebook", Toast.LENGTH_SHORT);
                mToast.show();
                startMainActivity();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                mToast.cancel();
                mToast = Toast.makeText(this, "Can't upload to Facebook", Toast.LENGTH_SHORT);
                mToast.show();
            }
        } else {
            Log.v("uploadToFacebook", "No publish permission");
            mToast.cancel();
            mToast = Toast.makeText(this, "Can't upload to Facebook", Toast.LENGTH_SHORT);
            mToast.show();
        }
        // The caller in onOptionsItemSelected ignores this value.
        return false;
    }

    /**
     * Check whether there is an active Facebook session with publish permissions granted
     * @return true if there is an active session and publish permissions are granted, false otherwise
     */
    private boolean hasPublishPermission() {
        Session session = Session.getActiveSession();
        // A missing session counts as no permission.
        return session != null && session.getPermissions().contains("publish_actions");
    }

    /**
     * Starts MainActivity without finishing this activity.
     */
    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }
}
