/*
 * Main settings screen with rows for switch settings, language and password. The language subtitle
 * comes from the "language_setting" preferences, preferring choose_language, then
 * current_language, then the device locale. The password row routes by state. When a password and
 * the private lock are both set, it either verifies the password (request 2) or, if verification
 * is off, opens private settings directly. Otherwise it starts password setup with launch_mode
 * (request 1); an OK result then opens the safe question (request 2), and an OK result from that
 * opens private settings.
 */
package com.bellevo.appclonemultiaccount.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.onebw.twoaccount.whatsmessage.R;
import com.bellevo.appclonemultiaccount.ui.widget.CustomItemLayout;
import com.bellevo.appclonemultiaccount.utils.SettingsUtils;

import java.util.Locale;

public class SettingActivity extends BasicActivity implements
		View.OnClickListener {

	private CustomItemLayout switchItem;
	private CustomItemLayout languageItem;
	private CustomItemLayout passwordItem;
	private TextView titleView;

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
		titleView.setText(R.string.settings_option);

		switchItem = (CustomItemLayout) findViewById(R.id.layout_setting_switch);
		languageItem = (CustomItemLayout) findViewById(R.id.layout_setting_language);
		passwordItem = (CustomItemLayout) findViewById(R.id.layout_setting_password);

		switchItem.setOnClickListener(this);
		languageItem.setOnClickListener(this);
		passwordItem.setOnClickListener(this);

		updateLanguageSubtitle();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_setting;
	}

	private void updateLanguageSubtitle() {
		getResources().getConfiguration();
		// MODE_MULTI_PROCESS makes the reads pick up values that other processes wrote to this
		// preferences file.
		SharedPreferences languagePrefs = getSharedPreferences("language_setting", Context.MODE_MULTI_PROCESS);
		String language = "";
		// A non-empty choose_language wins; otherwise current_language is used, and it may also be
		// empty.
		if (languagePrefs.getString("choose_language", "").equals("")) {
			language = languagePrefs.getString("current_language", "");
		} else {
			language = languagePrefs.getString("choose_language", "");
		}
		switch (language) {
			case "EN":
				language = getString(R.string.language_option_en);
				break;

			case "CN":
				language = getString(R.string.language_option_cn);
				break;

			case "TW":
				language = getString(R.string.language_option_tw);
				break;

			case "IN":
				language = getString(R.string.language_option_in);
				break;

			// An empty or unknown code falls back to the device locale: TW or HK → tw, CN → cn, IN
			// with language "hi" → in, and anything else → en; for example, country IN with
			// language "en" gives English.
			default:
				String country = Locale.getDefault().getCountry();
				String systemLanguage = Locale.getDefault().getLanguage();
				if (country.equals("TW") || country.equals("HK")) {
					language = getString(R.string.language_option_tw);
				} else if (country.equals("CN")) {
					language = getString(R.string.language_option_cn);
				} else if (country.equals("IN") && systemLanguage.equals("hi")) {
					language = getString(R.string.language_option_in);
				} else {
					language = getString(R.string.language_option_en);
				}
				break;
		}
		languageItem.setSubtitle(language);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only OK results act. Request 2 comes from either password verification or the safe
		// question, and both lead to private settings; request 1 comes from password setup and
		// leads to the safe question.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 2) {
				openPrivateSettings();
			} else if (requestCode == 1) {
				openSafeQuestion();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void openPrivateSettings() {
		// Opens nothing when the private lock is not set.
		if (SettingsUtils.isPrivateLockSet()) {
			try {
				Intent intent = new Intent(this,
						PrivateSettingActivity.class);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void openSafeQuestion() {
		try {
			Intent intent = new Intent(this,
					AppLockSafeQuestionActivity.class);
			// Uses request 2, so an OK result from the question screen goes through
			// onActivityResult to openPrivateSettings.
			startActivityForResult(intent, 2);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.layout_setting_switch:
				Intent intent = new Intent(SettingActivity.this, NewSwitchSettingActivity.class);
				startActivity(intent);
				break;
			case R.id.layout_setting_language:
				Intent languageIntent = new Intent(SettingActivity.this, LanguageActivity.class);
				startActivity(languageIntent);
				break;
			case R.id.layout_setting_password:
				Intent passwordIntent = new Intent(this, AppLockPasswordActivity.class);
				passwordIntent.putExtra("extra_title", getString(R.string.private_option));

				// Both a non-empty stored password and a set private lock are needed to skip
				// setup; if either is missing, setup starts.
				if (!TextUtils.isEmpty(SettingsUtils.getLockPassword())
						&& SettingsUtils.isPrivateLockSet()) {

					// When verification is disabled, the password screen is skipped and private
					// settings open at once.
					if (SettingsUtils.isPasswordVerifyEnabled()) {
						startActivityForResult(passwordIntent, 2);
					} else {
						openPrivateSettings();
					}

				} else {
					// launch_mode marks this as first-time setup; its OK result arrives as request
					// 1 and leads to the safe question.
					passwordIntent.putExtra("launch_mode", true);
					startActivityForResult(passwordIntent, 1);
				}
				break;
		}
	}
}
