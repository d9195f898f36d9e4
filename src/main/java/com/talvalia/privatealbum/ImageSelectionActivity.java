/*
 * Shows the images of one folder in a grid, lets the user tick them there or in a full-screen
 * pager, and moves the ticked ones into the private album. onCreate fills imageList through
 * AlbumLoader and binds it to ImageGridAdapter. Grid checkboxes, the pager checkbox and the
 * select-all button all edit the shared selectedImages list. Import runs FileImporter with
 * MoveOption.MOVE on a worker thread while a looping animation and timed progress bar play, then
 * finishes with result 1; an empty selection finishes with result 2. Loaded thumbnails are tracked
 * weakly so onDestroy can recycle them.
 */
package com.talvalia.privatealbum;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvalia.common.statistics.Statistics;
import com.talvalia.privatealbum.util.ActivityStack;
import com.talvalia.privatealbum.util.AlbumLoader;
import com.talvalia.privatealbum.util.DisplayUtils;
import com.talvalia.privatealbum.util.FileImporter;
import com.talvalia.privatealbum.util.ImageItem;
import com.talvalia.privatealbum.util.MoveOption;
import com.talvalia.privatealbum.widget.AlbumViewPager;
import com.talvalia.privatealbum.widget.MatrixImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.onebw.twoaccount.whatsmessage.R;
import com.bellevo.appclonemultiaccount.utils.ActivityUtils;
import com.bellevo.appclonemultiaccount.utils.LogUtils2;
import com.bellevo.appclonemultiaccount.utils.SettingsUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ImageSelectionActivity extends Activity {

	/**
	 * Turns on the per-file debug log written during import.
	 */
	private static final boolean DEBUG = LogUtils2.DEBUG;

	private View backButton;
	private TextView importButton;
	private TextView selectAllButton;

	private View gridContainer;
	private TextView folderTitle;
	private GridView imageGrid;
	/**
	 * All images of the folder, in grid order; grid positions and pager positions both index into
	 * this list.
	 */
	private List<ImageItem> imageList;

	private AlbumViewPager viewPager;
	private View pagerContainer;
	private View pagerBackButton;
	private View pagerToolbar;
	private TextView pageIndicator;
	private CheckBox pageCheckBox;

	private ImageView loadingIcon;
	private ProgressBar progressBar;
	/**
	 * Set only by startLoading; stopLoading dereferences both fields, so it must not run before
	 * startLoading.
	 */
	Timer progressTimer;
	TimerTask progressTask;
	
	private String folderName;

	/**
	 * Weak references to every thumbnail the loader delivered, kept so recycleBitmaps can free the
	 * ones still alive.
	 */
	private List<WeakReference<Bitmap>> loadedBitmaps;

	private SimpleImageLoadingListener imageLoadListener = new SimpleImageLoadingListener() {
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (TextUtils.isEmpty(imageUri)) {
				return;
			}
			try {
				ImageView imageView = (ImageView) view;
				Drawable drawable = imageView.getDrawable();
				// Multiplies each pixel by 238/255 (about 93%), so thumbnails look slightly
				// dimmed; a null drawable or a non-ImageView view is caught here and only logged.
				drawable.setColorFilter(Color.argb(255, 238, 238, 238), PorterDuff.Mode.MULTIPLY);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs for every completed load, including repeats of the same image.
			loadedBitmaps.add(new WeakReference<>(loadedImage));
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			// Only OUT_OF_MEMORY frees memory, by dropping the loader's memory cache; bitmaps the
			// grid still shows stay until onDestroy recycles them. Other reasons are ignored.
			switch (failReason.getType()) {
				case OUT_OF_MEMORY:
					ImageLoader.getInstance().clearMemoryCache();
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_image_selection);
		ActivityUtils.init(this);
		imageGrid = (GridView) findViewById(R.id.image_grid);
		imageGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		folderTitle = (TextView) findViewById(R.id.folder_title);
		gridContainer = findViewById(R.id.grid_container);
		viewPager = (AlbumViewPager) findViewById(R.id.pager);
		viewPager.addOnPageChangeListener(pageChangeListener);
		viewPager.setOnTapListener(tapListener);
		pagerContainer = findViewById(R.id.pager_container);
		backButton = findViewById(R.id.back_btn);
		backButton.setOnClickListener(clickListener);
		importButton = (TextView) findViewById(R.id.import_btn);
		importButton.setOnClickListener(clickListener);
		selectAllButton = (TextView) findViewById(R.id.select_all_btn);
		selectAllButton.setOnClickListener(clickListener);
		loadingIcon = (ImageView) findViewById(R.id.loading_icon);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		initPagerViews();

		Intent data = getIntent();
		// The folder name is both the title and the key AlbumLoader loads images by.
		folderName = data.getStringExtra("extra_selected_folder_name");
		folderTitle.setText(folderName);
		imageList = new ArrayList<>();
		selectedImages = new ArrayList<>();
		loadedBitmaps = new ArrayList<>();
		(new Thread(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						imageList.addAll(AlbumLoader.getInstance().loadImages(folderName));
						ImageGridAdapter gridAdapter = new ImageGridAdapter(imageList);
						imageGrid.setAdapter(gridAdapter);
					}
				});
			}
		})).start();
		// Registration lets other screens finish this one through ActivityStack; onDestroy
		// unregisters it.
		ActivityStack.getInstance().register(this);
	}

	@Override
	public void onBackPressed() {
		// Back first leaves the pager, and the grid is refreshed so its checkboxes show any ticks
		// changed in the pager.
		if (pagerContainer.getVisibility() == View.VISIBLE) {
			hidePager();
			((BaseAdapter) imageGrid.getAdapter()).notifyDataSetChanged();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		recycleBitmaps();
		ActivityStack.getInstance().unregister(this);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();

			if (id == R.id.back_btn) {
				finish();
			} else if (id == R.id.import_btn) {
				// FolderSelectionActivity is closed on both branches, so returning leads past the
				// folder list.
				ActivityStack.getInstance().finishActivity(FolderSelectionActivity.class);
				if (selectedImages.size() == 0) {
					// Result code 2 means nothing was selected; importSelected reports 1 after a
					// real import.
					setResult(2);
					finish();
				} else {
					// Keeps a running total of imported images across sessions, e.g. a stored 5
					// plus 3 selected stores 8.
					SettingsUtils.putInt("private_album_import_count", SettingsUtils.getInt("private_album_import_count", 0) + selectedImages.size());
					Statistics.onEvent("multiapplock_private_album_info");
					importSelected();
				}
			} else if (id == R.id.pager_back_btn) {
				hidePager();
				((BaseAdapter) imageGrid.getAdapter()).notifyDataSetChanged();
			} else if (id == R.id.select_all_btn) {
				// The button's own text holds the toggle state: showing select_all means nothing
				// is fully selected yet, so this click selects every image and switches the text
				// to select_none.
				if (selectAllButton.getText().toString().equals(getResources().getText(R.string.select_all))) {
					selectAllButton.setText(getResources().getText(R.string.select_none));
					selectedImages.clear();
					selectedImages.addAll(imageList);
				} else {
					selectAllButton.setText(getResources().getText(R.string.select_all));
					selectedImages.clear();
				}
				if (selectedImages.size() > 0) {
					// Shows the count in the label, e.g. "Import(4)" if import_text reads "Import"
					// and four images are ticked.
					importButton.setText(getResources().getText(R.string.import_text) + "(" + selectedImages.size() + ")");
				} else {
					importButton.setText(getResources().getText(R.string.import_text));
				}
				((BaseAdapter) imageGrid.getAdapter()).notifyDataSetChanged();
			}
		}
	};

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageSelected(int position) {
			// Fills the indicator as one-based position over the total, e.g. position 2 of 10
			// images gives "3/10".
			if (viewPager.getAdapter() != null) {
				String indicator = (position + 1) + "/" + viewPager.getAdapter().getCount();
				pageIndicator.setText(indicator);
				ImageItem image = imageList.get(position);
				// The tag must be set before setChecked, because setChecked fires
				// checkChangeListener, which reads the tag to find the image to add or remove.
				pageCheckBox.setTag(image);
				pageCheckBox.setChecked(selectedImages.contains(image));
			} else {
				pageIndicator.setText("0/0");
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
	};

	// Fades the pager toolbar in or out on each tap.
	private MatrixImageView.OnTapListener tapListener = new MatrixImageView.OnTapListener() {
		@Override
		public void onTap() {
			if (pagerToolbar.getVisibility() == View.VISIBLE) {
				AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
				alphaAnimation.setDuration(300);
				pagerToolbar.startAnimation(alphaAnimation);
				pagerToolbar.setVisibility(View.GONE);
			} else {
				pagerToolbar.setVisibility(View.VISIBLE);
				AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
				alphaAnimation.setDuration(300);
				pagerToolbar.startAnimation(alphaAnimation);
			}
		}
	};

	private void initPagerViews() {
		pagerToolbar = findViewById(R.id.pager_toolbar);
		pageIndicator = (TextView) findViewById(R.id.page_indicator);
		pageCheckBox = (CheckBox) findViewById(R.id.radio_btn_pager);
		pageCheckBox.setOnCheckedChangeListener(checkChangeListener);
		pagerBackButton = findViewById(R.id.pager_back_btn);
		pagerBackButton.setOnClickListener(clickListener);
	}

	private List<ImageItem> selectedImages;

	/**
	 * Swaps the grid for the pager opened at the tapped image, with a new adapter over imageList
	 * each time, then zooms in from 90% and fades from 10% opacity over 200 ms.
	 */
	private void showPager(int position) {
		pagerContainer.setVisibility(View.VISIBLE);
		gridContainer.setVisibility(View.GONE);
		imageGrid.setVisibility(View.GONE);
		viewPager.setAdapter(viewPager.new LocalImagePagerAdapter(imageList));
		viewPager.setCurrentItem(position);
		pageIndicator.setText((position + 1) + "/" + imageList.size());
		ImageItem image = imageList.get(position);
		// Same order as in onPageSelected: the tag first, so the checked-change callback acts on
		// this image.
		pageCheckBox.setTag(image);
		pageCheckBox.setChecked(selectedImages.contains(image));
		AnimationSet animationSet = new AnimationSet(true);
		ScaleAnimation scaleAnimation = new ScaleAnimation(0.9f, 1.0f, 0.9f, 1.0f,
				(pagerContainer.getWidth() / 2), pagerContainer.getHeight() / 2);
		scaleAnimation.setDuration(200);
		animationSet.addAnimation(scaleAnimation);
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f, 1.0f);
		alphaAnimation.setDuration(200);
		animationSet.addAnimation(alphaAnimation);
		pagerContainer.startAnimation(animationSet);
	}

	/**
	 * Reverses showPager: the grid returns at once while the pager container shrinks to 90% and
	 * fades out over 200 ms.
	 */
	private void hidePager() {
		pagerContainer.setVisibility(View.GONE);
		gridContainer.setVisibility(View.VISIBLE);
		imageGrid.setVisibility(View.VISIBLE);
		AnimationSet animationSet = new AnimationSet(true);
		ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f,
				(pagerContainer.getWidth() / 2), pagerContainer.getHeight() / 2);
		scaleAnimation.setDuration(200);
		animationSet.addAnimation(scaleAnimation);
		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
		alphaAnimation.setDuration(200);
		animationSet.addAnimation(alphaAnimation);
		pagerContainer.startAnimation(animationSet);
	}

	/**
	 * Handles the pager checkbox, which also fires when onPageSelected or showPager set its state;
	 * the contains check stops that from adding an image twice.
	 */
	private CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				if (!selectedImages.contains(buttonView.getTag())) {
					selectedImages.add((ImageItem) buttonView.getTag());
				}
			} else {
				selectedImages.remove(buttonView.getTag());
			}
			if (selectedImages.size() > 0) {
				importButton.setText(getResources().getText(R.string.import_text) + "(" + selectedImages.size() + ")");
			} else {
				importButton.setText(getResources().getText(R.string.import_text));
			}
			// Keeps the select-all text in line with the selection, so it reads select_none only
			// when every image is ticked.
			if (selectedImages.size() == imageList.size()) {
				selectAllButton.setText(getResources().getText(R.string.select_none));
			} else {
				selectAllButton.setText(getResources().getText(R.string.select_all));
			}
		}
	};

	/**
	 * Binds imageList to the grid; each cell loads a thumbnail, mirrors the selection in its
	 * checkbox, opens the pager on image tap and toggles selection on its click area.
	 */
	public class ImageGridAdapter extends BaseAdapter {

		List<ImageItem> items;
		DisplayImageOptions displayOptions;
		ImageSize targetSize;

		public ImageGridAdapter(List<ImageItem> items) {
			this.items = items;
			// Thumbnails are cached in memory only and decoded as RGB_565, which uses half the
			// bytes per pixel of ARGB_8888; the placeholder shows while loading, on failure and
			// for an empty path.
			this.displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
					.cacheOnDisk(false).showImageForEmptyUri(R.drawable.image_no_thumbnail)
					.showImageOnFail(R.drawable.image_no_thumbnail)
					.showImageOnLoading(R.drawable.image_no_thumbnail)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.displayer(new SimpleBitmapDisplayer()).build();
			// Decodes thumbnails at a quarter of the screen width with no height limit, e.g. 270
			// px wide on a 1080 px screen.
			this.targetSize = new ImageSize(DisplayUtils.getScreenWidth(ImageSelectionActivity.this) / 4, 0);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			GridItemHolder holder;

			// A recycled view without a holder tag is inflated anew, so the cast below only sees
			// views built here.
			if (convertView == null || convertView.getTag() == null) {
				holder = new GridItemHolder();
				convertView = getLayoutInflater().inflate(R.layout.layout_grid_item, null);
				holder.thumbnail = (ImageView) convertView.findViewById(R.id.grid_view_item_image);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.grid_view_item_radio_btn);
				holder.clickArea = convertView.findViewById(R.id.click_area);
				convertView.setTag(holder);
			} else {
				holder = (GridItemHolder) convertView.getTag();
			}

			final ImageItem imageItem = items.get(position);
			try {
				ImageLoader.getInstance().displayImage(imageItem.getPath(), new ImageViewAware(holder.thumbnail), displayOptions, targetSize, imageLoadListener, null);
			} catch (IllegalStateException e) {
				// ImageLoader throws IllegalStateException once destroyed; the cell then keeps
				// whatever it showed before.
				Log.w("ImageSelectionActivity", "displayImage() is called after ImageLoader was destroyed");
			}
			holder.checkBox.setTag(imageItem);
			// Recycled cells get their checkbox reset from selectedImages, so a reused view never
			// keeps an earlier image's tick.
			holder.checkBox.setChecked(selectedImages.contains(imageItem));

			holder.thumbnail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position is captured when the cell is bound, and the listener is
					// replaced on every bind, so a reused cell opens its current image.
					showPager(position);
				}
			});

			final CheckBox checkBox = holder.checkBox;

			holder.clickArea.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The grid checkbox has no change listener, so this handler flips it and then
					// updates selectedImages and the import label itself.
					checkBox.setChecked(!checkBox.isChecked());
					if (checkBox.isChecked()) {
						if (!selectedImages.contains(checkBox.getTag())) {
							selectedImages.add((ImageItem) checkBox.getTag());
						}
					} else {
						selectedImages.remove(checkBox.getTag());
					}
					if (selectedImages.size() > 0) {
						importButton.setText(getResources().getText(R.string.import_text) + "(" + selectedImages.size() + ")");
					} else {
						importButton.setText(getResources().getText(R.string.import_text));
					}
				}
			});

			return convertView;
		}

		private class GridItemHolder {
			ImageView thumbnail;
			CheckBox checkBox;
			View clickArea;
		}

	}

	/**
	 * Shows the loading overlay, the icon's parent, and loops two animations by starting each one
	 * from the other's end callback until stopLoading clears them.
	 */
	private void startLoading() {
		((View)(loadingIcon.getParent())).setVisibility(View.VISIBLE);
		final Animation pulse = AnimationUtils.loadAnimation(this, R.anim.loading_pulse);
		final Animation appear = AnimationUtils.loadAnimation(this, R.anim.alpha_appear);
		pulse.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				loadingIcon.startAnimation(appear);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		appear.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				loadingIcon.startAnimation(pulse);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		loadingIcon.startAnimation(pulse);
		// Ticks every 20 ms and adds 0.5 per tick, so progress reaches 100 after 200 ticks, about
		// 4 seconds, and the timer cancels itself; the bar is driven by time, not by how many
		// files are done.
		progressTimer = new Timer();
		progressTask = new TimerTask() {
			private double progress = 0d;

			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Reads the field when the posted runnable runs, so the value shown may
						// already include later increments.
						progressBar.setProgress((int) progress);
					}
				});
				progress += .5d;
				if (progress >= 100d) {
					progressTimer.cancel();
				}
			}
		};
		progressTimer.scheduleAtFixedRate(progressTask, 0, 20);
	}

	private void stopLoading() {
		// Cancelling the timer again is harmless if it already stopped itself at 100.
		progressTimer.cancel();
		progressTask.cancel();
		loadingIcon.clearAnimation();
		((View)(loadingIcon.getParent())).setVisibility(View.GONE);
	}

	/**
	 * Moves each selected file on a worker thread; the UI posts before and after bracket the loop
	 * with startLoading and stopLoading.
	 */
	private void importSelected() {
		(new Thread(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						startLoading();
					}
				});
				for (ImageItem imageItem : selectedImages) {
					if (DEBUG) {
						Log.d("ImageSelectionActivity", "move " + imageItem.getPath() + " to private album");
					}
					FileImporter.importFile(ImageSelectionActivity.this,
							Uri.parse(imageItem.getPath()), MoveOption.MOVE);
				}
				// flush runs once after all files are moved, before the result is set and the
				// screen closes.
				AlbumLoader.getInstance().flush();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Result code 1 tells the caller that an import took place.
						setResult(1);
						stopLoading();
						finish();
					}
				});
			}
		})).start();
	}

	/**
	 * Empties the loader's memory cache, when the loader is initialised, and recycles each tracked
	 * bitmap that is still reachable and not yet recycled, so the same bitmap seen twice is
	 * recycled once.
	 */
	private void recycleBitmaps() {
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().clearMemoryCache();
		}
		for (WeakReference<Bitmap> reference : loadedBitmaps) {
			Bitmap bitmap = reference.get();
			if (bitmap != null && ! bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
	}
}
