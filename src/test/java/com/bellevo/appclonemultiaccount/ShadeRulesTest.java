package com.bellevo.appclonemultiaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bellevo.appclonemultiaccount.ui.activity.AccountSwitchActivity;
import com.bellevo.appclonemultiaccount.ui.widget.AvatarView;
import com.bellevo.appclonemultiaccount.utils.SettingsUtils;
import com.onebw.twoaccount.whatsmessage.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Shade show/page states, the login statistic, AvatarView states. */
@RunWith(RobolectricTestRunner.class)
public class ShadeRulesTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        AppCloneController.getHandler().sendEmptyMessage(2);
        ShadeJobsTest.idle(0);
    }

    private static List<String> events(String name) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Statistics")) {
            if (item.msg.startsWith(name + " ")) {
                found.add(item.msg);
            }
        }
        return found;
    }

    private static void assertStates(String pkg, int page, int show) {
        ShadeJobsTest.showShade(pkg);
        List<String> shade = events("multiapplock_shade");
        String last = shade.get(shade.size() - 1);
        assertTrue(last, last.contains("page_state=" + page) && last.contains("show_state=" + show));
    }

    @Test
    public void shadeStatesCountTheBoundAccounts() {
        ShadeJobsTest.installClonedApp("com.example.both");
        assertStates("com.example.both", 2, 1);
        ShadeJobsTest.installClonedApp("com.example.mainonly");
        SettingsUtils.setPluginInstalled("com.example.mainonly", false);
        assertStates("com.example.mainonly", 1, 2);
        assertStates("com.example.none", 1, 3);
    }

    @Test
    public void loginIsReportedOnlyWhenTheAccountChanges() {
        String pkg = "com.example.login";
        ShadeJobsTest.installClonedApp(pkg);
        Intent base = new Intent(app, AccountSwitchActivity.class).putExtra("app_name", pkg);
        int[] clicks = {1, 1, 0, 0, 1};
        int[] reported = {0, 0, 1, 1, 2};
        for (int i = 0; i < clicks.length; i++) {
            Robolectric.buildActivity(AccountSwitchActivity.class,
                    new Intent(base).putExtra("ClickAccountIcon", clicks[i])).setup();
            assertEquals("click " + i, reported[i], events("multiapplock_account_login_day").size());
        }
    }

    @Test
    public void avatarShowsIconPlaceholderOrInitial() {
        AvatarView avatar = new AvatarView(app);
        avatar.setPackageAndUser("com.example.absent", null, 1);
        assertEquals(View.VISIBLE, avatar.findViewById(R.id.avatar_image).getVisibility());
        assertEquals(app.getString(R.string.account_main_title),
                ((TextView) avatar.findViewById(R.id.avatar_title)).getText().toString());

        String pkg = "com.example.avatar";
        ShadeJobsTest.installClonedApp(pkg);
        avatar.setPackageAndUser(pkg, null, 2);
        assertEquals(View.VISIBLE, avatar.findViewById(R.id.empty_layout).getVisibility());
        assertEquals(app.getString(R.string.account_clone_title),
                ((TextView) avatar.findViewById(R.id.avatar_title)).getText().toString());

        avatar.setPackageAndUser(pkg, "alice@example.com", 2);
        assertEquals(View.VISIBLE, avatar.findViewById(R.id.letter_layout).getVisibility());
        assertEquals("A", ((TextView) avatar.findViewById(R.id.letter_text)).getText().toString());
        assertEquals("alice", ((TextView) avatar.findViewById(R.id.avatar_title)).getText().toString());
    }
}
