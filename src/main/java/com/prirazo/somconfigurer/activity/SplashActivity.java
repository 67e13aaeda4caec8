/*
 * Shows the progress overlay for 1500 ms and then replaces itself with NetworkSelectionActivity.
 */
package com.prirazo.somconfigurer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.prirazo.somconfigurer.R;

public class SplashActivity extends CoreActivity {

    /**
     * Created with the activity, so the delayed runnable runs on the main thread's looper.
     */
    private final Handler splashHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        initializeCoreBase(this, R.id.splash_outer_cl);
        showProgressHook();

        // Waits 1500 ms. finish() follows the next start, so Back never returns to the splash
        // screen. onDestroy removes the pending start.
        splashHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideProgressHook();
                proceedToNextActivity();
            }
        },1500);
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending runnable and message on this handler.
        splashHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void proceedToNextActivity() {
        startActivity(new Intent(this, NetworkSelectionActivity.class));
        finish();
    }
}
