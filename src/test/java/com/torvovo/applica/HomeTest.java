/*
 * Robolectric tests of the home tab inside ResideMenuActivity at a 360x640 dp xhdpi screen. home()
 * taps the home navigation item and blocks until the grid holds four tiles and the slider adapter
 * three pages, so every test starts from a fully loaded dashboard. shown() runs the main looper
 * dry before reading the fragment in container_body, so a click's fragment swap has landed. The
 * tests cover the tile texts, the inbox count, the self-turning slider, the first-run dialog, tile
 * routing with and without an account, search, and a slider that stops once home is left.
 */
package com.torvovo.applica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.torvovo.applica.activities.ResideMenuActivity;
import com.torvovo.applica.activities.SignInActivity;
import com.torvovo.applica.fragments.ConsultantFragment;
import com.torvovo.applica.fragments.HomeFragment;
import com.torvovo.applica.fragments.UniversityFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The home dashboard of the bottom navigation. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeTest {

    private static GridView home(ResideMenuActivity a) {
        a.findViewById(R.id.navigation_home).performClick();
        // The grid is null until the home fragment's view exists, so null is checked before
        // casting. Four children and three slider pages together mark the point where both lists
        // have arrived.
        Wait.until(() -> a.findViewById(R.id.gridview) != null && ((GridView) a.findViewById(R.id.gridview)).getChildCount() == 4
                && ((ViewPager) a.findViewById(R.id.vp_home_slider)).getAdapter().getCount() == 3);
        return a.findViewById(R.id.gridview);
    }

    private static Fragment shown(ResideMenuActivity a) {
        // Without idling, a transaction queued by a click would still be pending, and the previous
        // fragment would be returned.
        shadowOf(Looper.getMainLooper()).idle();
        return a.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    @Test
    public void homeShowsTilesSliderUnreadCountAndFirstRunDialogLeadingToUniversities() throws Exception {
        String token = Account.signedIn(null).getString("access_token");
        // This sends three messages to two consultants ("1" twice, "2" once). The expected inbox
        // count of "3" therefore counts messages, not distinct consultants.
        for (String consultant : new String[]{"1", "1", "2"}) {
            ContentUser.call("POST", "https://api.backend.example/api/test/consultant/send?content=Hello&consultantId=" + consultant
                    + "&access_token=" + token);
        }
        ResideMenuActivity a = ContentUser.open();
        GridView grid = home(a);
        // Index 2 is the third tile. Its title and description are read from the tile's own views.
        assertEquals("Scholarships", ((TextView) grid.getChildAt(2).findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Funding you can apply for", ((TextView) grid.getChildAt(2).findViewById(R.id.tv_desc)).getText().toString());
        TextView inbox = a.findViewById(R.id.txtInboxCount);
        Wait.until(() -> inbox.getText().toString().equals("3"));

        ViewPager slider = a.findViewById(R.id.vp_home_slider);
        // The slider is never touched here, so reaching page 1 shows that it advances by itself.
        Wait.until(() -> slider.getCurrentItem() == 1);

        // The first-run dialog is the most recent dialog. Its positive button must switch to the
        // universities screen and move the bottom bar's selection with it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(shown(a) instanceof UniversityFragment);
        assertEquals(R.id.navigation_universities, a.navView.getSelectedItemId());
    }

    @Test
    public void tilesOpenTheTabsOrTheirLinkAndSignedOutUsersAreAskedToSignIn() throws Exception {
        ResideMenuActivity a = ContentUser.open();
        GridView grid = home(a);
        Dialog first = ShadowDialog.getLatestDialog();
        // The first-run dialog is closed here so that the later equality checks can tell whether a
        // second dialog ever appeared.
        first.dismiss();

        grid.getChildAt(0).performClick();
        assertTrue(shown(a) instanceof ConsultantFragment);
        assertEquals(R.id.navigation_consultants, a.navView.getSelectedItemId());

        // Every return to home goes through home() again and waits for the tiles to reload. The
        // latest dialog must still be the same instance, so none was shown again.
        grid = home(a);
        assertEquals("the first-run dialog shows once", first, ShadowDialog.getLatestDialog());
        grid.getChildAt(1).performClick();
        assertTrue(shown(a) instanceof UniversityFragment);

        grid = home(a);
        // No sign-in is made before this click, so the third tile leads to SignInActivity rather
        // than to its content.
        grid.getChildAt(2).performClick();
        assertEquals(SignInActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        Account.signedIn(null);
        // The fourth tile is clicked only after Account.signedIn. It hands its page URL to an
        // ACTION_VIEW intent instead of opening a tab.
        grid.getChildAt(3).performClick();
        Intent link = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://admin.portal.example/pages/cms/203", link.getDataString());
    }

    @Test
    public void searchShowsMatchingTilesAndOneSliderAndAClosedHomeStopsTurningIt() {
        ResideMenuActivity a = ContentUser.open();
        GridView grid = home(a);
        Dialog first = ShadowDialog.getLatestDialog();
        first.dismiss();
        // the screen's own search (the toolbar's search field does not hand its query to the home screen)
        ((HomeFragment) shown(a)).performSearch("IELTS");
        View progress = a.findViewById(R.id.rl_progressbar);
        // A match is only settled once the grid has shrunk to one tile and the progress view is
        // gone. Checking only the count could read the grid mid-load.
        Wait.until(() -> grid.getChildCount() == 1 && progress.getVisibility() == View.GONE);
        assertEquals("IELTS", ((TextView) grid.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
        ViewPager slider = a.findViewById(R.id.vp_home_slider);
        // The search narrows only the grid: the slider keeps all three pages.
        assertEquals(3, slider.getAdapter().getCount());
        assertEquals("the first-run dialog shows once", first, ShadowDialog.getLatestDialog());

        // Opening the universities tab closes home. shown() then idles the looper so that the
        // switch actually completes.
        a.openUniversityTab();
        shown(a);
        slider.setCurrentItem(2, false); // where the user last swiped it
        // This waits five and a half seconds of wall-clock time. If home's timer still ran after
        // closing, the slider would have moved off page 2 in that span.
        long end = System.currentTimeMillis() + 5500;
        Wait.until(() -> System.currentTimeMillis() > end);
        assertEquals("the slider of a closed home turns no more", 2, slider.getCurrentItem());
    }
}
