/*
 * Shows the preference screen defined in word_nbpreference.
 */
package com.jaldaren;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class word_nbPreferences extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is set before inflating so the preferences read and write the word_nbPreferences
        // file.
        getPreferenceManager().setSharedPreferencesName("word_nbPreferences");
        addPreferencesFromResource(R.xml.word_nbpreference);
    }
}
