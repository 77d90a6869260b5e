/*
 * Each button acts at once: import runs a contacts sync, Back reopens the basic step, Finish
 * closes.
 */
package com.sohu.inputmethod.settings.guide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.sohu.inputmethod.settings.ContactsDictionary;
import com.sohu.inputmethod.sogoupad.R;

/**
 * The last guide step, after GuideSettingsBasic: imports the contacts' names as words. Back
 * returns to the basic settings, Finish ends the guide.
 */
public class GuideSettingsContact extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.guide_settings_contact);
        findViewById(R.id.guide_contact_import).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new ContactsDictionary per click, so each press syncs again.
                new ContactsDictionary(GuideSettingsContact.this).sync();
            }
        });
        findViewById(R.id.guide_contact_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The basic step is started anew and this one finished, so going back does not
                // leave guide screens stacked.
                startActivity(new Intent(GuideSettingsContact.this, GuideSettingsBasic.class));
                finish();
            }
        });
        findViewById(R.id.guide_contact_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
