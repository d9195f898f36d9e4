/*
 * Robolectric tests of two rules, reusing the fake-device helpers from HomeJobsTest: which
 * installed packages the clone grid and the add-more list accept, and how the tutorial bubble
 * layout insets its text.
 */
package com.bellevo.appclonemultiaccount;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.bellevo.appclonemultiaccount.ui.fragment.CloneAppFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

import static com.bellevo.appclonemultiaccount.HomeJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the home jobs rest on: which apps the grid and the add-more list admit, and where the
 * tutorial bubble puts its text.
 */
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
        // Only the config app and the clone that is not blocked appear; the blocked and the
        // excluded clones are dropped even though they are installed as clones.
        assertEquals(Arrays.asList("WhatsApp", "Notes"), gridLabels(home));

        home.findViewById(R.id.fab_add_monitor).performClick();
        ArrayList<String> more = shadowOf(home).getNextStartedActivity()
                .getStringArrayListExtra(CloneAppFragment.KEY_MORE_APP_LIST);
        // The plain app is offered for cloning, while the config app, the clone and the blocked
        // package are not.
        assertTrue(more.contains("com.example.other"));
        for (String pkg : new String[] {WHATSAPP, "com.example.notes", "com.android.settings"}) {
            assertFalse(pkg, more.contains(pkg));
        }
    }

    @Test
    public void tutorialBubblePlacesItsTextInItselfAtAnyOffset() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        View bubble = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_tutorial_bubble, parent, false);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // The bubble is offset 100 px from the top-left, so the checked positions, which are
        // relative to the bubble, show that placement does not depend on where the bubble sits.
        lp.leftMargin = lp.topMargin = 100;
        parent.addView(bubble, lp);
        parent.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        // 720 by 1280 px is the 360 by 640 dp screen at xhdpi, two pixels per dp.
        parent.layout(0, 0, 720, 1280);
        View text = bubble.findViewById(R.id.tutorial_text);
        // Below the 10dp arrow and half the 8dp corner, at xhdpi: 20 + 8 px.
        assertEquals(0, text.getLeft());
        assertEquals(28, text.getTop());
        // The text starts at the bubble's left edge and stops 8 px short of its right edge.
        assertEquals(bubble.getWidth() - 8, text.getRight());
    }
}
