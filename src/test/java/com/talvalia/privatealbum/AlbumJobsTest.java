/*
 * Drives the private album screens using files written into Robolectric's external storage.
 * AlbumActivity lists the album folder, FolderSelectionActivity groups the device's images by
 * folder, and ImageSelectionActivity selects images in a grid and a pager and imports them. The
 * screens load on background threads, so tests poll with waitFor, which drains the main looper
 * between checks; idle() runs UI work posted by a click. The AlbumLoader singleton is flushed
 * before each test, so an earlier scan can't leak into the next.
 */
package com.talvalia.privatealbum;

import static com.talvalia.privatealbum.AlbumTestFiles.image;
import static com.talvalia.privatealbum.AlbumTestFiles.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellevo.appclonemultiaccount.utils.SettingsUtils;
import com.onebw.twoaccount.whatsmessage.R;
import com.talvalia.privatealbum.util.AlbumLoader;
import com.talvalia.privatealbum.util.FileImporter;
import com.talvalia.privatealbum.widget.AlbumViewPager;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The private album's jobs, on image files written into external storage.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumJobsTest {

    @Before
    public void freshScan() {
        AlbumLoader.getInstance().flush();
    }

    @Test
    public void albumShowsImagesAlreadyInItsFolder() throws Exception {
        // Files are created empty, directly in the album folder; both the .jpg and the .png must
        // be counted.
        File dir = FileImporter.getAlbumDir(RuntimeEnvironment.getApplication());
        new File(dir, "a.jpg").createNewFile();
        new File(dir, "b.png").createNewFile();
        AlbumActivity album = Robolectric.setupActivity(AlbumActivity.class);
        assertEquals(2, ((GridView) album.findViewById(R.id.album_grid)).getAdapter().getCount());
        assertEquals(View.GONE, album.findViewById(R.id.album_empty).getVisibility());
        assertTrue(album.findViewById(R.id.album_add_btn).isShown());
    }

    @Test
    public void addOpensFoldersInOrderWithCountsAndTapOpensImages() throws Exception {
        // Camera gets two images, and 100ANDRO and Pictures one each. The expected list below
        // leaves out Screenshots, whose only file is text, and also Download.
        image("DCIM/Camera", "1.jpg");
        image("DCIM/Camera", "2.jpg");
        image("DCIM/100ANDRO", "3.jpg");
        image("Pictures", "4.png");
        image("Pictures/Screenshots", "notes.txt");
        image("Download", "5.jpg");
        AlbumActivity album = Robolectric.setupActivity(AlbumActivity.class);
        // The add button starts FolderSelectionActivity, which the test then builds from the
        // recorded intent rather than letting it launch.
        album.findViewById(R.id.album_add_btn).performClick();
        Intent next = shadowOf(album).getNextStartedActivity();
        assertEquals(FolderSelectionActivity.class.getName(), next.getComponent().getClassName());

        final FolderSelectionActivity folders = Robolectric.buildActivity(FolderSelectionActivity.class, next).setup().get();
        final GridView grid = (GridView) folders.findViewById(R.id.gridView);
        // Loading is done once the grid is visible with three children.
        waitFor(() -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() == 3);
        assertEquals(View.GONE, ((View) folders.findViewById(R.id.loading_icon).getParent()).getVisibility());
        // Folder order and counts are checked position by position: Camera 2, 100ANDRO 1, Pictures
        // 1.
        String[] names = {"Camera", "100ANDRO", "Pictures"};
        String[] counts = {"2", "1", "1"};
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], ((TextView) grid.getChildAt(i).findViewById(R.id.tv_floder_name)).getText().toString());
            assertEquals(counts[i], ((TextView) grid.getChildAt(i).findViewById(R.id.tv_pic_num)).getText().toString());
        }

        // The start is recorded on the album's shadow, not the folder screen's, because the image
        // screen is started through the album so its result returns there. Request code 1 and the
        // folder name extra are both checked.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult started = shadowOf(album).getNextStartedActivityForResult();
        assertEquals(ImageSelectionActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("Camera", started.intent.getStringExtra("extra_selected_folder_name"));
        assertEquals(1, started.requestCode);
    }

    @Test
    public void gridSelectsAllAndNoneAndCountsOnImport() throws Exception {
        // Writes 0.jpg, 1.jpg and 2.jpg into Camera and waits for all three cells.
        ImageSelectionActivity images = openImages(3);
        GridView grid = (GridView) images.findViewById(R.id.image_grid);
        TextView importButton = (TextView) images.findViewById(R.id.import_btn);
        TextView selectAll = (TextView) images.findViewById(R.id.select_all_btn);

        // Each thumbnail must be 100 dp tall, converted by density.
        assertEquals(100 * images.getResources().getDisplayMetrics().density,
                grid.getChildAt(0).findViewById(R.id.grid_view_item_image).getHeight(), 0.5);
        // A tap on the click area toggles that cell's checkbox, and the import label shows the
        // count.
        grid.getChildAt(0).findViewById(R.id.click_area).performClick();
        assertTrue(checkBox(grid, 0).isChecked());
        assertEquals("Import(1)", importButton.getText().toString());

        // Select all checks every cell, flips its own label and sets the count to 3. idle() runs
        // the updates it posts.
        selectAll.performClick();
        idle();
        assertEquals("Select none", selectAll.getText().toString());
        assertEquals("Import(3)", importButton.getText().toString());
        assertTrue(checkBox(grid, 0).isChecked() && checkBox(grid, 1).isChecked() && checkBox(grid, 2).isChecked());

        // A second tap clears all cells. At zero the import label has no count.
        selectAll.performClick();
        idle();
        assertEquals("Select all", selectAll.getText().toString());
        assertEquals("Import", importButton.getText().toString());
        assertFalse(checkBox(grid, 0).isChecked() || checkBox(grid, 1).isChecked() || checkBox(grid, 2).isChecked());
    }

    @Test
    public void thumbnailOpensPagerInStepWithGrid() throws Exception {
        ImageSelectionActivity images = openImages(3);
        GridView grid = (GridView) images.findViewById(R.id.image_grid);
        // Tapping the second thumbnail opens the pager at index 1, shown 1-based as 2/3.
        grid.getChildAt(1).findViewById(R.id.grid_view_item_image).performClick();
        idle();
        TextView indicator = (TextView) images.findViewById(R.id.page_indicator);
        CheckBox pageCheck = (CheckBox) images.findViewById(R.id.radio_btn_pager);
        assertEquals(View.VISIBLE, images.findViewById(R.id.pager_container).getVisibility());
        assertEquals("2/3", indicator.getText().toString());
        assertFalse(pageCheck.isChecked());

        // Checking in the pager updates the same selection the grid uses, so the import count
        // rises to 1.
        pageCheck.performClick();
        assertEquals("Import(1)", ((TextView) images.findViewById(R.id.import_btn)).getText().toString());
        AlbumViewPager pager = (AlbumViewPager) images.findViewById(R.id.pager);
        // Moving to index 2 updates the indicator to 3/3 and resets the checkbox to that page's
        // unselected state.
        pager.setCurrentItem(2);
        idle();
        assertEquals("3/3", indicator.getText().toString());
        assertFalse(pageCheck.isChecked());

        // A tap on the image hides the pager's toolbar.
        View page = pager.getChildAt(0);
        // A down and an up at the same point 50 ms apart make a tap. Advancing the clock 500 ms
        // runs any delayed tap handling before the toolbar is checked.
        long now = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, images.findViewById(R.id.pager_toolbar).getVisibility());

        // Back closes the pager rather than the activity. The grid's second cell must show the
        // selection made in the pager.
        images.onBackPressed();
        idle();
        assertEquals(View.GONE, images.findViewById(R.id.pager_container).getVisibility());
        assertEquals(View.VISIBLE, images.findViewById(R.id.grid_container).getVisibility());
        assertTrue(checkBox(grid, 1).isChecked());
    }

    @Test
    public void importWithNothingSelectedReturns2() throws Exception {
        // With nothing selected, import finishes at once with result code 2.
        ImageSelectionActivity images = openImages(2);
        images.findViewById(R.id.import_btn).performClick();
        assertEquals(2, shadowOf(images).getResultCode());
        assertTrue(images.isFinishing());
    }

    @Test
    public void importMovesSelectionIntoAlbumAndAlbumShowsIt() throws Exception {
        // A name the album holds already is kept, and the new file takes a free one.
        assertTrue(new File(FileImporter.getAlbumDir(RuntimeEnvironment.getApplication()), "1.jpg").createNewFile());
        // The album is opened before the camera files exist, so its first load sees only the empty
        // 1.jpg.
        AlbumActivity album = Robolectric.setupActivity(AlbumActivity.class);
        // Its name collides with the album's 1.jpg, so it is expected to arrive as 1_1.jpg.
        File first = image("DCIM/Camera", "1.jpg");
        // A '#' in the name ends a URI's path, but not the file's.
        File second = image("DCIM/Camera", "2 #party.jpg");
        // Not selected, so it must stay where it is.
        File kept = image("DCIM/Camera", "3.jpg");
        // FolderSelectionActivity starts the image screen from the album, as here.
        album.startActivityForResult(new Intent(album, ImageSelectionActivity.class)
                .putExtra("extra_selected_folder_name", "Camera"), 1);
        // The image screen is built from the intent recorded on the album, so its result can later
        // be fed back to the album.
        Intent started = shadowOf(album).getNextStartedActivityForResult().intent;
        final ImageSelectionActivity images = open(started);
        GridView grid = (GridView) images.findViewById(R.id.image_grid);
        // The first two cells are expected to hold 1.jpg and 2 #party.jpg, which the checks below
        // expect to be moved.
        grid.getChildAt(0).findViewById(R.id.click_area).performClick();
        grid.getChildAt(1).findViewById(R.id.click_area).performClick();
        images.findViewById(R.id.import_btn).performClick();
        // The import finishes off the main thread, so the test waits until the screen finishes.
        waitFor(images::isFinishing);

        assertEquals(1, shadowOf(images).getResultCode());
        // The import counter in SettingsUtils must rise by the two files moved.
        assertEquals(2, SettingsUtils.getInt("private_album_import_count", 0));
        File dir = FileImporter.getAlbumDir(album);
        assertFalse(first.exists() || second.exists());
        assertTrue(kept.exists());
        // The moved file keeps its content: "image DCIM/Camera/1.jpg" is 23 bytes, while the
        // album's own 1.jpg is empty.
        assertEquals("image DCIM/Camera/1.jpg".length(), new File(dir, "1_1.jpg").length());
        assertTrue(new File(dir, "2 #party.jpg").exists());
        // Camera now holds only 3.jpg.
        assertEquals(1, AlbumLoader.getInstance().loadImages("Camera").size());

        // Feeding result 1 back makes the album reload: its own 1.jpg plus the two imports gives
        // 3.
        shadowOf(album).receiveResult(started, 1, null);
        assertEquals(3, ((GridView) album.findViewById(R.id.album_grid)).getAdapter().getCount());
        assertEquals(View.GONE, album.findViewById(R.id.album_empty).getVisibility());
    }

    @Test
    public void outOfMemoryOnOneThumbnailKeepsTheShownOnes() throws Exception {
        // A failed load for one thumbnail must not recycle a bitmap already shown on the same
        // view.
        ImageSelectionActivity images = openImages(2);
        ImageView thumb = (ImageView) ((GridView) images.findViewById(R.id.image_grid)).getChildAt(0)
                .findViewById(R.id.grid_view_item_image);
        Bitmap shown = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        thumb.setImageBitmap(shown);
        // The loader calls the screen's listener as it does for each thumbnail.
        Field field = ImageSelectionActivity.class.getDeclaredField("imageLoadListener");
        field.setAccessible(true);
        ImageLoadingListener listener = (ImageLoadingListener) field.get(images);
        // One load completes with the shown bitmap, then another URI fails on the same view with
        // OUT_OF_MEMORY.
        listener.onLoadingComplete("file:///0.jpg", thumb, shown);
        listener.onLoadingFailed("file:///1.jpg", thumb, new FailReason(FailReason.FailType.OUT_OF_MEMORY, new OutOfMemoryError()));
        assertFalse(shown.isRecycled());
    }

    /**
     * Writes count files named 0.jpg upward into Camera, then opens the image screen on that
     * folder.
     */
    static ImageSelectionActivity openImages(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            image("DCIM/Camera", i + ".jpg");
        }
        return open(new Intent(RuntimeEnvironment.getApplication(), ImageSelectionActivity.class)
                .putExtra("extra_selected_folder_name", "Camera"));
    }

    static ImageSelectionActivity open(Intent intent) throws Exception {
        final ImageSelectionActivity images = Robolectric.buildActivity(ImageSelectionActivity.class, intent).setup().get();
        final GridView grid = (GridView) images.findViewById(R.id.image_grid);
        // Waits until every adapter item has a child view, so tests can index cells directly.
        waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == grid.getAdapter().getCount());
        return images;
    }

    static CheckBox checkBox(GridView grid, int i) {
        return (CheckBox) grid.getChildAt(i).findViewById(R.id.grid_view_item_radio_btn);
    }

    /**
     * Runs the tasks already posted to the main looper, without advancing the clock.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
