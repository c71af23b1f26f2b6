/*
 * Shows the splash layout, then after SPLASH_TIME milliseconds (2000) opens the code form and
 * finishes, so back from the form cannot return here.
 */
package com.brirotor;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class SplashActivity extends BaseActivity {
    static final int SPLASH_TIME = 2000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // The runnable is posted to the main looper, which LaunchTest advances by exactly
        // SPLASH_TIME to fire it.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SplashActivity.this, CodeInputActvity.class));
                finish();
            }
        }, SPLASH_TIME);
    }
}
