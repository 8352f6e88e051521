/*
 * Exercises the CMS screens reached from ResideMenuActivity: side-menu sections and the Blog tab
 * list titled rows, an FAQ section opens answers in place, and an item opens CmsDetailActivity,
 * whose WebView download listener queues files with DownloadManager. Most tests go through
 * ContentUser to open the main screen, pick a menu entry and get the list once it reaches a given
 * row count. One test instead places CmsParentFragment in the container itself, with a Cms parsed
 * from JSON by Gson.
 */
package com.torvovo.applica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.torvovo.applica.activities.CmsDetailActivity;
import com.torvovo.applica.activities.CmsListingActivity;
import com.torvovo.applica.activities.ResideMenuActivity;
import com.torvovo.applica.fragments.CmsParentFragment;
import com.torvovo.applica.models.Cms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** CMS sections (side menu, Blog tab, FAQ type) and an item's detail with its file download. */
@RunWith(RobolectricTestRunner.class)
public class CmsTest {

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String answer(RecyclerView list, int position) {
        // Waits for the row to be laid out, then returns the HTML last passed to loadData on that
        // row's WebView, so answers are compared as markup.
        Wait.until(() -> list.findViewHolderForAdapterPosition(position) != null);
        return shadowOf((WebView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.webview)).getLastLoadData().data;
    }

