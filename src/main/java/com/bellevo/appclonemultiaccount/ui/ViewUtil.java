/*
 * Memoizes findViewById per parent by keeping a SparseArray as the parent's tag, so the parent's
 * tag must be unset or already hold this cache.
 */
package com.bellevo.appclonemultiaccount.ui;

import android.util.SparseArray;
import android.view.View;

public class ViewUtil {
    public static <T extends View> T findView(View parent, int id) {
        SparseArray<T> idToView = (SparseArray<T>) parent.getTag();
        if (idToView == null) {
            idToView = new SparseArray<>();
            parent.setTag(idToView);
        }
        T view = idToView.get(id);
        if (view == null) {
            view = (T) parent.findViewById(id);
            idToView.put(id, view);
        }
        return view;
    }
}
