/*
 * Checks the events screen opened from the side menu and its detail page. The first test follows a
 * list row into EventDetailActivity and checks which links its WebView loads in place and which it
 * sends to another app. The other two route the events request, through FailingRoute, to a path
 * the server answers as missing. One checks what the screen shows when the failure arrives while
 * it is on screen; the other has the user leave before the reply arrives. Each test starts with
 * ContentUser.open(), since menu() and rows() need the activity it returns.
 */
package com.torvovo.applica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.torvovo.applica.activities.EventDetailActivity;
import com.torvovo.applica.activities.ResideMenuActivity;
import com.torvovo.applica.models.EventPojo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

/** Events from the side menu and an event's detail page. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    @Test
    public void eventsListWithDatePicturesOpensTheEventPageAndSendsOtherSitesOutside() {
        ResideMenuActivity a = ContentUser.open();
        ContentUser.menu(a, "events");
        ContentUser.rows(a, 3);
        // the screen builds its view again (as on a return from the back stack) and fetches again: no row twice
        a.refreshFragment(a.getSupportFragmentManager().findFragmentById(R.id.container_body));
        // Runs the rebuild at once. The wait for the progress bar to hide then makes sure the
        // second fetch has answered before the rows are counted again, and they must still be 3.
        a.getSupportFragmentManager().executePendingTransactions();
        Wait.until(() -> a.findViewById(R.id.rl_progressbar).getVisibility() == View.GONE);
        // Row 1 is read through its view holder, which exists only once rows(a, 3) has seen the
        // list laid out.
        View row = ContentUser.rows(a, 3).findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Canada Study Permit Webinar", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Live questions and answers with a visa consultant.", ((TextView) row.findViewById(R.id.tv_desc)).getText().toString());
        assertTrue(((ImageView) row.findViewById(R.id.iv_logo)).getDrawable() instanceof BitmapDrawable);

        row.performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        EventDetailActivity d = Robolectric.buildActivity(EventDetailActivity.class, open).setup().visible().get();
        assertEquals("Event Details", ((TextView) d.findViewById(R.id.tv_toolbar_title)).getText().toString());
        assertEquals("Canada Study Permit Webinar", ((TextView) d.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(((ImageView) d.findViewById(R.id.iv_profile)).getDrawable() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, d.findViewById(R.id.iv_poster).getVisibility());
        WebView web = d.findViewById(R.id.webview);
        assertEquals("https://admin.portal.example/pages/events/canada-webinar", shadowOf(web).getLastLoadedUrl());

        // A link on the same admin site is loaded in the WebView itself.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://admin.portal.example/pages/events/uk-fair-lahore");
        assertEquals("https://admin.portal.example/pages/events/uk-fair-lahore", shadowOf(web).getLastLoadedUrl());
        // A link to another host is not loaded in place; it goes out in an ACTION_VIEW Intent
        // carrying that URL.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://calendly.com/applica/webinar");
        Intent outside = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://calendly.com/applica/webinar", outside.getDataString());

        // An event with a feature image and a page, but no banner image and no inline content.
        JsonObject bare = new Gson().toJsonTree(open.getSerializableExtra("cms")).getAsJsonObject();
        bare.remove("banner_image");
        bare.remove("content");
        EventDetailActivity b = Robolectric.buildActivity(EventDetailActivity.class,
                new Intent(open).putExtra("cms", new Gson().fromJson(bare, EventPojo.class))).setup().visible().get();
        // Without inline content the page URL is still loaded, and the poster is filled from the
        // feature image.
        assertEquals("https://admin.portal.example/pages/events/canada-webinar", shadowOf((WebView) b.findViewById(R.id.webview)).getLastLoadedUrl());
        Wait.until(() -> ((ImageView) b.findViewById(R.id.iv_poster)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void aServerErrorEndsTheLoadingWithTheEmptyMessage() throws Exception {
        // The list request's path is swapped before it is sent, and the returned flag is set once
        // the queue finishes that request.
        AtomicBoolean replied = FailingRoute.install("events/mobile/all", "events/mobile/gone");
        ResideMenuActivity a = ContentUser.open();
        ContentUser.menu(a, "events");
        Wait.until(replied::get);
        // Checked only after the failed reply is delivered: loading has ended and the empty
        // message is shown.
        assertEquals(View.GONE, a.findViewById(R.id.rl_progressbar).getVisibility());
        TextView empty = a.findViewById(R.id.tv_empty_list_msg);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No events found!", empty.getText().toString());
    }

    @Test
    public void aFailedReplyAfterTheUserLeftIsDropped() throws Exception {
        // The swapped part is matched anywhere in the URL, so the events request fails once it
        // reaches the server.
        AtomicBoolean replied = FailingRoute.install("/api/events/", "/gone/events/");
        ResideMenuActivity a = ContentUser.open();
        ContentUser.menu(a, "events");
        a.getSupportFragmentManager().executePendingTransactions();
        // Switches to the consultant tab before the events reply arrives. The test passes if that
        // reply, delivered afterwards, raises nothing.
        a.openConsultantTab();
        a.getSupportFragmentManager().executePendingTransactions();
        Wait.until(replied::get);
    }
}