    @Test
    public void sectionsListTitledRowsPageThroughTheBlogAndExpandFaqAnswers() {
        ResideMenuActivity a = ContentUser.open();
        ContentUser.menu(a, "Scholarship");
        // ContentUser.rows is given the count the list should reach: 2 Scholarship rows here, the
        // first with a logo drawable set.
        RecyclerView list = ContentUser.rows(a, 2);
        assertEquals("Scholarship", text(a.getWindow().getDecorView(), R.id.tv_toolbar_title));
        assertEquals("Chevening Scholarships 2025", text(list.getChildAt(0), R.id.tv_title));
        assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.iv_logo)).getDrawable());

        a.findViewById(R.id.navigation_blogs).performClick();
        list = ContentUser.rows(a, 12);
        assertEquals("Blog", text(a.getWindow().getDecorView(), R.id.tv_toolbar_title));

        ContentUser.menu(a, "Visa Guides");
        RecyclerView faq = ContentUser.rows(a, 5);
        // Opening question 0 inserts its answer at position 1, so with five questions the list
        // holds six items.
        faq.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rl_main).performClick();
        assertEquals("<p>One year of tuition plus living costs for nine months, held for 28 days.</p>", answer(faq, 1));
        // With the first answer open, position 3 is the third question; opening it closes the
        // first answer, which leaves six items with the new answer at position 3.
        faq.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.rl_main).performClick();
        assertEquals("opening a question closes the open one", 6, faq.getAdapter().getItemCount());
        assertTrue(answer(faq, 3).contains("Confirmation of Enrolment"));
        // a question not answered yet shows an empty answer, also in a row that showed another answer
        faq.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.rl_main).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        faq.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.rl_main).performClick();
        assertEquals("", answer(faq, 5));
    }

    @Test
    public void aSectionOpenedWhileTheLastOneStillLoadsShowsItsOwnRows() throws Exception {
        ResideMenuActivity a = ContentUser.open();
        ContentUser.menu(a, "Scholarship");
        a.getSupportFragmentManager().executePendingTransactions();
        Thread.sleep(1000); // the Scholarship reply comes in while the user moves on to the Blog tab
        a.findViewById(R.id.navigation_blogs).performClick();
        a.getSupportFragmentManager().executePendingTransactions();
        // The Blog list has to reach its 12 rows with its own first title, so rows from the
        // earlier section's reply would fail the test.
        assertEquals("My First Month in Manchester", text(ContentUser.rows(a, 12).getChildAt(0), R.id.tv_title));
    }

    @Test
    public void parentPageOpensItsListingOnceAndShowsItsContentAsWritten() {
        ActivityController<ResideMenuActivity> main = Robolectric.buildActivity(ResideMenuActivity.class).setup().visible();
        // Gson accepts this lenient JSON with unquoted keys and single-quoted values.
        Cms cms = new Gson().fromJson("{id: '1', title: 'Scholarship', slug: 'scholarships', contentType: 'list', content: '<p>Save 20% on fees #1</p>'}", Cms.class);
        // commitNow attaches the fragment synchronously, so the listing intent it starts can be
        // read at once, with the section id as cms_id.
        main.get().getSupportFragmentManager().beginTransaction().replace(R.id.container_body, CmsParentFragment.newInstance(cms)).commitNow();
        Intent listing = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(CmsListingActivity.class.getName(), listing.getComponent().getClassName());
        assertEquals("1", listing.getStringExtra("cms_id"));
        WebView web = main.get().findViewById(R.id.webview);
        // The content must reach loadDataWithBaseURL unchanged, including its % and # characters.
        assertEquals("<p>Save 20% on fees #1</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);

        main.recreate();
        // After recreate, the restored fragment must not start the listing a second time.
        assertNull("a recreated page does not open the listing again", shadowOf(main.get()).getNextStartedActivity());
        // A fragment made with the no-argument constructor has no Cms, and its listing button then
        // starts nothing.
        main.get().getSupportFragmentManager().beginTransaction().replace(R.id.container_body, new CmsParentFragment()).commitNow();
        main.get().findViewById(R.id.fab_listing).performClick();
        assertNull("a page without its section opens nothing", shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void membersItemsNeedASessionAndAnEmptySectionSaysSo() throws Exception {
        ResideMenuActivity a = ContentUser.open();
        ContentUser.menu(a, "Scholarship Alerts");
        // Before Account.signedIn is called here, the members section ends on its empty message,
        // whose text includes the section title.
        Wait.until(() -> a.findViewById(R.id.tv_empty_list_msg).getVisibility() == View.VISIBLE);
        assertEquals("No Scholarship Alerts found!", text(a.getWindow().getDecorView(), R.id.tv_empty_list_msg));

        Account.signedIn(null);
        ContentUser.menu(a, "Scholarship Alerts");
        // Once signed in, the same section yields one row and the empty message is hidden.
        ContentUser.rows(a, 1);
        assertEquals(View.GONE, a.findViewById(R.id.tv_empty_list_msg).getVisibility());
        ContentUser.menu(a, "Scholarship");
        // Signed in, Scholarship yields 3 rows where the first test saw 2.
        assertEquals("DAAD Scholarships", text(ContentUser.rows(a, 3).getChildAt(2), R.id.tv_title));
    }

    @Test
    public void itemShowsItsPageAndDownloadsItsFileOnceStorageIsAllowed() throws Exception {
        ResideMenuActivity a = ContentUser.open();
        ContentUser.menu(a, "Study Guides");
        ContentUser.rows(a, 3).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        // The tap only records an intent, so the detail screen is built by hand from that intent.
        CmsDetailActivity d = Robolectric.buildActivity(CmsDetailActivity.class, open).setup().visible().get();
        assertEquals("Study Guides", text(d.getWindow().getDecorView(), R.id.tv_toolbar_title));
        assertEquals("Writing a Personal Statement", text(d.getWindow().getDecorView(), R.id.tv_title));
        assertEquals(View.VISIBLE, d.findViewById(R.id.iv_poster).getVisibility());
        WebView web = d.findViewById(R.id.webview);
        String page = shadowOf(web).getLastLoadedUrl();
        assertEquals("https://admin.portal.example/pages/cms/201", page);

        // The page links a PDF that the server sends as an attachment, which the WebView hands to its download listener.
        Matcher link = Pattern.compile("href=\"([^\"]+\\.pdf)\"").matcher(ContentUser.call("GET", page));
        assertTrue(link.find());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(web).getDownloadListener().onDownloadStart(link.group(1), "", "attachment", "application/pdf", 0);
        // The second call passes a URL ending in a slash, with empty content disposition and mime
        // type.
        shadowOf(web).getDownloadListener().onDownloadStart("https://admin.portal.example/uploads/files/", "", "", "", 0);
        // The toast text carries the fallback name; the wait ends once it is the latest toast.
        Wait.until(() -> "applica-attachment started downloading.".equals(ShadowToast.getTextOfLatestToast()));

        ShadowDownloadManager downloads = shadowOf(d.getSystemService(DownloadManager.class));
        // Both calls queue a request after the storage permission is granted, and they are read
        // back in call order.
        assertEquals(2, downloads.getRequestCount());
        DownloadManager.Request pdf = downloads.getRequest(0);
        assertEquals(link.group(1), shadowOf(pdf).getUri().toString());
        // The first request saves under Download with the file name taken from the link.
        assertTrue(shadowOf(pdf).getDestination().getPath().endsWith("/Download/personal-statement-checklist.pdf"));
        assertTrue("a link without a file name gets the fallback name",
                shadowOf(downloads.getRequest(1)).getDestination().getPath().endsWith("/Download/applica-attachment"));
    }
}
