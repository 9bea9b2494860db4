/*
 * Shows an intro screen with a looping video and text slides that change every four seconds, plus
 * buttons that open login or user creation. A Timer runs slideTask off the main thread, and the
 * task posts to uiHandler so the text views change on the UI thread. onResume resets the text to
 * the welcome slide and starts the video. onDestroy cancels the timer and drops pending posts.
 */
package net.pelmevia.iot.app.main;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.wegnology.wegnology_create_user;
import net.pelmevia.iot.app.wegnology.wegnology_login;

public class welcome extends AppCompatActivity {
    Timer slideTimer;
    TimerTask slideTask;
    /**
     * Slide counter cycling 1, 2, 3 and then back to 0.
     */
    int slideIndex;
    VideoView introVideo;

    ProgressBar loadingSpinner;
    /**
     * Created with the activity on the main thread, so the runnables it receives run there.
     */
    final Handler uiHandler = new Handler();

    /**
     * Only builds the task; it begins running once onCreate schedules it on slideTimer.
     */
    public void startSlideshow() {
        slideTask = new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Each tick advances one slide: 1 shows fault analysis, 2 monitoring, and
                        // 3 the welcome text, then resets to 0 so the next tick starts over.
                        slideIndex++;

                        if (slideIndex == 1) {
                            ((TextView) findViewById(R.id.titleLabel)).setText(R.string.welcome_fault_analysis);
                            ((TextView) findViewById(R.id.description)).setText(R.string.welcome_fault_analysis_description);
                        }

                        if (slideIndex == 2) {
                            ((TextView) findViewById(R.id.titleLabel)).setText(R.string.welcome_monitoring);
                            ((TextView) findViewById(R.id.description)).setText(R.string.welcome_monitoring_description);
                        }

                        if (slideIndex == 3) {
                            ((TextView) findViewById(R.id.titleLabel)).setText(R.string.welcome_welcome);
                            ((TextView) findViewById(R.id.description)).setText(R.string.welcome_description);
                            slideIndex = 0;
                        }

                    }
                });
            }
        };
    }

    public void login(View v) {
        getSharedPreferences("User", MODE_PRIVATE);
        startActivity(new Intent(welcome.this, wegnology_login.class));
    }

    @Override
    public void onBackPressed() {

    }

    public void register(View v) {
        getSharedPreferences("User", MODE_PRIVATE);
        startActivity(new Intent(welcome.this, wegnology_create_user.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);

        slideTimer = new Timer();
        startSlideshow();
        // First slide change after 4000 ms, then every 4000 ms.
        slideTimer.schedule(slideTask, 4000, 4000);

        slideIndex = 0;

        loadingSpinner = (ProgressBar) findViewById(R.id.spinner);

        Uri video = Uri.parse("android.resource://" + getPackageName() + "/2131755008");
        introVideo = (VideoView) findViewById(R.id.videoWeg);
        introVideo.setVideoURI(video);
        // Looping is set once the player is prepared, so the video restarts on its own.
        introVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stopping the timer and removing queued runnables keeps slide updates from reaching views
        // after destruction.
        slideTimer.cancel();
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The spinner is hidden and the first slide restored whenever the screen comes back.
        loadingSpinner.setVisibility(View.INVISIBLE);

        ((TextView) findViewById(R.id.titleLabel)).setText(R.string.welcome_welcome);
        ((TextView) findViewById(R.id.description)).setText(R.string.welcome_description);

        introVideo.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
