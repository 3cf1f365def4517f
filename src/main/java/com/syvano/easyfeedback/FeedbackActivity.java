/*
 * Finishes itself right after creation, so launching this activity never shows a screen of its
 * own.
 */
package com.syvano.easyfeedback;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class FeedbackActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finish();
    }
}
