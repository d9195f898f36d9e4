/*
 * Base screen where a subclass names its layout in getLayoutId; onCreate sets that layout before
 * ActivityUtils.setup, so subclasses can find views right after super.onCreate.
 */
package com.bellevo.appclonemultiaccount.ui.activity;

import android.app.Activity;
import android.os.Bundle;

import com.bellevo.appclonemultiaccount.utils.ActivityUtils;

public abstract class BasicActivity extends Activity {

    protected abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        ActivityUtils.setup(this);
    }
}
