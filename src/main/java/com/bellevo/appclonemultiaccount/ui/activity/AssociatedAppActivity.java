/*
 * Shows a transparent, untitled popup with the icons of the two packages passed in the
 * key_origin_app and key_associate_app extras. The confirm button sets key_display_associate_app
 * to an empty string through SettingsUtils and closes the popup.
 */
package com.bellevo.appclonemultiaccount.ui.activity;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.onebw.twoaccount.whatsmessage.R;
import com.bellevo.appclonemultiaccount.utils.PackageUtils;
import com.bellevo.appclonemultiaccount.utils.SettingsUtils;

public class AssociatedAppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.activity_popup_associated_app);
        // Outside touches leave the popup open, so it closes through confirm or the back key.
        setFinishOnTouchOutside(false);
        originApp = getIntent().getStringExtra("key_origin_app");
        associateApp = getIntent().getStringExtra("key_associate_app");
        originIcon = (ImageView) findViewById(R.id.iv_origin);
        associateIcon = (ImageView) findViewById(R.id.iv_associate_app);
        originIcon.setImageDrawable(PackageUtils.getIcon(originApp));
        associateIcon.setImageDrawable(PackageUtils.getIcon(associateApp));
        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsUtils.putString("key_display_associate_app", "");
                AssociatedAppActivity.this.finish();
            }
        });
    }

    private String originApp;
    private String associateApp;
    private ImageView originIcon;
    private ImageView associateIcon;
}
