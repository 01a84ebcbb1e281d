package com.zenmelin.workout.quarotia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import app.ui2.DataMigrator;
import app.ui2.ErrorLogger;

/**
 * Splash Screen.
 */
public class ZenmeLin extends Activity
      implements Runnable
{
    /** Start time of splash screen activity */
    private long startTime;
    private final Handler handler = new Handler();

    /**
     * Start Quarotia Activity
     */
    private void startQuarotiaActivity() {
        startActivity(new Intent(ZenmeLin.this, QuarotiaActivity.class));
        finish();
    }

    /**
     * Initialize {@link BaseScreen} for other activities to use. Start {@link QuarotiaActivity}.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // No title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must come before super.onCreate and setContentView, or it throws.
        super.onCreate(savedInstanceState);

        // Set splash screen content
        setContentView(R.layout.simple_vision);

        //----------------------------------------------------------------------------------------
        // Init BaseScreen
        //----------------------------------------------------------------------------------------

        BaseScreen.activity = this;
        BaseScreen.resources = getResources();

        // The database is opened here and closed by the worker thread once migration and the sound
        // flag load are done.
        QuarotiaDatabase.open(this);
        startTime = System.currentTimeMillis();

        // Migration runs off the main thread; run() is posted back to the main thread by the
        // handler on success and on failure.
        new Thread() {
            @Override
            public void run() {
                try {
                    DataMigrator.migrateAll();
                    QuarotiaDatabase.loadNewUiFlag();
                    QuarotiaDatabase.closeDatabase();
                    // Start app
                    handler.post(ZenmeLin.this);
                } catch (Exception e) {
                    // On failure the error is logged and run() is still posted to start QuarotiaActivity.
                    ErrorLogger.log(e);
                    handler.post(ZenmeLin.this);
                }
            }
        }.start();
    }

    /**
     * Fade in the splash text, for one second if loading was quick or a quarter second
     * otherwise, then start {@link QuarotiaActivity}.
     */
    @Override
    public void run() {

        long current = System.currentTimeMillis();
        // If loading took over a second the fade is shortened to 250 ms, otherwise 1000 ms.
        long duration = current - startTime > 1000 ? 250 : 1000;

        TextView greeting = findViewById(R.id.simple_vision);
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(duration);

        greeting.startAnimation(fadeIn);
        // The listener is set after startAnimation; it still fires since the animation begins on
        // the next frame.
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // finish() follows so back does not return to the splash.
                startQuarotiaActivity();
            }

            @Override public void onAnimationRepeat(Animation animation) { }
            @Override public void onAnimationStart(Animation animation) { }
        });
    }
}
