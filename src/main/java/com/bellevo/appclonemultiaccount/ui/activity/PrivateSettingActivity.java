/*
 * Private-options menu whose lock row opens PrivateLockSettingActivity. The browser row would open
 * PrivateBrowserSettingActivity, but it is hidden along with the third and fourth rows, so only
 * the lock row can be tapped. Rows with no target leave the intent null, and any exception from
 * startActivity is swallowed.
 */
package com.bellevo.appclonemultiaccount.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.onebw.twoaccount.whatsmessage.R;
import com.bellevo.appclonemultiaccount.ui.widget.CustomItemLayout;

public class PrivateSettingActivity extends BasicActivity implements
		View.OnClickListener {

	private CustomItemLayout lockItem;
	private CustomItemLayout browserItem;
	private CustomItemLayout thirdItem;
	private CustomItemLayout fourthItem;
	private TextView titleView;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_private_setting;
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
		titleView.setText(R.string.private_option);

		lockItem = (CustomItemLayout) findViewById(R.id.layout_private_setting_lock);
		browserItem = (CustomItemLayout) findViewById(R.id.layout_private_setting_browser);
		thirdItem = (CustomItemLayout) findViewById(R.id.layout_private_setting_third);
		fourthItem = (CustomItemLayout) findViewById(R.id.layout_private_setting_fourth);

		// All four rows share this activity's onClick, which chooses the target by view id.
		lockItem.setOnClickListener(this);
		browserItem.setOnClickListener(this);
		thirdItem.setOnClickListener(this);
		fourthItem.setOnClickListener(this);

        // Only the lock row stays visible; the other three are removed from the layout even though
        // they have listeners.
        browserItem.setVisibility(View.GONE);
        thirdItem.setVisibility(View.GONE);
        fourthItem.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// Stays null for the third and fourth rows, since their cases assign nothing.
		Intent intent = null;
		switch (v.getId()) {
			case R.id.layout_private_setting_lock:
				intent = new Intent(this, PrivateLockSettingActivity.class);
				break;
			case R.id.layout_private_setting_browser:
				intent = new Intent(this, PrivateBrowserSettingActivity.class);
				break;
			case R.id.layout_private_setting_third:
				break;
			case R.id.layout_private_setting_fourth:
				break;
		}

		// Any exception from starting the activity is ignored without logging.
		try {
			startActivity(intent);
		} catch (Exception e) {
		}
	}
}
