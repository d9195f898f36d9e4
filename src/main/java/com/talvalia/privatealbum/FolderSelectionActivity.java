/*
 * Shows a grid of image folders for the user to pick from, after making sure the shared
 * AlbumLoader has scanned the images. onCreate starts a background thread that posts a looping
 * icon animation and a timed progress bar to the UI thread. It calls loadImages only when the
 * loader's need-load flag is set, then posts code that swaps the animation for a FolderAdapter
 * built from the loader's folder map. The adapter fills visibleFolderNames with the candidate
 * names found in that map, and this list backs both the grid rows and the click handler. A click
 * asks the registered AlbumActivity, not this activity, to start ImageSelectionActivity for the
 * chosen folder.
 */
package com.talvalia.privatealbum;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvalia.privatealbum.util.ActivityStack;
import com.talvalia.privatealbum.util.AlbumLoader;
import com.talvalia.privatealbum.util.DisplayUtils;
import com.talvalia.privatealbum.util.ImageItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.onebw.twoaccount.whatsmessage.R;
import com.bellevo.appclonemultiaccount.utils.LogUtils2;
import com.bellevo.appclonemultiaccount.utils.ActivityUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 显示文件夹列表
 */
public class FolderSelectionActivity extends Activity {
    /*是否输出调试log*/
    private static final boolean DEBUG_LOG= LogUtils2.DEBUG;

    /*候选的文件夹*/
    private static List<String> candidateFolderNames=new ArrayList<>();
    static {
        // The order of these adds sets the order of tiles in the grid, and only these four names
        // can ever appear, whatever other folders the loader finds.
        candidateFolderNames.add("Camera");
        candidateFolderNames.add("100ANDRO");
        candidateFolderNames.add("Pictures");
        candidateFolderNames.add("Screenshots");
    }

    private GridView gridView;  //显示的网格布局
    private View closeButton;
    private ImageView loadingIcon;
    private ProgressBar progressBar;
    /**
     * Both are created in startLoadingAnimation and cancelled in stopLoadingAnimation, so stop
     * must run after start; posting both to the UI thread in that order keeps it so.
     */
    Timer progressTimer;
    TimerTask progressTask;

