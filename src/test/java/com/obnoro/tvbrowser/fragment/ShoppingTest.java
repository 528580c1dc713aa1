/*
 * Opens the "Food" shopping channel from the home grid and checks how items, prices, images and
 * comments from the local server's shop data are shown, along with the empty-list and no-comment
 * texts. Activity helpers such as home, cell and await come from MainActivityTest, and each test
 * finishes its activity afterwards. One test rewrites a shop data file and restores it in a
 * finally block, because the copied data directory is shared by every test in the class.
 */
package com.obnoro.tvbrowser.fragment;

import static com.obnoro.tvbrowser.MainActivityTest.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnoro.tvbrowser.MainActivity;
import com.obnoro.tvbrowser.MainActivityTest;
import com.obnoro.tvbrowser.R;
import com.obnoro.tvbrowser.ServerTest;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ShoppingTest extends ServerTest {

    @After
    public void finish() {
        // Finishes the activity that home() started, so the next test begins from a new home
        // screen.
        MainActivityTest.finishActivity();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The "Food" cell of the home grid: OPEN_SHOPPING with its category. */
    static GridView openFood(MainActivity activity) throws Exception {
        // Goes back to the home page and its first tab before clicking, so this works after an
        // item page was opened.
        activity.showFragment(FragmentType.MAIN);
        ((MainFragment) activity.getCurrentFragment()).selectTab(0);
        cell(activity, "Food").performClick();
        final GridView grid = (GridView) activity.findViewById(R.id.grid_shopping);
        // The grid gets an adapter only once the channel list has loaded.
        await(() -> grid.getAdapter() != null);
        return grid;
    }

    @Test
    public void channelListsItemsOrEmptyText() throws Exception {
        MainActivity activity = home();
        GridView grid = openFood(activity);
        assertEquals(3, grid.getCount());
        View first = grid.getAdapter().getView(0, null, grid);
        assertEquals("Green tea, 250 g tin", text(first, R.id.txt_item_title));
        // Current price, original price and discount joined by single spaces.
        assertEquals("¥39.00 ¥59.00 -34%", text(first, R.id.txt_price) + " " + text(first, R.id.txt_price_origin) + " " + text(first, R.id.txt_discount));
        assertEquals("1280 sold, 342 reviews", text(first, R.id.txt_sales_and_comments));
        assertEquals(View.GONE, activity.findViewById(R.id.txt_shopping_empty).getVisibility());

        // The channel's list comes from this file; replacing it with "[]" makes the reopened
        // channel empty and shows the empty text.
        File list = new File(data, "shop-api.example/api/list/1/60");
        String items = FileUtils.readFileToString(list, "UTF-8");
        FileUtils.writeStringToFile(list, "[]", "UTF-8");
        try {
            assertEquals(0, openFood(activity).getCount());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_shopping_empty).getVisibility());
        } finally {
            FileUtils.writeStringToFile(list, items, "UTF-8");
        }
    }

    @Test
    public void itemShowsImagesAndComments() throws Exception {
        MainActivity activity = home();
        // Item 0 has two images and two comments; item 2 has no comments, so the no-comment text
        // must be visible.
        for (int position : new int[]{0, 2}) {
            // The grid is reopened on each pass, because the item click replaced the channel page
            // with the item page.
            GridView grid = openFood(activity);
            grid.performItemClick(null, position, position);
            assertTrue(activity.getCurrentFragment() instanceof ShoppingItemFragment);
            final ListView images = (ListView) activity.findViewById(R.id.list_images);
            await(() -> images.getAdapter() != null);
            ListView comments = (ListView) activity.findViewById(R.id.list_comment);
            if (position == 0) {
                assertEquals(2, images.getCount());
                assertEquals(2, comments.getCount());
                View comment = comments.getAdapter().getView(0, null, comments);
                assertEquals("lily***: Fresh and fragrant, will buy again.", text(comment, R.id.txt_user) + ": " + text(comment, R.id.txt_comment));
                assertEquals(View.GONE, activity.findViewById(R.id.txt_comment_empty).getVisibility());
            } else {
                assertEquals(0, comments.getCount());
                assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_comment_empty).getVisibility());
            }
        }
    }
}
