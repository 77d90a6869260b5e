/*
 * Next opens the basic settings step and finishes this one, so Back from there does not return
 * here.
 */
package com.sohu.inputmethod.settings.guide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.sohu.inputmethod.sogoupad.R;

/**
 * The guide step before GuideSettingsBasic: lists what is new; Next goes on to the basic settings.
 */
public class GuideSettingsNewFeature extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.guide_settings_new_feature);
        findViewById(R.id.guide_new_feature_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(GuideSettingsNewFeature.this, GuideSettingsBasic.class));
                finish();
            }
        });
    }
}