    /*
    每个候选文件夹可能没有图片，用来存储需要显示的候选文件夹
    */
    private List<String> visibleFolderNames;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.folder_select_activity);   //设置内容界面
        ActivityUtils.init(this);
        // Must exist before the adapter constructor appends to it; each new FolderAdapter adds to
        // this same list without clearing it.
        visibleFolderNames=new ArrayList<>();
        gridView = (GridView) findViewById(R.id.gridView);
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent=new Intent(FolderSelectionActivity.this, ImageSelectionActivity.class);
                // position indexes visibleFolderNames, the same list getCount uses, so it maps to
                // the tile that was tapped.
                if (DEBUG_LOG) Log.d("FolderSelectionActivity","select folder "+visibleFolderNames.get(position));
                intent.putExtra("extra_selected_folder_name",visibleFolderNames.get(position));

                /*由相册界面启动图片选择界面，并传入所选文件夹的名称*/
                Activity albumActivity=ActivityStack.getInstance().findActivity(AlbumActivity.class);
                // If no AlbumActivity is registered, or it is already destroyed, the tap does
                // nothing. Otherwise its onActivityResult, not this activity's, gets the result
                // for request code 1.
                if(albumActivity!=null && !albumActivity.isDestroyed()){
                    albumActivity.startActivityForResult(intent,1);
                }
            }
        });

        closeButton = findViewById(R.id.bt_album_image_title_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        loadingIcon=(ImageView)findViewById(R.id.loading_icon);
        progressBar =(ProgressBar)findViewById(R.id.progress_sync);

        /*先开启一个加载线程*/
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Views may only be touched on the UI thread, so the animation is posted while the
                // loading below stays on this background thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startLoadingAnimation();
                    }
                });
                // When the flag is false, the loader's existing folder map is used as is, and the
                // animation is stopped almost at once.
                if(AlbumLoader.getInstance().getNeedLoad().get()){
                    AlbumLoader.getInstance().loadImages();    //加载图片
                }

                /*加载完成后发布UI线程加载视图*/
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The user may close the screen during loading; skipping here keeps the
                        // thread from touching a destroyed activity's views.
                        if(!isDestroyed()){
                            stopLoadingAnimation();
                            gridView.setAdapter(new FolderAdapter(AlbumLoader.getInstance().getFolderMap()));
                            gridView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }).start();

        // Lets other activities find this one through ActivityStack; onDestroy removes it again.
        ActivityStack.getInstance().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.getInstance().unregister(this);
    }

    private void startLoadingAnimation(){
        ((View)loadingIcon.getParent()).setVisibility(View.VISIBLE);
        final Animation pulse= AnimationUtils.loadAnimation(this, R.anim.loading_pulse);
        final Animation implode=AnimationUtils.loadAnimation(this,R.anim.pop_implode);
        // pulse and implode start each other when they end, so the icon loops until clearAnimation
        // in stopLoadingAnimation.
        pulse.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                loadingIcon.startAnimation(implode);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        implode.setAnimationListener(new Animation.AnimationListener() {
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

        /*进度条根据时间完成*/
        progressTimer=new Timer();
        // The bar advances by time, not by real load progress: 0.5 per 20 ms tick, so it takes 200
        // ticks, about 4 seconds, to reach 100.
        progressTask=new TimerTask() {
            private double progressValue=0.0;

            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The value is posted before it is incremented, so tick 1 shows 0 and tick
                        // 200 shows 99, after which the timer cancels itself.
                        progressBar.setProgress((int)progressValue);
                    }
                });
                progressValue+=0.5;

                if(progressValue>=100.0){
                    progressTimer.cancel();
                }
            }
        };
        progressTimer.scheduleAtFixedRate(progressTask,0,20);
    }

    private void stopLoadingAnimation(){
        // Cancelling a Timer that already cancelled itself has no effect, so this works whether
        // the load ends before or after the bar fills.
        progressTimer.cancel();
        progressTask.cancel();
        // Clearing the animation breaks the pulse and implode chain, so neither listener restarts
        // the other.
        loadingIcon.clearAnimation();
        ((View)loadingIcon.getParent()).setVisibility(View.GONE);
    }

    /**
     * 设置文件夹的内容
     */
    public class FolderAdapter extends BaseAdapter {
        /**
         * key为文件夹名称，value为文件夹下的图片
         */
        Map<String,List<ImageItem>> folderItems;
        DisplayImageOptions displayOptions;
        ImageSize targetSize;

        /**
         * Runs on the UI thread inside the posted runnable, after loading has finished.
         */
        FolderAdapter(Map<String,List<ImageItem>> folders){
            super();
            this.folderItems=folders;
            // Thumbnails are cached in memory only, and RGB_565 uses 2 bytes per pixel instead of
            // 4 for ARGB_8888; a missing, failed or pending image shows the folder placeholder.
            displayOptions=new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(false)
                    .showImageForEmptyUri(R.drawable.directory_placeholder)
                    .showImageOnFail(R.drawable.directory_placeholder)
                    .showImageOnLoading(R.drawable.directory_placeholder)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .displayer(new SimpleBitmapDisplayer())
                    .build();
            // Decodes for a quarter of the screen width with height left as 0, e.g. 1080 px wide
            // screen gives a 270 px target.
            targetSize=new ImageSize(DisplayUtils.getScreenWidth(FolderSelectionActivity.this)/4,0);
            // Iterating the candidates rather than the map keeps the candidate order and skips
            // folders the loader did not find.
            for(String folderName:candidateFolderNames){
                if(folders.containsKey(folderName)){
                    visibleFolderNames.add(folderName);
                }
            }
        }

        @Override
        public int getCount() {
            // Counts only the candidate folders that exist, not every entry of the map.
            return visibleFolderNames.size();
        }

        /**
         * The click handler reads visibleFolderNames directly, so these two methods are not needed
         * for selection.
         */
        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // A recycled view with no holder in its tag is inflated again rather than cast.
            if(view==null||view.getTag()==null){
                viewHolder=new ViewHolder();
                view=getLayoutInflater().inflate(R.layout.folder_select_gridview_item,null);
                viewHolder.thumbnailView=(ImageView)view.findViewById(R.id.iv_pic);
                viewHolder.nameView=(TextView) view.findViewById(R.id.tv_floder_name);
                viewHolder.countView=(TextView)view.findViewById(R.id.tv_pic_num);
                view.setTag(viewHolder);
            }else{
                viewHolder=(ViewHolder)view.getTag();
            }

            final String folderName = visibleFolderNames.get(i);
            // Names in visibleFolderNames were taken from this map's keys when the adapter was
            // built, so the lookup finds a list.
            List<ImageItem> imageItemList= folderItems.get(folderName);
            viewHolder.nameView.setText(folderName);
            viewHolder.countView.setText(String.valueOf(imageItemList.size()));

            // 显示图片
            if(imageItemList.size()>0){
                try{
                    // If ImageLoader throws, the exception is caught so the row still shows its
                    // name and count, and the thumbnail stays as it was.
                    ImageLoader.getInstance().displayImage(imageItemList.get(0).getPath(),new ImageViewAware(viewHolder.thumbnailView),displayOptions,targetSize,null,null);
                }catch (IllegalStateException e){
                    Log.w("FolderSelectionActivity","displayImage() is called after ImageLoader was destroyed");
                }
            }
            return view;
        }

        /**
         * Keeps the row's three child views in its tag so a recycled row skips findViewById.
         */
        private class ViewHolder{
            ImageView thumbnailView;
            TextView nameView;
            TextView countView;
        }
    }

}
