/*
 * Checks LaunchManager's page arithmetic on a small layout. setUp writes launchDB.json by hand and
 * loads it, then caps pages at two items so pages fill after one or two adds. Page 0 holds A and a
 * folder with B and C; page 1 holds D alone. a, b, c and folder are the loaded objects, so
 * assertSame can check that the manager keeps those same instances. The last test works on
 * LaunchData directly, without the manager.
 */
package com.elvator.desktop;

import static org.junit.Assert.*;

import android.app.Application;

import com.elvator.TestSupport;
import com.elvator.desktop.bean.LaunchData;
import com.elvator.desktop.bean.LaunchItem;
import com.elvator.desktop.kc.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The layout rules the desktop's jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchManagerTest {
    private final LaunchManager manager = LaunchManager.getInstance();
    private LaunchItem a, b, c, folder;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
        Application app = RuntimeEnvironment.getApplication();
        // Page 0: A, folder(B, C); page 1: D.
        Files.write(new File(app.getFilesDir(), "launchDB.json").toPath(), ("{\"launchPages\":[[" + app("A") + ","
                + "{\"type\":\"Folder\",\"name\":\"F\",\"launchItems\":[" + app("B") + "," + app("C") + "]}],["
                + app("D") + "]],\"subLaunchItems\":[]}").getBytes("UTF-8"));
        manager.loadLayout(app);
        // With two items per page, page 0 is full and page 1 has one free slot.
        manager.setItemsPerPage(2);
        a = manager.getPageItems(0).get(0);
        folder = manager.getPageItems(0).get(1);
        b = folder.getLaunchItems().get(0);
        c = folder.getLaunchItems().get(1);
    }

    private static String app(String name) {
        return "{\"type\":\"App\",\"name\":\"" + name + "\",\"packageName\":\"org." + name + "\",\"activityClassName\":\"org.Main\"}";
    }

    @Test
    public void addingSkipsFullPagesAndOpensANewPageWhenAllAreFull() {
        // Page 0 is full, so E goes to page 1. Then both pages are full, so G opens page 2, making
        // 3 pages.
        assertEquals(1, manager.addItem(new LaunchItem("E", "org.E", "org.Main")));
        assertEquals(2, manager.addItem(new LaunchItem("G", "org.G", "org.Main")));
        assertEquals(3, manager.getPageCount());
        // A move into the full page 0 is refused, while a move to page 3, one past the last, opens
        // a new page.
        assertFalse(manager.moveItemToPage(manager.getPageItems(2).get(0), 0));
        assertTrue(manager.moveItemToPage(a, 3));
        assertEquals(Arrays.asList(a), manager.getPageItems(3));
    }

    @Test
    public void theLastIconOfAPageMovesToALaterPage() {
        manager.removeItem(folder);
        LaunchItem d = manager.getPageItems(1).get(0);
        // Once the folder is gone, page 0 holds only A. Moving A to page 1 at index 0 empties page
        // 0, which is dropped, so the result is page 0: [a, d].
        assertTrue(manager.relocateItem(a, 1, 0));
        assertEquals(Arrays.asList(a, d), manager.getPageItems(0));
        // d goes to a new page 1. Moving a after it empties page 0 again, and a ends up after d.
        manager.moveItemToPage(d, 1);
        assertTrue(manager.moveItemToPage(a, 1));
        assertEquals(Arrays.asList(d, a), manager.getPageItems(0));
    }

    @Test
    public void anUntaggedToolsFolderIsTaggedAndTheLayoutKeptWithoutAnOfficeFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Files.write(new File(app.getFilesDir(), "launchDB.json").toPath(), ("{\"launchPages\":[[" + app("A") + ","
                + "{\"type\":\"Folder\",\"name\":\"" + app.getString(R.string.utilities) + "\",\"launchItems\":[" + app("B") + "," + app("C") + "]}]],"
                + "\"subLaunchItems\":[]}").getBytes("UTF-8"));
        manager.loadLayout(app);
        assertEquals(1, manager.getPageCount());
        // The folder is recognised by its localised utilities name and given the
        // "Folder_utilities" class name; loading adds no page.
        assertEquals("Folder_utilities", manager.getPageItems(0).get(1).getActivityClassName());
    }

    @Test
    public void removingFromAFolderLeavesItsLastChildInItsPlace() {
        // A folder left with one child is replaced by that child, at the folder's index.
        assertTrue(manager.removeItem(b));
        assertSame(c, manager.getPageItems(0).get(1));
        // Removing D's package empties page 1, which is dropped.
        manager.removePackage(RuntimeEnvironment.getApplication(), "org.D");
        assertEquals(1, manager.getPageCount());
    }

    @Test
    public void removingAnEarlierPageKeepsTheCurrentPage() {
        // Page 2 is one past the last, so a gets a new page of its own. Removing the folder then
        // drops page 0, so a's page becomes page 1, and the current page is expected to follow it.
        manager.moveItemToPage(a, 2);
        manager.setCurrentPage(2);
        manager.removeItem(folder);
        assertEquals(Arrays.asList(a), manager.getCurrentPageItems());
    }

    @Test
    public void pagesWrapAtBothEnds() {
        // With two pages and page 0 current, each call is expected to land on the other page.
        assertEquals(1, manager.movePage(false));
        assertEquals(0, manager.movePage(true));
    }

    @Test
    public void pagesOfMoreThanTwelveAreSplitInOrder() {
        List<LaunchItem> items = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            items.add(new LaunchItem("I" + i, "org.I" + i, "org.Main"));
        }
        List<List<LaunchItem>> pages = new ArrayList<>();
        pages.add(items);
        LaunchData data = new LaunchData();
        data.setLaunchPages(pages);
        // Returns true when it changes something. The 30 items split into 12, 12 and 6 in order,
        // so I12 heads page 1; a second call finds nothing to split and returns false.
        assertTrue(data.adjustPageItemCount());
        assertEquals(3, data.getPageCount());
        assertEquals(6, data.getLaunchItems(2).size());
        assertEquals("I12", data.getLaunchItems(1).get(0).getName());
        assertFalse(data.adjustPageItemCount());
    }
}
