/*
 * Shows the package names passed in the key_more_app_list extra as a list, each row filled with
 * the icon and label that PackageUtils reads for that package. Tapping a row hands the package to
 * PluginInstallActivity and finishes this screen, so back does not return to the list. A missing
 * extra becomes an empty list, which brings up the no-packages text view.
 */
package com.bellevo.appclonemultiaccount.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bellevo.appclonemultiaccount.R;
import com.bellevo.appclonemultiaccount.ui.fragment.CloneAppFragment;
import com.bellevo.appclonemultiaccount.utils.PackageUtils;

import java.util.ArrayList;

/**
 * Lists the key_more_app_list packages with icon and label. Tapping one clones it through
 * PluginInstallActivity and closes the list.
 */
public class PackageListActivity extends Activity {
    private ArrayList<String> mPackages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_package_list);
        mPackages = getIntent().getStringArrayListExtra(CloneAppFragment.KEY_MORE_APP_LIST);
        // Without this the adapter would call size on null; an empty list instead makes the
        // ListView show its empty view.
        if (mPackages == null) {
            mPackages = new ArrayList<>();
        }
        ListView list = (ListView) findViewById(R.id.list_packages);
        // The ListView shows this view in its own place whenever the adapter's count is zero.
        list.setEmptyView(findViewById(R.id.text_no_packages));
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return mPackages.size();
            }

            @Override
            public Object getItem(int position) {
                return mPackages.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Rows have no stable id, so the position serves; the list is not changed after
                // onCreate, so positions stay valid.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled: a reused view still holds the previous row's icon and label,
                // so both are set on every call.
                if (convertView == null) {
                    convertView = LayoutInflater.from(PackageListActivity.this)
                            .inflate(R.layout.list_item_package, parent, false);
                }
                // Icon and label are looked up on each bind rather than cached, so scrolling
                // repeats the lookups.
                String pkg = mPackages.get(position);
                ((ImageView) convertView.findViewById(R.id.img_package_icon)).setImageDrawable(PackageUtils.getAppIcon(pkg));
                ((TextView) convertView.findViewById(R.id.txt_package_label)).setText(PackageUtils.getAppName(PackageListActivity.this, pkg));
                return convertView;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(PackageListActivity.this, PluginInstallActivity.class);
                // The same extra key PluginInstallActivity reads to learn which package to
                // install.
                intent.putExtra("key_appclone_package_name", mPackages.get(position));
                startActivity(intent);
                // Finished right after starting the install screen, so the list leaves the back
                // stack.
                finish();
            }
        });
    }
}
