/*
 * Base AppCompat activity for the app's screens; holds one static flag, initially true.
 */
package com.alreno.filtercamera;

public class BaseActivity extends android.support.v7.app.AppCompatActivity {
    public static boolean legalCheckPassed = true;
}
