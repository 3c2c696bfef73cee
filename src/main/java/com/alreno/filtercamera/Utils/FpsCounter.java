/*
 * Measures the time between tick calls and, once samples ticks are in, logs the frame rate of
 * their average and starts a new batch; the first interval runs from construction or resetTimer.
 */
package com.alreno.filtercamera.Utils;

import android.util.Log;

public class FpsCounter {
    public double averageMillis = 0;
    double totalTime = 0;
    long startTime;
    String tag;
    int sampleCount, remaining;

    public FpsCounter(String tag, int samples){
        this.tag = tag;
        sampleCount = remaining = samples;
        resetTimer();
    }

    public FpsCounter(int samples){
        this("FPS = ", samples);
    }

    public void resetTimer(){
        startTime = System.currentTimeMillis();
    }
    /**
     * Adds the time since the last tick or resetTimer and restarts the timer. Once samples
     * intervals are in, averageMillis holds their mean, the rate is logged and true is returned.
     */
    public boolean tick(){
        long now = System.currentTimeMillis();
        totalTime += now - startTime;
        startTime = now;
        // Example: with samples 10 and intervals totalling 500 ms, averageMillis becomes 50 and 20
        // is logged.
        if(--remaining > 0)
            return false;
        averageMillis = totalTime / sampleCount;
        Log.e(tag, String.valueOf(1000. / averageMillis));
        totalTime = 0;
        remaining = sampleCount;
        return true;
    }
}
