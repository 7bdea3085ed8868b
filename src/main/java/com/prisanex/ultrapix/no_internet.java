/*
 * Activity whose onCreate inflates its layout and nothing more; MainActivity starts it, and
 * MainActivityTest opens it from that intent.
 */
package com.prisanex.ultrapix;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shown when neither Wi-Fi nor mobile data is connected.
 */
public class no_internet extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_internet);
    }
}
