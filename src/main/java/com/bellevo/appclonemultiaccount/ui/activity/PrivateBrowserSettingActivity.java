/*
 * Lets the user pick one of four browser modes stored through SettingsUtils. Stored mode values
 * -1, 1, 3 and 10 correspond to list positions 0 to 3: toOptionIndex maps a stored value to a
 * position, and the item click listener maps a position back to a value. onCreate shows the
 * current mode's label as the row subtitle. Tapping the row opens a ListDialog backed by
 * BrowserSettingAdapter with the current position marked; picking an entry stores a changed mode,
 * refreshes the subtitle and closes the dialog. The dialog is also closed on pause.
 */
package com.bellevo.appclonemultiaccount.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.onebw.twoaccount.whatsmessage.R;
import com.bellevo.appclonemultiaccount.ui.widget.CustomItemLayout;
import com.bellevo.appclonemultiaccount.ui.widget.dialog.ListDialog;
import com.bellevo.appclonemultiaccount.utils.ResourceUtils;
import com.bellevo.appclonemultiaccount.utils.SettingsUtils;

import java.util.ArrayList;
import java.util.List;

public class PrivateBrowserSettingActivity extends BasicActivity implements
        View.OnClickListener {

    private CustomItemLayout typeItem;
    /**
     * Filled once in onCreate with the labels for positions 0 to 3, and handed to a new adapter
     * each time the dialog opens.
     */
    private ArrayList<String> optionLabels = new ArrayList<String>();
    /**
     * Holds the dialog currently shown; dismissDialog resets it to null.
     */
    private ListDialog dialog = null;

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        // Kept as a listener field but reassigned on every click before it is read.
        int selectedType = -1;

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Position to stored mode: 0 → -1, 1 → 1, 2 → 3, 3 → 10, and any other position → -1;
            // this is the inverse of toOptionIndex.
            switch (position) {
                case 0:
                    selectedType = -1;
                    break;
                case 1:
                    selectedType = 1;
                    break;
                case 2:
                    selectedType = 3;
                    break;
                case 3:
                    selectedType = 10;
                    break;
                default:
                    selectedType = -1;
                    break;
            }

            // Writes only on a change: with 3 stored, tapping position 2 yields 3, so nothing is
            // written, yet the dialog still closes below.
            if (selectedType != SettingsUtils.getBrowserMode()) {
                SettingsUtils.setBrowserMode(selectedType);
                typeItem.setSubtitle(getOptionLabel(position));
            }
            dismissDialog();
        }

    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_private_browser_setting;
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
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(ResourceUtils.getString(R.string.setting_apply));

        typeItem = (CustomItemLayout) findViewById(R.id.layout_browser_setting_choose_type);
        // Example: stored mode 10 → index 3 → the incx label shown as the subtitle.
        typeItem.setSubtitle(getOptionLabel(toOptionIndex(SettingsUtils.getBrowserMode())));
        typeItem.setOnClickListener(this);

        populateOptions();

    }

    private void populateOptions() {
        if (getIntent() != null) {
        }
        // Adds the four labels in position order, so the list order matches both mode mappings.
        for (int i = 0; i < 4; i++)
            optionLabels.add(getOptionLabel(i));

    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes any open dialog when the screen loses focus.
        dismissDialog();
    }

    // Maps a stored browser mode to its position in the option list
    private int toOptionIndex(int type) {
        switch (type) {
            case 1:
                return 1;
            case 3:
                return 2;
            case 10:
                return 3;
            // Any value not listed, including -1, maps to position 0.
            default:
                return 0;
        }
    }

    private String getOptionLabel(int index) {
        // An index outside 0 to 3 yields an empty label.
        String label = "";
        switch (index) {
            case 0:
                label = getString(R.string.dlg_browser_setting_type_standard);
                break;
            case 1:
                label = getString(R.string.dlg_browser_setting_type_private);
                break;
            case 2:
                label = getString(R.string.incognito);
                break;
            case 3:
                label = getString(R.string.dlg_browser_setting_type_incx);
                break;
        }
        return label;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_browser_setting_choose_type:
                showDialog();
                break;
        }
    }

    private void dismissDialog() {
        // Only a dialog that is showing is dismissed and released; otherwise the reference is
        // kept.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void showDialog() {
        // Read fresh from storage on each open, so the radio mark reflects the current setting.
        int selectedIndex = toOptionIndex(SettingsUtils
                .getBrowserMode());
        dialog = ListDialog.create(this);
        dialog.setMessageText(R.string.dlg_browser_setting_message);
        dialog.setTextColorResource(R.color.wallet_dim_foreground_inverse_disabled_holo_dark);
        dialog.setCanceledOnTouchOutside(true);
        dialog.enableListMode();

        View root = LayoutInflater.from(this).inflate(
                R.layout.ext_common_listview, null);
        dialog.setContentLayout(root);
        ListView listView = (ListView) root.findViewById(R.id.common_list);
        // Each open builds a new adapter over the shared label list.
        BrowserSettingAdapter adapter = new BrowserSettingAdapter(
                this, optionLabels);
        adapter.setSelectedIndex(selectedIndex);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setVerticalScrollBarEnabled(false);

        dialog.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });
        dialog.show();
    }

    public class BrowserSettingAdapter extends BaseAdapter {
        private Context context;
        private List<String> items;
        private int selectedIndex;

        public BrowserSettingAdapter(Context context, List<String> items) {
            this.context = context;
            this.items = items;
            // Position 0 is marked until setSelectedIndex is called.
            selectedIndex = 0;
        }

        public void setSelectedIndex(int index) {
            this.selectedIndex = index;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items == null ? null : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Inflates the row and caches its views in a ViewHolder tag only when there is no
            // recycled view; recycled rows reuse the cached holder.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.ext_common_list_item_screen_start, parent, false);

                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(2131624314);
                holder.icon = (ImageView) convertView.findViewById(R.id.radio_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (items != null) {
                holder.title.setText(items.get(position));
            }

            // Only the row at selectedIndex shows the "on" radio drawable; every other row is
            // reset to "off", which recycled rows need.
            if (selectedIndex == position) {
                holder.icon.setBackgroundResource(R.drawable.ic_dialog_choice_on);
            } else {
                holder.icon.setBackgroundResource(R.drawable.ic_dialog_choice_off);
            }

            return convertView;
        }

        class ViewHolder {
            public TextView title;
            public ImageView icon;
        }

    }

}
