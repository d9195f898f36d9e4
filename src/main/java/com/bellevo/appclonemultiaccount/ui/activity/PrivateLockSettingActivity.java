/*
 * Settings screen for the private lock, with rows for changing the lock password and the security
 * question. The password row opens AppLockPasswordActivity with launch_mode set to true and an
 * input-password title. The question row opens AppLockSafeQuestionActivity with a choose-question
 * title. The third row is removed from the layout, and the screen title is set again on each
 * resume.
 */
package com.bellevo.appclonemultiaccount.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.onebw.twoaccount.whatsmessage.R;
import com.bellevo.appclonemultiaccount.ui.widget.CustomItemLayout;
import com.bellevo.appclonemultiaccount.utils.ResourceUtils;

public class PrivateLockSettingActivity extends BasicActivity implements
		View.OnClickListener {

	private CustomItemLayout passwordItem;
	private CustomItemLayout questionItem;
	private CustomItemLayout hiddenItem;
	private TextView titleView;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_private_lock_setting;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.title_layout);
		View leftImage = titleLayout.findViewById(R.id.image_back);
		leftImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleView = (TextView) findViewById(R.id.title);

		passwordItem = (CustomItemLayout) findViewById(R.id.layout_private_lock_setting_password);
		questionItem = (CustomItemLayout) findViewById(R.id.layout_private_lock_setting_question);
		hiddenItem = (CustomItemLayout) findViewById(R.id.layout_private_lock_setting_hidden);

		passwordItem.setOnClickListener(this);
		// Only the password and question rows get this click handler.
		questionItem.setOnClickListener(this);

        // Removed from the layout with no click listener attached, so it takes no space and
        // handles no taps.
        hiddenItem.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the title is set again each time the screen returns to the
		// front.
		updateTitle();
	}

	private void updateTitle() {
		titleView.setText(ResourceUtils.getString(R.string.wallet_private_title));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.layout_private_lock_setting_password:
				Intent intent = new Intent(this, AppLockPasswordActivity.class);
				// launch_mode true is the same extra SettingActivity sends when no lock password
				// has been set up yet.
				intent.putExtra("launch_mode", true);
				intent.putExtra("extra_title", getString(R.string.input_app_lock_password));
				startActivity(intent);
				break;
			case R.id.layout_private_lock_setting_question:
				Intent questionIntent = new Intent(this, AppLockSafeQuestionActivity.class);
				// This screen passes the title under "title", while the password screen gets it
				// under "extra_title".
				questionIntent.putExtra("title", getString(R.string.choose_question_title));
				startActivity(questionIntent);
				break;
			case R.id.layout_private_lock_setting_hidden:
				break;
		}
	}
}
