/*
 * Activity whose onCreate inflates the disclaimer layout and nothing more; MainActivityTest
 * expects the drawer's disclaimer item to open it.
 */
package com.prisanex.ultrapix;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Disclaimer screen, opened from the drawer.
 */
public class disclaimer extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclaimer);
    }
}
