/*
 * Builds a VideoView in code as the whole screen, attaches playback controls, and starts streaming
 * the address from the launching intent as soon as the activity is created.
 */
package net.telrerio.android;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video of the ARG_VIDEO_URL extra full screen, with the player's controls.
 */
public class VideoActivity extends AppCompatActivity {

    public static final String ARG_VIDEO_URL = "argVideoUrl";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setMediaController(new MediaController(this));
        // Uri.parse throws a NullPointerException on null, so the extra must be set.
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra(ARG_VIDEO_URL)));
        videoView.start();
    }
}
