/*
 * Robolectric test that drives the app's real start path. It resolves the launcher activity from
 * the manifest and builds it, follows the start button to HomeActivity, switches Home's pager to
 * its second page, then launches again to check that the intro is skipped. launch finds and builds
 * the entry activity, findPager walks the view tree for the first ViewPager, and screen idles the
 * looper, renders the decor view to a PNG and prints every visible text. The second launch runs in
 * the same test against the same application, so whatever the first run recorded is still there.
 */
package com.bellevo.appclonemultiaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bellevo.appclonemultiaccount.application.CMApplication;
import com.onebw.twoaccount.whatsmessage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a launcher would: the launcher intent from the manifest, the real
 * CMApplication, the intro on a first run and Home after it. Each screen reached is written to
 * target/screens/ as a PNG and its visible texts are printed. This is also the README's start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    @Test
    public void launcherStartsIntroThenHomeWithBothPages() throws Exception {
        // Confirms that the manifest's application class is in use, so its startup code has run
        // before any activity is built.
        assertTrue(RuntimeEnvironment.getApplication() instanceof CMApplication);

        Activity intro = launch();
        assertEquals("WelcomeActivity", intro.getClass().getSimpleName());
        screen(intro, "1-intro");

        // The click only records an intent in the shadow; nothing starts until the test builds the
        // activity from that intent.
        intro.findViewById(R.id.btn_start).performClick();
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible, so the layout exists for the
        // pager search and the screenshot.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        screen(home, "2-home-clone-page");
        ViewPager pager = findPager(home.getWindow().getDecorView());
        assertNotNull(pager);
        // Two pages: index 0 is captured as the clone page and index 1 as the private page.
        assertEquals(2, pager.getAdapter().getCount());
        // The switch is immediate, with no smooth scroll, and idling the looper lets the new page
        // lay out before the next capture.
        pager.setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        screen(home, "3-home-private-page");

        // A second launch skips the intro.
        Activity second = launch();
        Intent forward = shadowOf(second).getNextStartedActivity();
        // On this launch the entry activity forwards to Home and finishes itself instead of
        // showing the intro.
        assertTrue(second.isFinishing());
        assertEquals(HomeActivity.class.getName(), forward.getComponent().getClassName());
    }

    private Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        // Exactly one launcher activity must be declared for the package; none, or more than one,
        // fails here.
        assertEquals(1, found.size());
        Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name)
                .asSubclass(Activity.class);
        // The launcher intent is passed in, so the activity sees the same intent a launcher would
        // send.
        return Robolectric.buildActivity(launcher, main).setup().get();
    }

    /**
     * Depth-first search that returns the first ViewPager met in child order, or null when the
     * tree has none.
     */
    private static ViewPager findPager(View view) {
        if (view instanceof ViewPager) {
            return (ViewPager) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ViewPager found = findPager(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void screen(Activity activity, String name) throws Exception {
        ShadowLooper.idleMainLooper();
        View decor = activity.getWindow().getDecorView();
        // A view that has not been laid out has a width or height of 0, and createBitmap rejects
        // zero sizes, so at least 1 by 1 is used.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1),
                Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Resolved against the working directory of the test run.
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(decor, texts);
        System.out.println("[" + name + "] " + activity.getClass().getSimpleName() + ": " + texts);
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown is false when this view or any ancestor is not visible, so whole hidden subtrees
        // and their texts are skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
