/*
 * A ViewPager whose inner adapter builds one MatrixImageView per position, asks Universal Image
 * Loader to fill it from that item's path, and removes the view again when the pager drops the
 * page. Every page shares the pager's display options and the tap listener held by the pager.
 */
package com.talvalia.privatealbum.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.onebw.twoaccount.whatsmessage.R;
import com.talvalia.privatealbum.util.ImageItem;

import java.util.List;

/**
 * The full-screen pager of the image screen: one MatrixImageView per image.
 */
public class AlbumViewPager extends ViewPager {
    /**
     * Decoded images are kept in the memory cache so that paging back can reuse them. RGB_565
     * takes two bytes per pixel instead of four and has no alpha. A failed load shows the
     * no-thumbnail drawable.
     */
    private final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .showImageOnFail(R.drawable.image_no_thumbnail)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();
    /**
     * Read only when a page is built, so pages that already exist keep whatever listener was set
     * at the time they were made.
     */
    private MatrixImageView.OnTapListener tapListener;

    public AlbumViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Set on each page's MatrixImageView.
     */
    public void setOnTapListener(MatrixImageView.OnTapListener listener) {
        tapListener = listener;
    }

    /**
     * Pages over a list of images, loaded through Universal Image Loader.
     */
    public class LocalImagePagerAdapter extends PagerAdapter {
        private final List<ImageItem> images;

        public LocalImagePagerAdapter(List<ImageItem> images) {
            this.images = images;
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is the view itself, because instantiateItem returns the view
            // it adds.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            MatrixImageView imageView = new MatrixImageView(getContext());
            imageView.setOnTapListener(tapListener);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The position indexes the list given to the constructor, so that list must not shrink
            // while the pager still shows pages from it.
            ImageLoader.getInstance().displayImage(images.get(position).getPath(), imageView, displayOptions);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the MatrixImageView that instantiateItem returned for this position.
            container.removeView((View) object);
        }
    }
}
