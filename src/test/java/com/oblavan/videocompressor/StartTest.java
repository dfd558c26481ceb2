/*
 * Checks the state right after launch: the application object is the App singleton, and the main
 * activity opens on the first of four pages with the choose-files tile shown and the navigation
 * bar hidden. It also checks that the options menu offers About.
 */
package com.oblavan.videocompressor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.PopupMenu;

import com.oblavan.videocompressor.activity.MainActivity;
import com.oblavan.videocompressor.misc.App;

import org.junit.Test;

public class StartTest extends JobTest {

    @Test
    public void startsOnStepOneWithTheChooseFilesTile() {
        assertTrue(app() instanceof App);
        assertEquals(app(), App.getInstance());

        MainActivity activity = startApp();

        assertEquals(4, activity.getViewPager().getAdapter().getCount());
        assertEquals(0, activity.getViewPager().getCurrentItem());
        assertEquals(View.VISIBLE, tile(activity).getVisibility());
        assertEquals(1, activity.fileChooseFragment.getVideoFiles().size());
        assertEquals(View.GONE, activity.findViewById(R.id.navigationLayout).getVisibility());

        // With a null anchor, the PopupMenu only provides a Menu for onCreateOptionsMenu to fill,
        // so items can be looked up by id.
        PopupMenu popup = new PopupMenu(activity, null);
        activity.onCreateOptionsMenu(popup.getMenu());
        assertNotNull(popup.getMenu().findItem(R.id.menuAbout));
    }
}
