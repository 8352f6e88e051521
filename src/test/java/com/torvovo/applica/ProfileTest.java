/*
 * Covers the profile under ResideMenuActivity's Account tab: viewing a filled-in account, editing
 * each kind of field, saving, and the rules applied to what is sent. Each test signs in through
 * SignInActivity and reaches the profile with openProfile. Fields are edited through dialogs
 * (date, city, institute, qualification) or through activities started for a result, which the
 * test answers itself with receiveResult. save clicks the save icon and waits for its toast, and
 * saved reads the profile JSON left in preferences. Paging, offline and late-reply tests use
 * SlowNet to control when requests complete.
 */
package com.torvovo.applica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.torvovo.applica.activities.ChangeLocationActivity;
import com.torvovo.applica.activities.ResideMenuActivity;
import com.torvovo.applica.activities.SelectCountryActivity;
import com.torvovo.applica.activities.SignInActivity;
import com.torvovo.applica.models.Country;
import com.torvovo.applica.models.Program;
import com.torvovo.applica.models.StudyLevel;
import com.torvovo.applica.models.University;
import com.torvovo.applica.utils.Utilities;

import droidninja.filepicker.FilePickerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/** View the profile, edit and save it (fields, dialogs, location, interests, photo), and the rules under them. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * Turns JSON literals into Country, University, Program and StudyLevel objects for the picker
     * results.
     */
    private static final Gson GSON = new Gson();
    /**
     * Set by openProfile; every helper below looks up views through it.
     */
    private ResideMenuActivity main;

    @Before
    public void grant() throws Exception {
        // Before each test, resets ChatTest's FileProvider roots and grants camera and storage
        // permissions, so the photo chooser flows can go ahead.
        new ChatTest().forgetFileProviderRoots();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A new account on the stand-in; returns its e-mail (password secret12). */
    private static String register() throws Exception {
        String email = Account.newEmail("profile");
        Account.register(email, "secret12");
        return email;
    }

    /** Signs in on SignInActivity, opens the main screen it starts and the Account tab (or the menu's Settings). */
    private void openProfile(String email, boolean viaSettings) {
        // Signs in with the given email and the shared password secret12.
        SignInActivity in = Robolectric.buildActivity(SignInActivity.class).setup().visible().get();
        ((EditText) in.findViewById(R.id.et_email)).setText(email);
        ((EditText) in.findViewById(R.id.et_password)).setText("secret12");
        in.findViewById(R.id.btn_sign_in).performClick();
        // Sign-in finishes once it has started the main screen, and that intent builds
        // ResideMenuActivity.
        Wait.until(in::isFinishing);
        main = Robolectric.buildActivity(ResideMenuActivity.class, shadowOf(in).getNextStartedActivity()).setup().visible().get();
        // viaSettings reaches the same profile through the side menu's Settings entry, which is
        // found by its tag.
        if (viaSettings) {
            main.findViewById(R.id.nav_button).performClick();
            main.getWindow().getDecorView().findViewWithTag("Settings").performClick();
        } else {
            ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_accounts);
        }
        // The profile is ready once the email field exists and shows this account's address.
        Wait.until(() -> main.findViewById(R.id.et_email) != null && text(R.id.et_email).equals(email));
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private int rows(int id) {
        return ((RecyclerView) main.findViewById(id)).getAdapter().getItemCount();
    }

    /**
     * The profile JSON stored under userProfileJson; each save updates it.
     */
    private JSONObject saved() throws Exception {
        return new JSONObject(Utilities.getInstance(main).getStringPreferences("userProfileJson"));
    }

    private void save(String toast) {
        // Toasts are cleared first, so the wait matches this save's toast and not an identical
        // earlier one.
        ShadowToast.reset();
        main.ivProfileSave.performClick();
        Wait.until(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Opens a picker dialog field and taps a row once the first page is in. */
    private void pickRow(int field, int row) {
        main.findViewById(field).performClick();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        // Waits until the row at that index has been laid out; before that its view holder is
        // null.
        Wait.until(() -> list.getChildCount() > row);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    /** Taps a row or field that opens a picker for a result and answers it with one list extra. */
    private void answer(int view, String key, Serializable list) {
        main.findViewById(view).performClick();
        // The started intent is answered at once with RESULT_OK, so the picker activity itself
        // never runs.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(key, list));
    }

    private static <T> ArrayList<T> list(Class<T> type, String... json) {
        ArrayList<T> out = new ArrayList<>();
        for (String j : json) out.add(GSON.fromJson(j, type));
        return out;
    }

    /**
     * The same UK and Canada literals are embedded as each university's country, so universities
     * can be matched to the picked countries.
     */
    private static final String UK = "{\"id\":\"230\",\"name\":\"United Kingdom\",\"isoCode2\":\"GB\"}";
    private static final String CANADA = "{\"id\":\"38\",\"name\":\"Canada\",\"isoCode2\":\"CA\"}";

    /** Photo chooser: item 0 takes a photo, item 1 opens the picker. Returns the request the item started. */
    private Intent choosePhoto(int item) {
        main.findViewById(R.id.iv_profile).performClick();
        // The chooser opens after the click, so the test waits until the latest dialog is a
        // showing AlertDialog.
        Wait.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    private static void writePhoto(OutputStream out, int colour) throws Exception {
        // A 300x200 bitmap filled with one colour is compressed to PNG. The stream is closed by
        // the try block even when compression throws.
        Bitmap b = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        b.eraseColor(colour);
        try (OutputStream o = out) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    /** Runs the crop the fragment started (the cropper stand-in) and hands its answer back. */
    private void crop() {
        // The cropper is built from the intent the profile started and run through setup. Its
        // result code and data are then handed to the main activity.
        Intent request = shadowOf(main).getNextStartedActivity();
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, request).setup().get();
        shadowOf(main).receiveResult(request, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    @Test
    public void viewProfileTabs() {
        // A filled-in account, so every field shows a stored value.
        openProfile("sara@example.com", false);
        assertEquals("Sara Khan", text(R.id.et_name));
        assertEquals("+92 300 1234567", text(R.id.et_phone));
        assertEquals("Female", ((Spinner) main.findViewById(R.id.gender_spinner)).getSelectedItem().toString());
        assertEquals("21-Mar-2002", text(R.id.et_date));
        assertEquals("Gulberg III, Lahore", text(R.id.et_location));
        assertEquals("Lahore", text(R.id.et_res_city));
        assertEquals("Forman Christian College", text(R.id.et_institute));
        assertEquals("Undergraduate", text(R.id.et_qualification));
        assertEquals("IELTS", ((Spinner) main.findViewById(R.id.tests_spinner)).getSelectedItem().toString());
        // Fields stay read-only until edit mode.
        assertFalse(main.findViewById(R.id.et_name).isEnabled());

        // Each section icon shows its own section and hides the others.
        main.findViewById(R.id.iv_interests).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_interests_section).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.ll_info_section).getVisibility());
        // This account has one stored interest of each kind.
        assertEquals(Arrays.asList(1, 1, 1, 1), Arrays.asList(rows(R.id.recycler_view_country), rows(R.id.recycler_view_university),
                rows(R.id.recycler_view_program), rows(R.id.recycler_view_studylevel)));

        main.findViewById(R.id.iv_preferences).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_preferences_section).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.ll_interests_section).getVisibility());
        assertTrue(((SwitchCompat) main.findViewById(R.id.switch_push_opted_in)).isChecked());
        assertTrue(((SwitchCompat) main.findViewById(R.id.switch_inbox_opted_in)).isChecked());
    }

    @Test
    public void editAndSaveProfileWithPhoto() throws Exception {
        openProfile(register(), false);
        // Edit mode shows the save icon.
        main.ivProfileEdit.performClick();
        assertEquals(View.VISIBLE, main.ivProfileSave.getVisibility());
        ((EditText) main.findViewById(R.id.et_name)).setText("Nadia Ali Raza");
        ((EditText) main.findViewById(R.id.et_phone)).setText("0300 5550000");
        ((Spinner) main.findViewById(R.id.gender_spinner)).setSelection(1);
        ((Spinner) main.findViewById(R.id.tests_spinner)).setSelection(2);
        // The date field opens a DatePickerDialog. Month 2 is March because months count from
        // zero, so 1999-2-5 is shown as 05-Mar-1999.
        main.findViewById(R.id.et_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(1999, 2, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> "05-Mar-1999".equals(text(R.id.et_date)));

        // The location field opens ChangeLocationActivity for a result; the answer carries the
        // address and both coordinates as strings.
        main.findViewById(R.id.et_location).performClick();
        Intent location = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ChangeLocationActivity.class.getName(), location.getComponent().getClassName());
        shadowOf(main).receiveResult(location, Activity.RESULT_OK, new Intent().putExtra("selected_location", "Model Town, Lahore")
                .putExtra("selected_latitude", "31.4834").putExtra("selected_longitude", "74.3237"));

        // The city dialog pages in Pakistan's 12 cities, then searches: the old rows go at once, "isl" leaves Islamabad alone.
        main.findViewById(R.id.et_res_city).performClick();
        Dialog cities = ShadowDialog.getLatestDialog();
        RecyclerView cityList = cities.findViewById(R.id.recycler_view);
        Wait.until(() -> cityList.getAdapter().getItemCount() == 12);
        ((SearchView) cities.findViewById(R.id.search_view)).setQuery("isl", true);
        // This scroll comes before the search reply and must find no laid-out rows.
        cityList.scrollBy(0, cityList.getHeight());
        assertEquals(0, cityList.getChildCount());
        // Both the adapter and the laid-out children must hold the single row before it is
        // clicked.
        Wait.until(() -> cityList.getAdapter().getItemCount() == 1 && cityList.getChildCount() == 1);
        // Picking a city closes the dialog and fills the field.
        cityList.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertFalse(cities.isShowing());
        // Institute row 0 and qualification row 3 are picked from dialogs; the saved JSON later
        // shows the institute.
        pickRow(R.id.et_institute, 0);
        pickRow(R.id.et_qualification, 3);
        assertEquals("Islamabad", text(R.id.et_res_city));
        ((SwitchCompat) main.findViewById(R.id.switch_push_opted_in)).setChecked(false);

        // Each interest picker gets one item. The university's country is the UK, the country just
        // chosen, so it is kept.
        answer(R.id.rl_country, "selected_countries", list(Country.class, UK));
        answer(R.id.rl_university, "selected_universities", list(University.class, "{\"id\":\"1\",\"name\":\"University of Manchester\",\"country\":" + UK + "}"));
        answer(R.id.rl_program, "selected_programs", list(Program.class, "{\"id\":\"7\",\"name\":\"Data Science\"}"));
        answer(R.id.rl_studylevel, "selected_study_level", list(StudyLevel.class, "{\"id\":\"4\",\"title\":\"Postgraduate\"}"));

        // Item 1 opens FilePickerActivity. The picked file goes back as a UriList under
        // SELECTED_PHOTOS and is then cropped.
        Intent picker = choosePhoto(1);
        assertEquals(FilePickerActivity.class.getName(), picker.getComponent().getClassName());
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        writePhoto(new FileOutputStream(photo), Color.rgb(46, 125, 50));
        FilePickerActivity.UriList picked = new FilePickerActivity.UriList();
        picked.add(Uri.fromFile(photo));
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("SELECTED_PHOTOS", picked));
        crop();

        // With a cropped photo pending, the saved JSON afterwards holds a served upload path for
        // it.
        save("Profile has been updated");
        JSONObject user = saved();
        // The name is split at its first space: "Nadia Ali Raza" gives firstName Nadia and
        // lastName "Ali Raza".
        assertEquals("Nadia", user.getString("firstName"));
        assertEquals("Ali Raza", user.getString("lastName"));
        assertEquals("0300 5550000", user.getString("phone"));
        // Spinner positions become lowercase values: gender position 1 is "female", tests position
        // 2 is "toefl".
        assertEquals("female", user.getString("gender"));
        assertEquals("toefl", user.getString("testTaken"));
        // The field's 05-Mar-1999 goes out as 03/05/1999, in MM/dd/yyyy.
        assertEquals("03/05/1999", user.getString("dob"));
        assertEquals("Model Town, Lahore", user.getString("address"));
        assertEquals("31.4834", user.getString("latitude"));
        assertFalse(user.getBoolean("pushOptedIn"));
        assertEquals("Islamabad", user.getJSONObject("resident_city").getString("name"));
        assertEquals("Aitchison College", user.getJSONObject("institute").getString("name"));
        assertEquals("Postgraduate", user.getJSONObject("study_level").getString("title"));
        JSONObject interest = user.getJSONObject("interest");
        assertEquals("230", interest.getJSONArray("country").getJSONObject(0).getString("id"));
        assertEquals("1", interest.getJSONArray("university").getJSONObject(0).getString("id"));
        assertEquals("7", interest.getJSONArray("program").getJSONObject(0).getString("id"));
        assertEquals("4", interest.getJSONArray("studyLevel").getJSONObject(0).getString("id"));
        assertTrue(user.getString("profileImage").contains("/uploads/profile/"));

        // Out of edit mode; the side menu's header shows the new name and the served photo.
        assertFalse(main.findViewById(R.id.et_name).isEnabled());
        assertEquals(View.GONE, main.ivProfileSave.getVisibility());
        // In the side menu's profile item, child 0 is the photo and child 1 holds the name text.
        ViewGroup header = (ViewGroup) main.profileMenuItem.getChildAt(1);
        assertEquals("Nadia Ali Raza", ((TextView) header.getChildAt(0)).getText().toString());
        // The photo is loaded from its URL after the save, so the test waits for a bitmap.
        Wait.until(() -> ((ImageView) main.profileMenuItem.getChildAt(0)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void photoIsSentOnceAndOnlyWhenTaken() throws Exception {
        openProfile(register(), false);
        main.ivProfileEdit.performClick();
        ((EditText) main.findViewById(R.id.et_name)).setText("Omar");

        // A cancelled capture leaves nothing to upload: the save goes as JSON.
        Intent camera = choosePhoto(0);
        // Item 0 starts ACTION_IMAGE_CAPTURE; a cancelled capture leaves no photo pending.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(main).receiveResult(camera, Activity.RESULT_CANCELED, null);
        save("Profile has been updated");
        // Without a photo, the stored JSON has no profileImage key.
        assertFalse(saved().has("profileImage"));

        // A taken photo (written where the camera was told to) is cropped and uploaded.
        main.ivProfileEdit.performClick();
        camera = choosePhoto(0);
        // EXTRA_OUTPUT gives the URI the camera must write to. The test writes the photo there
        // through the content resolver, then returns OK with no data.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePhoto(RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output), Color.rgb(21, 101, 192));
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        crop();
        save("Profile has been updated");
        String image = saved().getString("profileImage");
        assertNotNull(image);

        // A later save does not send the same photo again.
        main.ivProfileEdit.performClick();
        // A save with no new photo keeps the same image URL.
        save("Profile has been updated");
        assertEquals(image, saved().getString("profileImage"));
    }

    /** The cities' second page, asked for by a scroll while offline, is asked for again once back online. */
    @Test
    public void aCityPageAskedForOfflineComesOnceOnline() throws Exception {
        openProfile(register(), false);
        main.ivProfileEdit.performClick();
        // Set up before the dialog opens, so the request for the second page of cities
        // (current_page=1) is the one matched.
        SlowNet net = new SlowNet("current_page=1&", false);
        main.findViewById(R.id.et_res_city).performClick();
        // Offline before the scroll, so the second-page request fails with the connectivity toast.
        net.online(false);
        net.release();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        Wait.until(() -> list.getChildCount() > 0);
        list.scrollBy(0, list.getHeight());
        assertEquals("Please make sure your device is connected with internet.", ShadowToast.getTextOfLatestToast());
        net.online(true);
        // Scrolling up and down asks for the end-of-list load on every poll, until all 12 cities
        // are in.
        Wait.until(() -> {
            list.scrollBy(0, -list.getHeight());
            list.scrollBy(0, list.getHeight());
            return list.getAdapter().getItemCount() == 12;
        });
    }

    /** Requests under way: a city search sent while the first page loads, and a save that fails after the user left. */
    @Test
    public void lateRepliesReachOnlyTheirOwnListAndScreen() throws Exception {
        openProfile(register(), false);
        main.ivProfileEdit.performClick();
        // Matches the "isl" search. awaitEnd lets the first-page request with an empty search
        // finish, and only then is the search reply released.
        SlowNet search = new SlowNet("search=isl", false);
        main.findViewById(R.id.et_res_city).performClick();
        Dialog cities = ShadowDialog.getLatestDialog();
        ((SearchView) cities.findViewById(R.id.search_view)).setQuery("isl", true);
        search.awaitEnd("search=&");
        search.release();
        // Only the Islamabad row remains; the earlier full page did not mix in.
        assertEquals(1, ((RecyclerView) cities.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        cities.dismiss();

        ((EditText) main.findViewById(R.id.et_name)).setText("Omar");
        // The true flag makes the profile update fail once released. Home is selected first, so
        // the failure lands after the profile has gone.
        SlowNet save = new SlowNet("profile/update", true);
        main.ivProfileSave.performClick();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_home);
        // The profile has left the view tree once et_email can no longer be found.
        Wait.until(() -> main.findViewById(R.id.et_email) == null);
        save.release();
    }

    @Test
    public void nameRequiredInterestsPrunedAndDateFormats() throws Exception {
        openProfile(register(), true);
        main.ivProfileEdit.performClick();
        ((EditText) main.findViewById(R.id.et_name)).setText("  ");
        // A name of only spaces is refused with a toast, and edit mode stays on.
        save("Please provide your name");
        assertEquals(View.VISIBLE, main.ivProfileSave.getVisibility());

        // Dropping a country drops the chosen universities in it; the others stay.
        answer(R.id.rl_country, "selected_countries", list(Country.class, UK, CANADA));
        answer(R.id.rl_university, "selected_universities", list(University.class,
                "{\"id\":\"1\",\"name\":\"University of Manchester\",\"country\":" + UK + "}",
                "{\"id\":\"3\",\"name\":\"University of Toronto\",\"country\":" + CANADA + "}"));
        // One university for each of the two chosen countries.
        assertEquals(2, rows(R.id.recycler_view_university));
        main.findViewById(R.id.rl_country).performClick();
        ShadowActivity.IntentForResult countries = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SelectCountryActivity.class.getName(), countries.intent.getComponent().getClassName());
        // The country picker is started with both current countries.
        assertEquals(2, ((ArrayList<?>) countries.intent.getSerializableExtra("selected_countries")).size());
        shadowOf(main).receiveResult(countries.intent, Activity.RESULT_OK, new Intent().putExtra("selected_countries", list(Country.class, CANADA)));
        // Dropping the UK removes Manchester; Toronto, in Canada, stays.
        assertEquals(1, rows(R.id.recycler_view_university));
        ((EditText) main.findViewById(R.id.et_name)).setText("Ali");
        save("Profile has been updated");
        // Only Toronto, id 3, is saved.
        assertEquals("3", saved().getJSONObject("interest").getJSONArray("university").getJSONObject(0).getString("id"));
        assertEquals(1, saved().getJSONObject("interest").getJSONArray("university").length());

        // The field's dd-MMM-yyyy goes out as MM/dd/yyyy; stored dates of either form come back as dd-MMM-yyyy.
        Utilities u = Utilities.getInstance(main);
        // For example 31-Dec-2000 becomes 12/31/2000, and an empty date stays empty.
        assertEquals("12/31/2000", u.getDateInMMddYYYYWithSlash("31-Dec-2000"));
        assertEquals("", u.getDateInMMddYYYYWithSlash(""));
        assertEquals("31-Dec-2000", u.getDateIndMMMyyyyWithDash("12/31/2000"));
        // Both MM/dd/yyyy and yyyy-MM-dd HH:mm:ss inputs come back as dd-MMM-yyyy.
        assertEquals("31-Dec-2000", u.getDateIndMMMyyyyWithDash("2000-12-31 00:00:00"));
    }
}
