/*
 * Invisible trampoline activity that acts on its launching intent's action and then finishes. One
 * action opens the system installer for an APK path passed as the "filepath" extra. The other
 * opens the app's store page, falling back to a web page when no store app can handle it.
 */
package com.bellevo.appclonemultiaccount.upgrade.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;

import com.bellevo.appclonemultiaccount.upgrade.util.Commons;
import com.bellevo.appclonemultiaccount.utils.AppContext;

import java.io.File;

public class InstallActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // An empty, untitled layout keeps the activity from showing anything during its brief
        // life.
        LinearLayout relContent = new LinearLayout(this);
        relContent.setBackgroundDrawable(null);
        setContentView(relContent);


        String intentAction = getIntent().getAction();
        if (intentAction.equals("com.bellevo.appclonemultiaccount.showAImpl")) {
            String filepath = getIntent().getStringExtra("filepath");

            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(filepath)), "application/vnd.android.package-archive");
            try {
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (intentAction.equals("com.bellevo.appclonemultiaccount.showBImpl")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.setData(Uri.parse("market://details?id=" + "com.bellevo.appclonemultiaccount"));
            // If no app resolves the store scheme, the data is swapped for a browser URL chosen by
            // whether this is the domestic build.
            if (!Commons.isIntentAvailable(intent)) {
                if (AppContext.isDomesticVersion()) {
                    intent.setData(Uri.parse("http://downloads.example/app/api/submit"));
                } else {
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + "com.bellevo.appclonemultiaccount"));
                }
            }
            try {
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs on every path, including an unknown action or a failed launch, so the activity
        // never stays open.
        finish();
    }

}
