/*
 * Activity whose onCreate inflates its coffee layout and nothing more; MainActivityTest expects
 * the drawer's coffee item to open it.
 */
package com.prisanex.ultrapix;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Buy-the-developer-a-coffee screen, opened from the drawer.
 */
public class DeveloperCoffe extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_developer_coffe);
    }
}
