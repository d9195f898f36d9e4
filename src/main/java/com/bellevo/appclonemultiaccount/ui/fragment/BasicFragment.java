/*
 * Base fragment that, in onCreate, stores the host activity and a context from ResourceUtils in
 * protected fields for subclasses. Both fields stay null until onCreate has run.
 */
package com.bellevo.appclonemultiaccount.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.bellevo.appclonemultiaccount.utils.ResourceUtils;

public class BasicFragment extends Fragment {
    protected Activity mActivity;
    protected Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = getActivity();
        mContext = ResourceUtils.getContext();
    }
}
