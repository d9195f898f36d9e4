package com.talvalia.privatealbum;

import static com.talvalia.privatealbum.AlbumTestFiles.image;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.onebw.twoaccount.whatsmessage.R;
import com.talvalia.privatealbum.util.AlbumLoader;
import com.talvalia.privatealbum.util.FileImporter;
import com.talvalia.privatealbum.util.MoveOption;
import com.talvalia.privatealbum.widget.AlbumViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.List;

/**
 * The rules under the album's jobs: the scan's grouping, the move, and select-all by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumRulesTest {

    @Before
    public void freshScan() {
        AlbumLoader.getInstance().flush();
    }

    @Test
    public void scanGroupsImagesByFolderNameAndKeepsOnlyImageFolders() throws Exception {
        image("DCIM/Camera", "a.jpg");
        image("Pictures/Camera", "b.JPG");
        image("DCIM/Camera", "readme.txt");
        image("DCIM/.thumbnails", "t.jpg");
        image("Documents", "c.pdf");
        AlbumLoader loader = AlbumLoader.getInstance();
        loader.loadImages();
        Map<String, List<com.talvalia.privatealbum.util.ImageItem>> folders = loader.getFolderMap();
        assertEquals(1, folders.size());
        assertEquals(2, folders.get("Camera").size());

        // A new file shows only after flush() marks the scan stale.
        image("DCIM/Camera", "d.png");
        assertFalse(loader.getNeedLoad().get());
        assertEquals(2, loader.loadImages("Camera").size());
        loader.flush();
        assertEquals(3, loader.loadImages("Camera").size());
    }

    @Test
    public void moveRemovesTheSourceAndKeepsBothOfTwoSameNames() throws Exception {
        File source = image("DCIM/Camera", "1.jpg");
        byte[] bytes = Files.readAllBytes(source.toPath());
        File other = image("Pictures", "1.jpg");
        FileImporter.importFile(RuntimeEnvironment.getApplication(), Uri.parse("file://" + source.getPath()), MoveOption.MOVE);
        FileImporter.importFile(RuntimeEnvironment.getApplication(), Uri.parse("file://" + other.getPath()), MoveOption.MOVE);

        assertFalse(source.exists() || other.exists());
        File[] album = FileImporter.getAlbumDir(RuntimeEnvironment.getApplication()).listFiles();
        assertEquals(2, album.length);
        assertArrayEquals(bytes, Files.readAllBytes(new File(album[0].getParentFile(), "1.jpg").toPath()));
    }

    @Test
    public void checkingEveryImageInPagerFlipsSelectAllAndCounts() throws Exception {
        ImageSelectionActivity images = AlbumJobsTest.openImages(2);
        GridView grid = (GridView) images.findViewById(R.id.image_grid);
        grid.getChildAt(0).findViewById(R.id.grid_view_item_image).performClick();
        CheckBox pageCheck = (CheckBox) images.findViewById(R.id.radio_btn_pager);
        TextView selectAll = (TextView) images.findViewById(R.id.select_all_btn);
        TextView importButton = (TextView) images.findViewById(R.id.import_btn);

        pageCheck.performClick();
        assertEquals("Select all", selectAll.getText().toString());
        ((AlbumViewPager) images.findViewById(R.id.pager)).setCurrentItem(1);
        AlbumJobsTest.idle();
        pageCheck.performClick();
        assertEquals("Select none", selectAll.getText().toString());
        assertEquals("Import(2)", importButton.getText().toString());

        pageCheck.performClick();
        assertFalse(pageCheck.isChecked());
        assertEquals("Select all", selectAll.getText().toString());
        assertEquals("Import(1)", importButton.getText().toString());
    }
}
