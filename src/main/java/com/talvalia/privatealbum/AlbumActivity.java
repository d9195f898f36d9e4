/*
 * Shows the images in the private album folder as a grid, newest first, with an empty-state view
 * when there are none. The add button opens FolderSelectionActivity to choose images to import. An
 * import result from ImageSelectionActivity rescans the folder and refreshes the grid. The
 * activity registers itself in ActivityStack while it lives, so the later screens can find it. The
 * adapter reads the images array directly, and loadAlbum replaces that array.
 */
package com.talvalia.privatealbum;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bellevo.appclonemultiaccount.utils.ActivityUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.onebw.twoaccount.whatsmessage.R;
import com.talvalia.privatealbum.util.ActivityStack;
import com.talvalia.privatealbum.util.FileImporter;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The private album: the images in the album folder in app-private storage, and an add button
 * that opens FolderSelectionActivity. An import (ImageSelectionActivity result 1) reloads it.
 */
public class AlbumActivity extends Activity {
    private GridView albumGrid;
    private View emptyView;
    /**
     * The array starts empty, so the adapter can count items before the first load.
     */
    private File[] images = new File[0];
    private DisplayImageOptions displayOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.album_activity);
        ActivityUtils.init(this);
        // Decoded images are cached in memory. RGB_565 uses 2 bytes per pixel instead of 4 with
        // ARGB_8888. The placeholder appears both while an image loads and when it fails.
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .showImageOnLoading(R.drawable.image_no_thumbnail)
                .showImageOnFail(R.drawable.image_no_thumbnail)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        albumGrid = (GridView) findViewById(R.id.album_grid);
        emptyView = findViewById(R.id.album_empty);
        // The adapter is set before loadAlbum, which casts it and calls notifyDataSetChanged on
        // it.
        albumGrid.setAdapter(new AlbumAdapter());
        findViewById(R.id.album_add_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No request code is used here, because the import result is delivered to this
                // activity through the screen started from it.
                startActivity(new Intent(AlbumActivity.this, FolderSelectionActivity.class));
            }
        });
        findViewById(R.id.album_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // FolderSelectionActivity finds this screen here to start the image screen from it.
        ActivityStack.getInstance().register(this);
        loadAlbum();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the request code and the result code must be 1; any other result leaves the grid
        // unchanged.
        if (requestCode == 1 && resultCode == 1) {
            loadAlbum();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This removes the finished activity from the stack, so findActivity no longer returns it.
        ActivityStack.getInstance().unregister(this);
    }

    /* Lists the album folder, newest first. */
    private void loadAlbum() {
        // listFiles returns null when the folder is missing or cannot be read, and that case is
        // treated as an empty album.
        File[] files = FileImporter.getAlbumDir(this).listFiles();
        images = files != null ? files : new File[0];
        Arrays.sort(images, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // b is compared with a, so the order is descending: a file modified at 200 comes
                // before one modified at 100. Long.compare avoids the overflow that subtracting
                // the times could cause.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        emptyView.setVisibility(images.length == 0 ? View.VISIBLE : View.GONE);
        ((BaseAdapter) albumGrid.getAdapter()).notifyDataSetChanged();
    }

    private class AlbumAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return images.length;
        }

        @Override
        public Object getItem(int position) {
            return images[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Recycled rows reuse convertView, so only new rows are inflated.
                convertView = getLayoutInflater().inflate(R.layout.album_grid_item, parent, false);
            }
            ImageView imageView = (ImageView) convertView.findViewById(R.id.album_item_image);
            ImageLoader.getInstance().displayImage("file://" + images[position].getAbsolutePath(), imageView, displayOptions);
            return convertView;
        }
    }
}
