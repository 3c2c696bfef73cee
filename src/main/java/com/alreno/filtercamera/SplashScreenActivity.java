/*
 * Shows a splash that cross-fades one of six image pairs while a progress bar fills, then starts
 * MainActivity. onCreate reads the last shown number from the "mysettings" preferences and
 * advances it, and showSplashImage displays and saves it so each launch shows the next pair.
 * startProgressAnimation drives both the bar and the fade, and its end callback opens the main
 * screen unless the activity is paused. onPause and onResume share the paused flag with that
 * callback, and onResume restarts the animation near its end.
 */
package com.alreno.filtercamera;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alreno.filtercamera.Utils.ToastHelper;

public class SplashScreenActivity extends BaseActivity  {
    private ImageView filteredImage, originalImage;
    private ProgressBar progressBar;
    private boolean animationDone = false;
    public ObjectAnimator progressAnimator;
    /**
     * Full length of the progress animation in milliseconds.
     */
    public int animationDuration = 4500;
    private boolean paused = false;

    private volatile boolean nearlyDone = false;

    private int splashNumber;

    private TextView testText;

    /**
     * Numbers outside 1 to 6 fall back to pair 1, but the given number is still saved as it was
     * passed.
     */
    private void showSplashImage(int num){
        switch (num){
            case 1:
                originalImage.setImageResource(R.drawable.original_1);
                filteredImage.setImageResource(R.drawable.filtered_1);
                break;
            case 2:
                originalImage.setImageResource(R.drawable.original_2);
                filteredImage.setImageResource(R.drawable.filtered_2);
                break;
            case 3:
                originalImage.setImageResource(R.drawable.original_3);
                filteredImage.setImageResource(R.drawable.filtered_3);
                break;
            case 4:
                originalImage.setImageResource(R.drawable.original_4);
                filteredImage.setImageResource(R.drawable.filtered_4);
                break;
            case 5:
                originalImage.setImageResource(R.drawable.original_5);
                filteredImage.setImageResource(R.drawable.filtered_5);
                break;
            case 6:
                originalImage.setImageResource(R.drawable.original_6);
                filteredImage.setImageResource(R.drawable.filtered_6);
                break;
            default:
                originalImage.setImageResource(R.drawable.original_1);
                filteredImage.setImageResource(R.drawable.filtered_1);
                break;
        }
        // Saved so the next onCreate can pick the following pair.
        SharedPreferences sp=getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sp.edit();
        editor.putInt("splash number", num);
        editor.apply();
    }

    private void startProgressAnimation(){
        progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 0, 100);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                long current_time = animation.getCurrentPlayTime();
                // coef reaches 1 at 3/5 of the duration: with 4500 ms the fade ends at 2700 ms
                // while the bar keeps filling until 4500 ms.
                float coef = current_time*5.0f/3.0f/animationDuration;
                // True once coef passes 1.3, that is after 0.78 × 4500 = 3510 ms.
                nearlyDone = coef - 1f > 0.30f;
                // Clamped so both alphas stay within 0 to 1 for the rest of the run.
                if(coef>=1) coef = 1.f;
                // The filtered image fades in as the original fades out; their alphas always sum
                // to 1.
                filteredImage.setAlpha(coef);
                originalImage.setAlpha(1.f-coef);
                filteredImage.postInvalidate(); originalImage.postInvalidate();
                Log.e("TEST", "current_time = "+current_time);
            }
        });
        progressAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) {
                // If the activity is paused when the bar fills, onResume restarts the animation
                // instead.
                if(!paused)
                    openMainActivity();
            }
            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        progressAnimator.setDuration(animationDuration);
        // Linear timing keeps progress and play time proportional, which the coef formula relies
        // on.
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.start();
    }

    /**
     * The end callback can fire again after a restart, so launchedMain makes sure MainActivity is
     * started once.
     */
    public void openMainActivity(){
        if(!launchedMain) {
            launchedMain = true;
            // Finishing the splash keeps it out of the back stack behind MainActivity.
            finish();
            startActivity(new Intent(SplashScreenActivity.this, MainActivity.class));
        }
    }
    volatile boolean launchedMain = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sp=getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        splashNumber = sp.getInt("splash number", 0);
        // Steps through 1 to 6 in a loop: the default 0 gives 1, 3 gives 4, and 6 wraps to 1.
        splashNumber = splashNumber==6 ? 1 : splashNumber+1; // set next splash screen

        // Set before setContentView so the splash is laid out fullscreen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.splash_screen_layout);
        filteredImage = (ImageView)findViewById(R.id.filtered_iv);
        originalImage = (ImageView)findViewById(R.id.original_filtered_iv);

        showSplashImage(splashNumber);

        testText = (TextView)findViewById(R.id.test_text);

        progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        startProgressAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("TEST", "onPause (SplashScreenActivity)");
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Compares the running package name with a fixed name; on mismatch it shows a toast and
        // finishes, and the code below still runs.
        if(!getPackageName().contentEquals("com.alreno.filtercamera")){
            ToastHelper.showToastAt(this, "You use ILLEGAL version of Sketch Camera Pro app, produced by Sample Apps !!!", 1, Gravity.CENTER);
            finish();
        }

        Log.e("TEST", "onResume (SplashScreenActivity)");
        // Restarts only if the main screen was not yet launched and the activity had actually been
        // paused.
        if(!launchedMain && paused) {
            paused = false;
            if (progressAnimator != null) {
                progressAnimator.start();
                // Play time must be set after start(); 4500 − 3000 = 1500 ms, so the bar resumes a
                // third full and coef is 1500 × 5 / 3 / 4500 ≈ 0.56, partway through the fade.
                progressAnimator.setCurrentPlayTime(animationDuration - 3000); // 3 sec
            }
        }
    }
}
