/*
 * Settings screen built on a radio group whose button tags are colour names. Checking a button
 * writes its tag under the default preferences' "color" key, but only when it differs from the
 * stored value.
 */
package com.prisanex.ultrapix;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Lets the user choose the theme colour that MainActivity reads from the "color" preference. A
 * changed choice sets restartRequired, so MainActivity restarts with it when it resumes.
 */
public class settingsActivity extends AppCompatActivity {

    /**
     * Static, so it survives this activity finishing; AppHost.reset clears it between tests.
     */
    public static boolean restartRequired;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        RadioGroup colors = findViewById(R.id.colors);
        // Each button's tag is the colour name it stores.
        RadioButton current = colors.findViewWithTag(preferences.getString("color", "blue"));
        // findViewWithTag returns null when no button carries the stored colour, so nothing is
        // preselected.
        if (current != null) {
            current.setChecked(true);
        }
        // The listener is attached after the preselection, so restoring the stored choice neither
        // writes nor flags a restart.
        colors.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                String color = (String) group.findViewById(checkedId).getTag();
                // Re-checking the stored colour, e.g. tapping blue while blue is stored, writes
                // nothing and leaves restartRequired false.
                if (!color.equals(preferences.getString("color", "blue"))) {
                    preferences.edit().putString("color", color).apply();
                    restartRequired = true;
                }
            }
        });
    }
}
