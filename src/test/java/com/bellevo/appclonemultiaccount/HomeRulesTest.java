package com.bellevo.appclonemultiaccount;

import android.app.Activity;
import android.content.Intent;

import com.bellevo.appclonemultiaccount.ui.activity.PluginRemoveActivity;
import com.bellevo.appclonemultiaccount.ui.fragment.CloneAppFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

import static com.bellevo.appclonemultiaccount.HomeJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rules the home jobs rest on: padded cell count, config admission, removal result extras. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeRulesTest {

    @Test
    public void gridPadsTo20CellsThenToAMultipleOf3() throws Exception {
        for (int i = 0; i < 21; i++) {
            installClone("com.example.app" + i, "App " + i);
        }
        HomeActivity home = startHome().get();
        assertEquals(21, gridLabels(home).size());
        assertEquals(21, grid(home).getAdapter().getCount());

        installClone("com.example.app21", "App 21");
        home = startHome().get();
        assertEquals(22, gridLabels(home).size());
        assertEquals(24, grid(home).getAdapter().getCount());
    }

    @Test
    public void gridAdmitsInstalledConfigAppsAndClonesButNotBlockedOrExcludedOnes() throws Exception {
        installApp(WHATSAPP, "WhatsApp");              // config app on the device
        installClone("com.example.notes", "Notes");    // clone, not in the config
        installClone("com.android.settings", "Set");   // blocked
        installClone("com.google.android.gms", "Gms"); // excluded
        installApp("com.example.other", "Other");      // neither config nor clone
        HomeActivity home = startHome().get();
        assertEquals(Arrays.asList("WhatsApp", "Notes"), gridLabels(home));

        home.findViewById(R.id.fab_add_monitor).performClick();
        ArrayList<String> more = shadowOf(home).getNextStartedActivity()
                .getStringArrayListExtra(CloneAppFragment.KEY_MORE_APP_LIST);
        assertTrue(more.contains("com.example.other"));
        for (String pkg : new String[] {WHATSAPP, "com.example.notes", "com.android.settings"}) {
            assertFalse(pkg, more.contains(pkg));
        }
    }

    @Test
    public void removeDialogReturnsTheChoiceAsExtras() {
        Intent ask = new Intent().putExtra("key_appclone_package_name", "com.example.notes");
        PluginRemoveActivity back = Robolectric.buildActivity(PluginRemoveActivity.class, ask).setup().get();
        back.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(back).getResultCode());
        assertFalse(shadowOf(back).getResultIntent().getBooleanExtra("key_remove_confirm", true));

        PluginRemoveActivity keep = Robolectric.buildActivity(PluginRemoveActivity.class, ask).setup().get();
        keep.findViewById(R.id.layout_remove_data_container).performClick();
        keep.findViewById(R.id.button_remove).performClick();
        Intent result = shadowOf(keep).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(keep).getResultCode());
        assertTrue(result.getBooleanExtra("key_remove_confirm", false));
        assertFalse(result.getBooleanExtra("key_clear_data", true));
        assertEquals("com.example.notes", result.getStringExtra("key_appclone_package_name"));
    }
}
