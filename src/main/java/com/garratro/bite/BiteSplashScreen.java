package com.garratro.bite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garratro.xwt.R;

/**
 * Launcher activity: shows the splash layout and hands on to the downloader step.
 */
public class BiteSplashScreen extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        startActivity(new Intent(this, BiteDownloaderActivity.class));

        finish();
    }
}
