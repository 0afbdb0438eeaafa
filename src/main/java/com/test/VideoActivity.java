/*
 * Plays the video named by the launching intent in a VideoView built in code, using the "title"
 * extra as the window title and adding standard playback controls.
 */
package main.java.com.test;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

//播放页面：显示标题，播放url
public class VideoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        VideoView videoView = new VideoView(this);
        videoView.setMediaController(new MediaController(this));
        // A missing "url" extra makes Uri.parse throw, so every launcher must supply it.
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
        setContentView(videoView);
        videoView.start();
    }
}
