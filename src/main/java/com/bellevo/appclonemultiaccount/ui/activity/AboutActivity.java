/*
 * Shows the app's about screen: on creation it requests an interstitial ad that appears as soon as
 * it loads, fills in the version label, and wires the market, rate, privacy-policy and feedback
 * rows to onClick. Each row click goes to a helper that builds a view or send intent and starts
 * it, falling back to a web address where no store app can take the request. Taps on the version
 * label are counted in clickCount, which onResume and onPause both reset, and the tenth tap shows
 * the channel id.
 */
package com.bellevo.appclonemultiaccount.ui.activity;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.bellevo.appclonemultiaccount.R;
import com.bellevo.appclonemultiaccount.upgrade.util.NetWorkConnectUtil;
import com.bellevo.appclonemultiaccount.utils.AppContext;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AboutActivity extends BasicActivity implements View.OnClickListener {

    /**
     * Built once in onCreate and reused by sendEmail; the feedback row that leads to it is only
     * clickable when some activity resolves it.
     */
    private Intent emailIntent;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_about;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyInterstitial();

        findViewById(R.id.rl_title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView) findViewById(R.id.txt_title)).setText(R.string.app_name);
        LinearLayout layoutMarket = (LinearLayout) findViewById(R.id.layout_market);
        layoutMarket.setOnClickListener(this);
        LinearLayout layoutRate = (LinearLayout) findViewById(R.id.layout_rate);
        layoutRate.setOnClickListener(this);

        LinearLayout layoutPp = (LinearLayout) findViewById(R.id.layout_pp);
        layoutPp.setOnClickListener(this);

        LinearLayout layoutFeedback = (LinearLayout) findViewById(R.id.layout_feedback);
        final View sepFeedback = findViewById(R.id.line_feedback);
        // ACTION_SENDTO with a mailto URI resolves only to apps that handle mailto links, so the
        // resolveActivity check below tells whether any such app is installed.
        emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         emailIntent.setData(Uri.parse("mailto:" + getString(R.string.feedback_to_mail_address)));
         emailIntent.putExtra(Intent.EXTRA_TEXT, "");
         emailIntent.putExtra("cmsh_cmx_extra_instance", true);

        // With no handler, the feedback row and its separator line are both hidden and the row
        // gets no click listener, so sendEmail cannot be reached from the screen.
        if (emailIntent.resolveActivity(getPackageManager()) == null) {
            // email is not supported, hide mail option
            layoutFeedback.setVisibility(View.GONE);
            sepFeedback.setVisibility(View.GONE);
        } else {
            layoutFeedback.setVisibility(View.VISIBLE);
            sepFeedback.setVisibility(View.VISIBLE);
            layoutFeedback.setOnClickListener(this);
        }


        findViewById(R.id.rl_title_left).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Stays empty if the package lookup fails, so the label then shows the version word
        // followed by a space only.
        String versionStr = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(AppContext.getContext().getPackageName(), 0);
            versionStr = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView versionText = (TextView) findViewById(R.id.txt_title2);
        versionText.setText(getString(R.string.version) + " " + versionStr);
        versionText.setOnClickListener(this);
    }


    /**
     * Creates a new interstitial on each call and shows it from onAdLoaded, so the ad covers the
     * about screen whenever loading finishes; load failures and the other callbacks do nothing.
     */
    private void MyInterstitial() {

        final InterstitialAd mInterstitialAd = new InterstitialAd(this);
        // The ad unit id is given as space-separated binary groups and converted by decode; a
        // malformed group would make decode throw here, during onCreate.
        mInterstitialAd.setAdUnitId(decode("01100011 01100001 00101101 01100001 01110000 01110000 00101101 01110000 01110101 01100010 00101101 00110001 00111001 00110100 00111000 00110001 00110010 00110011 00110101 00111001 00110101 00110111 00110110 00111000 00111001 00110100 00110000 00101111 00110010 00110001 00111000 00110000 00110111 00110010 00110001 00110011 00110001 00110101"));


        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
            }
        });
    }

    // Decodes space-separated 8-bit binary groups into an ASCII string
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public String decode(String s) {
        // Each byte takes eight digits plus one separator, except the last, so adding one before
        // dividing by nine gives the group count, e.g. "00000001 00000010" has length 17 and
        // (17+1)/9 = 2.
        byte[] r = new byte[(s.length() + 1) / 9];
        // A group only matches when followed by a space or the end of the input, so a run of more
        // than eight digits cannot be split into a group.
        Pattern bytegets = Pattern.compile("([01]{8})(?: |$)");
        Matcher bytegetsfinder = bytegets.matcher(s);
        int o = 0;
        int w = 0;
        while (bytegetsfinder.find()) {
            // Requiring each match to start where the previous one ended rejects stray characters
            // between groups, and the check after the loop rejects trailing ones; both cases throw
            // IllegalArgumentException.
            if (bytegetsfinder.start() != o)
                throw new IllegalArgumentException();
            // Parses the eight digits as base 2; in the example above the bytes written are 1 and
            // then 2.
            r[w++] = (byte) (Integer.parseInt(bytegetsfinder.group(1), 2));
            o = bytegetsfinder.end();
        }
        if (o != s.length())
            throw new IllegalArgumentException();
        return new String(r, StandardCharsets.US_ASCII);
    }

    /**
     * Taps on the version label; it is reset in onResume, onPause and after the toast, so all ten
     * taps must happen while the screen stays in the foreground.
     */
    private int clickCount = 0;

    @Override
    public void onResume() {
        super.onResume();

        clickCount = 0;
    }

    @Override
    public void onPause() {
        super.onPause();
        clickCount = 0;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_title_left:
                finish();
                break;

            case R.id.txt_title2:
                clickCount++;

                // On the tenth tap the toast shows the channel id and the count restarts, so the
                // twentieth tap shows it again.
                if (clickCount >= 10) {
                    Toast.makeText(this, "Channel ID:" + AppContext.getChannelId(), Toast.LENGTH_SHORT).show();
                    clickCount = 0;
                }

                break;

            case R.id.layout_market:
                openMarket();
                break;

            case R.id.layout_rate:
                rateApp();
                break;

            case R.id.layout_pp:
                openPrivacyPolicy();
                break;

            case R.id.layout_feedback:
                sendEmail();
                break;
        }

    }


    /**
     * Only reachable after onCreate found a handler for emailIntent; FLAG_ACTIVITY_NEW_TASK was
     * set when the intent was built.
     */
    private void sendEmail() {
        startActivity(emailIntent);
    }

    /**
     * Tries the store app's launch intent first, redirected to its URL handler activity with a
     * market URI; if that app has no launch intent, or setting up or starting that intent throws,
     * it starts a web details page for this package instead.
     */
    public void rateApp() {
        String packageName = getPackageName();
        PackageManager manager = getPackageManager();

        Intent i = manager.getLaunchIntentForPackage("com.android.vending");

        Intent rateIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
          rateIntent.putExtra("cmsh_cmx_extra_instance", true);

        if (i != null) {
            try {
                i.setComponent(new ComponentName("com.android.vending",
                        "com.google.android.finsky.activities.LaunchUrlHandlerActivity"));
                i.putExtra("cmsh_cmx_extra_instance", true);
                i.setData(Uri.parse("market://details?id=" + packageName));
                startActivity(i);
            } catch (Exception e) {
                // The fallback start is not wrapped, so a failure here propagates out of onClick.
                startActivity(rateIntent);
            }
        } else {
            startActivity(rateIntent);
        }
    }

    /**
     * Opens the privacy policy page, pinned to a specific package when isAppInstalled finds it and
     * otherwise left to any viewer; any failure, including no matching activity, is only printed.
     */
    public void openPrivacyPolicy() {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("http://policy.example/privacy.html"));
             i.putExtra("cmsh_cmx_extra_instance", true);

            if (isAppInstalled("com.google.android.apps.plus", AppContext.getContext()))
                i.setPackage("com.google.android.apps.plus");
            startActivity(i);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans the full installed-package list, which with GET_UNINSTALLED_PACKAGES also includes
     * packages removed but with data kept, comparing names one by one; returns false when the
     * lookup throws.
     */
    public boolean isAppInstalled(String packageName, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
            for (PackageInfo packageInfo : packages) {
                if (packageName.equals(packageInfo.applicationInfo.packageName)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    private void openMarket() {
        // Without a network connection it only shows a toast and starts nothing.
        if (!NetWorkConnectUtil.isNetworkAvailable(this)) {
            Toast.makeText(this, getResources().getText(R.string.no_network_error_toast),
                    Toast.LENGTH_SHORT).show();
            return;
        }


        Intent store = new Intent(Intent.ACTION_VIEW);
        store.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        store.setData(Uri.parse("market://details?id=" + getPackageName()));
        store.putExtra("cmsh_cmx_extra_instance", true);

        // If nothing handles the market URI, the data is swapped for a web address chosen by
        // AppContext.useAlternateStore, and the same intent with its flags and extra is then
        // started.
        if (!AppContext.isIntentAvailable(store)) {
            if (AppContext.useAlternateStore()) {
                store.setData(Uri.parse("http://store.example/api/submit" + getPackageName()));

            } else {
                store.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
            }
        }


        startActivity(store);
    }

}
