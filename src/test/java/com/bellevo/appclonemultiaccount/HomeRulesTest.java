package com.bellevo.appclonemultiaccount;

import com.bellevo.appclonemultiaccount.ui.fragment.CloneAppFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

import static com.bellevo.appclonemultiaccount.HomeJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rule the home jobs rest on: which apps the grid and the add-more list admit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeRulesTest {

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
}
