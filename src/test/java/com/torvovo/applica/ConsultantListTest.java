/*
 * Drives the main screen's Explore tabs under Robolectric, where every Geocoder answers from the
 * two places seeded before each test. Each test first sets up device state: either a GPS position,
 * or a country filter written to shared preferences as a one-element JSON array. It then builds
 * ResideMenuActivity, reads the titles of the consultant RecyclerView's rows and acts on the
 * toolbar, filter pickers, change-location screen and ad banner. Screens started by a click are
 * never left to run on their own. The test takes the started Intent, builds that activity itself
 * or writes the preference it would save, and hands a result back with receiveResult.
 */
package com.torvovo.applica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.seatgeek.placesautocomplete.PlacesAutocompleteTextView;
import com.torvovo.applica.activities.ChangeLocationActivity;
import com.torvovo.applica.activities.FilterActivity;
import com.torvovo.applica.activities.ResideMenuActivity;
import com.torvovo.applica.activities.SelectCountryActivity;
import com.torvovo.applica.activities.SignInActivity;
import com.torvovo.applica.utils.Utilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Consultant list, change of location, toolbar search and filter, ad banners (Explore screen). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class ConsultantListTest {
    /**
     * Application through which the tests write preferences before the activity is built and read
     * them back afterwards.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void places() {
        // PLACES is a static list shared by every test in the JVM, so it is emptied first;
        // otherwise each test would add the two places again and the search for "karachi" would no
        // longer give the single suggestion the change-location test waits for.
        DeviceGeocoder.PLACES.clear();
        // These coordinates equal the position gps(31.52, 74.35) sets, so the nearest-point lookup
        // returns this entry, at distance zero, for that position.
        DeviceGeocoder.PLACES.add(DeviceGeocoder.place("Gulberg, Lahore, Pakistan", "Lahore", "Pakistan", 31.52, 74.35));
        DeviceGeocoder.PLACES.add(DeviceGeocoder.place("Clifton, Karachi, Pakistan", "Karachi", "Pakistan", 24.81, 67.03));
    }

    /**
     * Grants fine location, enables the GPS provider and gives it this last-known location
     * timestamped now, which the app gets when it asks for the device position. It must run before
     * the screen that reads the position is built: before the main activity in the first test, and
     * before the second change-location screen in the last test.
     */
    static void gps(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    /**
     * Reads only the rows attached as children, in layout order; rows scrolled off screen are not
     * counted, which is enough for the short lists here.
     */
    static List<String> names(RecyclerView r) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < r.getChildCount(); i++) {
            out.add(((TextView) r.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());
        }
        return out;
    }

    /**
     * The titles must match exactly and in order, so one stale extra row or a swapped order keeps
     * the wait going.
     */
    static void waitRows(RecyclerView r, String... expected) {
        Wait.until(() -> names(r).equals(Arrays.asList(expected)));
    }

    /**
     * Writes the JSON array that a picker saves. For example, filter(key, "38", "Canada", "CA")
     * stores [{"id":"38","name":"Canada","isoCode2":"CA"}] under key.
     */
    private void filter(String key, String id, String name, String iso) {
        Utilities.getInstance(app).saveStringPreferences(key, "[{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"isoCode2\":\"" + iso + "\"}]");
    }

    private RecyclerView list(View fragmentView) {
        return fragmentView.findViewById(R.id.recycler_view);
    }

    @Test
    public void firstRunTakesCountryFromLocationAndKeepsAskConsultOnTop() {
        // The position is set before the activity is built and no country filter is saved, so the
        // first load can only take its country from the location.
        gps(31.52, 74.35);
        ResideMenuActivity a = Robolectric.buildActivity(ResideMenuActivity.class).setup().visible().get();
        View v = a.consultantFragment.getView();
        RecyclerView r = list(v);
        waitRows(r, "Ask Consult", "Southern Cross Education");
        assertEquals("Australia", ((TextView) v.findViewById(R.id.txt_country)).getText().toString());
        assertEquals("Need help? Tap here.", ((TextView) r.getChildAt(0).findViewById(R.id.tv_help)).getText().toString());
        // The locality reverse-geocoded from the Lahore place is saved into the stored
        // user_information JSON.
        assertTrue(Utilities.getInstance(app).getStringPreferences("user_information").contains("\"city\":\"Lahore\""));

        // A search the server answers with no consultant still shows the built-in row.
        a.searchView.setQuery("pathways", true);
        waitRows(r, "Ask Consult");
        // Clearing the query without submitting it still brings the full list back.
        a.searchView.setQuery("", false);
        waitRows(r, "Ask Consult", "Southern Cross Education");

        // Tapping a consultant row without a signed-in session starts SignInActivity.
        r.getChildAt(1).performClick();
        assertEquals(SignInActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void toolbarFilterAndSearchReachTheVisibleTab() {
        // A saved consultant country filter means the first load uses this country instead of the
        // location.
        filter("selected_countries_filters", "38", "Canada", "CA");
        ResideMenuActivity a = Robolectric.buildActivity(ResideMenuActivity.class).setup().visible().get();
        View cv = a.consultantFragment.getView();
        waitRows(list(cv), "Ask Consult", "Maple Route Consultants");

        a.findViewById(R.id.iv_filter).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(SelectCountryActivity.class.getName(), pick.getComponent().getClassName());
        assertTrue(pick.getBooleanExtra("is_consultant_filter", false));
        // The new choice is written before receiveResult because the returned Intent is empty; the
        // reload reads the filter from preferences.
        filter("selected_countries_filters", "13", "Australia", "AU");
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent());
        waitRows(list(cv), "Ask Consult", "Southern Cross Education");
        assertEquals("Australia", ((TextView) cv.findViewById(R.id.txt_country)).getText().toString());

        ((TabLayout) a.findViewById(R.id.tab_layout)).getTabAt(1).select();
        RecyclerView u = list(a.universityFragment.getView());
        Wait.until(() -> u.getChildCount() > 0);
        a.findViewById(R.id.iv_filter).performClick();
        Intent filters = shadowOf(a).getNextStartedActivity();
        assertEquals(FilterActivity.class.getName(), filters.getComponent().getClassName());
        filter("selected_countries", "38", "Canada", "CA");
        shadowOf(a).receiveResult(filters, Activity.RESULT_OK, new Intent());
        waitRows(u, "University of British Columbia", "University of Toronto");
        // The toolbar search is applied to the university list because that is now the visible
        // tab.
        a.searchView.setQuery("toronto", true);
        waitRows(u, "University of Toronto");
    }

    @Test
    public void adReplyReachesTheVisibleListAndRotatesUntilClosed() {
        filter("selected_countries_filters", "38", "Canada", "CA");
        ResideMenuActivity a = Robolectric.buildActivity(ResideMenuActivity.class).setup().visible().get();
        View ad = a.consultantFragment.getView().findViewById(R.id.ad_container);
        ImageView banner = ad.findViewById(R.id.adView);
        // Each pass moves the main looper four seconds ahead so that posted ad work and rotation
        // timers run; the ad counts as shown only when it is visible and has a drawable.
        Wait.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            return ad.getVisibility() == View.VISIBLE && banner.getDrawable() != null;
        });
        // The university tab's own ad container stays hidden while the consultant tab shows the
        // ad.
        assertEquals(View.GONE, a.universityFragment.getView().findViewById(R.id.ad_container).getVisibility());
        Drawable first = banner.getDrawable();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Rotation is detected by drawable identity: after four more seconds the banner must hold
        // a different Drawable object.
        Wait.until(() -> banner.getDrawable() != null && banner.getDrawable() != first);

        Drawable shown = banner.getDrawable();
        // Closing hides the container at once; the checks below show it also stops rotation.
        ad.findViewById(R.id.crossButton).performClick();
        assertEquals(View.GONE, ad.getVisibility());
        // Eight more seconds on the looper, plus one real second for background replies, still
        // leave the container hidden and the same drawable in place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        long settle = System.currentTimeMillis() + 1000;
        Wait.until(() -> System.currentTimeMillis() > settle);
        assertEquals(View.GONE, ad.getVisibility());
        assertEquals(shown, banner.getDrawable());
    }

    @Test
    public void changeLocationByPlaceOrCurrentPositionReloadsTheFilteredList() {
        filter("selected_countries_filters", "161", "Pakistan", "PK");
        ResideMenuActivity a = Robolectric.buildActivity(ResideMenuActivity.class).setup().visible().get();
        View cv = a.consultantFragment.getView();
        RecyclerView r = list(cv);
        waitRows(r, "Ask Consult", "Caribbean and Asia Study Hub");

        cv.findViewById(R.id.lv_change_location).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        ChangeLocationActivity c = Robolectric.buildActivity(ChangeLocationActivity.class, open).setup().visible().get();
        // Done pressed before any place is chosen only shows a toast and keeps the screen open.
        c.findViewById(R.id.ivDone).performClick();
        assertEquals("Please select a valid location", ShadowToast.getTextOfLatestToast());
        PlacesAutocompleteTextView search = c.findViewById(R.id.places_autocomplete);
        search.setText("karachi");
        // "karachi" matches one seeded first address line, case-insensitively, so the adapter
        // holds exactly one suggestion.
        Wait.until(() -> search.getAdapter().getCount() == 1);
        // Calls the listener directly for position 0; parent and view are passed as null.
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        TextView address = c.findViewById(R.id.selectedLocation);
        Wait.until(() -> address.getText().toString().equals("Clifton, Karachi, Pakistan"));
        c.findViewById(R.id.ivDone).performClick();
        assertTrue(c.isFinishing());
        // Hands the change-location screen's own result code and Intent to the main activity, as
        // the platform does when a started activity finishes.
        shadowOf(a).receiveResult(open, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());

        // Also waits for the distance text, because the rows can be in place before distances from
        // the new point are filled in.
        Wait.until(() -> names(r).size() == 2 && ((TextView) r.getChildAt(1).findViewById(R.id.tv_distance)).getText().length() > 0);
        assertEquals(Arrays.asList("Ask Consult", "Caribbean and Asia Study Hub"), names(r));
        assertEquals("Clifton, Karachi, Pakistan", ((TextView) cv.findViewById(R.id.tv_current_location)).getText().toString());
        // The chosen point is saved as a string, here the seeded Karachi latitude "24.81".
        assertEquals("24.81", Utilities.getInstance(app).getStringPreferences("selected_latitude"));
        assertEquals("741.55 KM", ((TextView) r.getChildAt(1).findViewById(R.id.tv_distance)).getText().toString());

        // A Lahore position is set after the first screen has closed. The second screen first
        // shows the saved Karachi address, and the current-position button then reverse-geocodes
        // this position to the nearest place.
        gps(31.52, 74.35);
        cv.findViewById(R.id.lv_change_location).performClick();
        ChangeLocationActivity c2 = Robolectric.buildActivity(ChangeLocationActivity.class, shadowOf(a).getNextStartedActivity()).setup().visible().get();
        TextView address2 = c2.findViewById(R.id.selectedLocation);
        Wait.until(() -> address2.getText().toString().equals("Clifton, Karachi, Pakistan"));
        c2.findViewById(R.id.iv_current_location).performClick();
        Wait.until(() -> address2.getText().toString().equals("Gulberg, Lahore, Pakistan"));
        c2.findViewById(R.id.ivDone).performClick();
        Intent result = shadowOf(c2).getResultIntent();
        assertNotNull(result);
        // The screen returns the coordinates as string extras in its result Intent.
        assertEquals("31.52", result.getStringExtra("selected_latitude"));
        assertEquals("74.35", result.getStringExtra("selected_longitude"));
    }
}
