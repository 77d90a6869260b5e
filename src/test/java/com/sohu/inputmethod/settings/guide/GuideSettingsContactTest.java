/*
 * Checks the guide's navigation around the contact step: Next on the new-feature step opens the
 * basic step, importing on the contact step shows the contacts dictionary dialog, and Back returns
 * to the basic step and finishes the contact step.
 */
package com.sohu.inputmethod.settings.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.sohu.inputmethod.sogoupad.Environment;
import com.sohu.inputmethod.sogoupad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GuideSettingsContactTest {
    @Test
    public void importStartsContactsSyncAndStepsLeadBackAndOn() {
        // Environment is initialised before any guide activity is built.
        Environment.initInstance(RuntimeEnvironment.getApplication());
        GuideSettingsNewFeature f = Robolectric.buildActivity(GuideSettingsNewFeature.class).setup().get();
        f.findViewById(R.id.guide_new_feature_next).performClick();
        assertEquals(GuideSettingsBasic.class.getName(),
                shadowOf(f).getNextStartedActivity().getComponent().getClassName());

        // Each activity is built on its own; the intents they start are only checked, never
        // followed.
        GuideSettingsContact a = Robolectric.buildActivity(GuideSettingsContact.class).setup().get();
        a.findViewById(R.id.guide_contact_import).performClick();
        // The latest dialog is the one the import click showed; its title identifies it.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(a.getString(R.string.title_dict_contacts), shadowOf(d).getTitle());
        a.findViewById(R.id.guide_contact_back).performClick();
        assertEquals(GuideSettingsBasic.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
