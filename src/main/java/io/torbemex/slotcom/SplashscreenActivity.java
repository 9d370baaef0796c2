/*
 * Shows a splash screen, then hands off to FullscreenActivity along with any deep-link "redeem"
 * value. onCreate reads the launching intent's URI before loading the layout. onPostCreate starts
 * two timers through scheduleHide: one hides the app chrome after 100 ms, the other launches the
 * main screen after 2000 ms. Hiding happens in two stages, first the action bar and then the
 * system bars 300 ms later, and onDestroy cancels any pending launch.
 */
package io.torbemex.slotcom;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class SplashscreenActivity extends AppCompatActivity {
    private View fullscreenContent;
    /**
     * Stays empty when the launch has no hierarchical URI, and becomes null when the URI has no
     * redeem parameter, since getQueryParameter returns null then.
     */
    private String redeemCode = "";

    private final Handler uiHandler = new Handler();
    private final Handler timerHandler = new Handler();

    private final Runnable hideSystemUiTask = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            // Sticky immersive mode keeps the bars hidden, and a swipe shows them only briefly.
            fullscreenContent.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    };
    private final Runnable hideActionBarTask = new Runnable() {
        @Override
        public void run() {
            androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    };

    private final Runnable hideChromeTask = new Runnable() {
        @Override
        public void run() {
            hideChrome();
        }
    };

    private final Runnable launchFullscreenTask = new Runnable() {
        @Override
        public void run() {
            launchFullscreen();
        }
    };

    /**
     * Removing each task before posting it means a repeated call restarts both timers rather than
     * queueing duplicates; the launch delay stays at 2000 ms whatever delay_millis is.
     */
    private void scheduleHide(final int delay_millis) {
        uiHandler.removeCallbacks(hideChromeTask);
        uiHandler.postDelayed(hideChromeTask, delay_millis);

        timerHandler.removeCallbacks(launchFullscreenTask);
        timerHandler.postDelayed(launchFullscreenTask, 2000);
    }

    private void launchFullscreen() {
        Intent intent = new Intent(this, FullscreenActivity.class);
        Bundle extras = new Bundle();
        extras.putString("redeem", redeemCode);
        intent.putExtras(extras);
        // The link itself goes on too, so every deep-link value reaches the main screen.
        intent.setData(getIntent().getData());
        startActivity(intent);
        // Finishing takes the splash off the back stack, so Back from the main screen does not
        // return here.
        finish();
    }

    private void hideChrome() {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Schedule a runnable to remove the status and navigation bar after a delay
        uiHandler.removeCallbacks(hideActionBarTask);
        uiHandler.postDelayed(hideSystemUiTask, 300);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri intentUri = getIntent().getData();
        // getQueryParameter throws on opaque URIs such as mailto:, so only hierarchical ones are
        // parsed; a link ending in ?redeem=ABC sets redeemCode to ABC.
        if (intentUri != null && intentUri.isHierarchical()) {
            Log.d("Slotcom", "Deep link clicked " + getIntent().getDataString());
            if (intentUri != null) {
                redeemCode = intentUri.getQueryParameter("redeem");
            }
        }
        setContentView(R.layout.activity_splashscreen);
        // hideSystemUiTask uses this view, and it is only scheduled after onCreate has set it.
        fullscreenContent = findViewById(R.id.fullscreen_content);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The chrome hides 100 ms after creation, the system bars 300 ms after that, and the
        // hand-off fires at 2000 ms.
        scheduleHide(100);
    }

    @Override
    protected void onDestroy() {
        // Leaving the splash before the hand-off cancels it.
        timerHandler.removeCallbacks(launchFullscreenTask);
        super.onDestroy();
    }
}
