/*
 * Inflates one of two cell layouts into itself, chosen by the tag given at construction; the tag
 * is only compared, never stored.
 */
package com.bellevo.appclonemultiaccount.ui.widget.dragdrop;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.bellevo.appclonemultiaccount.R;

/**
 * A grid cell. "tag_private_app" makes a private-page cell; any other tag a clone-page cell.
 * The View tag is left to ViewUtil's lookup cache.
 */
public class AppCell extends FrameLayout {

    public AppCell(Context context, String cellTag) {
        super(context);
        // Calling equals on the literal means a null tag picks the clone-page layout instead of
        // throwing.
        int layout = "tag_private_app".equals(cellTag) ? R.layout.app_cell_private : R.layout.app_cell;
        LayoutInflater.from(context).inflate(layout, this, true);
    }
}
