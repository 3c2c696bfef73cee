/*
 * Measures the average millisecond length of repeated start-to-tick intervals and logs it under
 * the tag every sampleCount samples.
 */
package com.alreno.filtercamera.Utils;

import android.util.Log;

public class AverageTimer {
    public double totalTime = 0;
    long startTime;
    String tag;
    int sampleCount, remaining;

    public AverageTimer(String tag, int samples){
        this.tag = tag;
        sampleCount = remaining = samples;
    }

    public void start(){
        startTime = System.currentTimeMillis();
    }
    public void tick(){
        if(remaining>0){
            totalTime+=System.currentTimeMillis()-startTime;
            remaining--;
        } else{
            totalTime/=sampleCount;
            Log.e(tag,String.valueOf(totalTime));
            totalTime = 0;
            remaining = sampleCount;
        }
    }
}
