package com.brivorix;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Launch screen that forwards straight to StartActivity.
 */
public class SplashActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Finishing here keeps back navigation from returning to the splash.
        super.onCreate(savedInstanceState);

        // Set the activity to the StartActivity without any delay.
        startActivity(new Intent(SplashActivity.this, StartActivity.class));

        // Kill this previous SplashActivity as we no longer need it.
        finish();
    }
}
