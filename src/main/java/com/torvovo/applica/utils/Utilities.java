/*
 * Keeps the app's small helpers behind one instance: preference storage, connectivity and e-mail
 * checks, keyboard and notification handling, and text conversions for files, dates and URLs.
 * Every method that takes no Context of its own works through the static mContext, so it uses
 * whichever context reached getInstance last. Lists are written with Gson and read back with a
 * type built from the element class. getSelectedInterest reads four of those saved lists to build
 * one interest object. The date helpers try strict patterns in turn and give back unparseable
 * input unchanged.
 */
package com.torvovo.applica.utils;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torvovo.applica.fcm.MyFirebaseMessagingService;
import com.torvovo.applica.models.Country;
import com.torvovo.applica.models.Program;
import com.torvovo.applica.models.StudyLevel;
import com.torvovo.applica.models.University;

import java.io.File;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * App-wide helpers. Values live in the app's default SharedPreferences file; lists are kept there
 * as Gson JSON. Like NetworkController, the context is replaced on every getInstance call, and
 * hideKeyboard needs that context to be the Activity.
 */
public class Utilities {

    /**
     * Created on the first call and never reset.
     */
    private static Utilities instance;
    /**
     * Static and overwritten on each getInstance call, so an instance obtained earlier also
     * follows the newest context.
     */
    private static Context mContext;

    private Utilities() {
    }

    public static Utilities getInstance(Context context) {
        mContext = context;
        if (instance == null)
            instance = new Utilities();
        return instance;
    }

    private SharedPreferences preferences() {
        // The package name plus "_preferences", opened in private mode, is the file
        // PreferenceManager uses for default preferences. Values are therefore shared with code
        // that reads the default preferences.
        return mContext.getSharedPreferences(mContext.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * "" when nothing is stored under key.
     */
    public String getStringPreferences(String key) {
        return preferences().getString(key, "");
    }

    public void saveStringPreferences(String key, String value) {
        // apply writes to disk in the background, and a read made right after it still sees the
        // new value from memory.
        preferences().edit().putString(key, value).apply();
    }

    public int getIntegerPreferences(String key) {
        // Gives 0 when nothing is stored, so a stored 0 cannot be told apart from a missing value.
        return preferences().getInt(key, 0);
    }

    public void saveIntegerPreferences(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    /**
     * null when nothing is stored under key; otherwise a new ArrayList the caller may change.
     */
    public <T> List<T> getListPreferences(String key, Class<T> cls) {
        String json = preferences().getString(key, null);
        if (json == null)
            return null;
        // getParameterized builds ArrayList<cls> at run time, so Gson creates real element objects
        // rather than maps. For example, Country.class gives ArrayList<Country>.
        return new Gson().fromJson(json, TypeToken.getParameterized(ArrayList.class, cls).getType());
    }

    public void saveListPreferences(String key, List<?> list) {
        // A null list is stored as the text "null", which Gson reads back as null.
        preferences().edit().putString(key, new Gson().toJson(list)).apply();
    }

    public boolean isNetworkConnectionAvailable() {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as offline; a network that is still
        // connecting reports isConnected false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isValidEmail(String email) {
        // Null or empty text fails before the pattern is applied.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public void hideKeyboard() {
        // An Application or Service context has no window, so the call does nothing.
        if (!(mContext instanceof Activity))
            return;
        Activity activity = (Activity) mContext;
        View view = activity.getCurrentFocus();
        // With nothing focused, the decor view's token is used; it belongs to the same window.
        if (view == null)
            view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The saved interests as {"country": [ids], "university": [ids], "program": [ids],
     * "studyLevel": [ids]}; a selection never saved gives an empty array.
     */
    public JSONObject getSelectedInterest() {
        JSONObject interest = new JSONObject();
        try {
            JSONArray countries = new JSONArray();
            // Only the ids are kept, in saved order. For example, two saved countries with ids 3
            // and 7 give [3, 7].
            List<Country> countryList = getListPreferences(Constants.kPreferenceInterestedCountries, Country.class);
            if (countryList != null)
                for (Country country : countryList) countries.put(country.getId());

            JSONArray universities = new JSONArray();
            List<University> universityList = getListPreferences(Constants.kPreferenceInterestedUniversities, University.class);
            if (universityList != null)
                for (University university : universityList) universities.put(university.getId());

            JSONArray programs = new JSONArray();
            List<Program> programList = getListPreferences(Constants.kPreferenceInterestedPrograms, Program.class);
            if (programList != null)
                for (Program program : programList) programs.put(program.getId());

            JSONArray studyLevels = new JSONArray();
            List<StudyLevel> studyLevelList = getListPreferences(Constants.kPreferenceInterestedStudyLevel, StudyLevel.class);
            if (studyLevelList != null)
                for (StudyLevel studyLevel : studyLevelList) studyLevels.put(studyLevel.getId());

            interest.put(Constants.kUserProfileInterestCountry, countries);
            interest.put(Constants.kUserProfileInterestUniversity, universities);
            interest.put(Constants.kUserProfileInterestProgram, programs);
            interest.put(Constants.kUserProfileInterestStudyLevel, studyLevels);
        } catch (JSONException e) {
            // On a JSON error, the fields already put are still returned.
            e.printStackTrace();
        }
        return interest;
    }

    public float pxFromDp(Context context, float dp) {
        // For example, 8 dp on a screen of density 2.0 gives 16 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public void setBadgeToZero() {
        // Resets both the counter held in MyFirebaseMessagingService and the launcher badge.
        MyFirebaseMessagingService.badgeCount = 0;
        ShortcutBadger.removeCount(mContext);
    }

    public void clearAllPendingNotifications() {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes only this app's notifications.
        if (manager != null)
            manager.cancelAll();
    }

    /**
     * The category word the chat compares: "image", "document", "spreedsheet" (sic), "pdf", "txt",
     * or "file" for anything else.
     */
    public String getFileTypeFromExtension(String path) {
        String extension = "";
        // The extension is whatever follows the last dot anywhere in the path. "/docs/CV.PDF"
        // gives "pdf", but "/my.dir/readme" gives "dir/readme" and so falls to "file".
        if (path != null && path.lastIndexOf('.') >= 0)
            extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        switch (extension) {
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
            case "bmp":
            case "webp":
                return "image";
            case "doc":
            case "docx":
            case "odt":
            case "rtf":
                return "document";
            case "xls":
            case "xlsx":
            case "ods":
            case "csv":
                return "spreedsheet";
            case "pdf":
                return "pdf";
            case "txt":
                return "txt";
            default:
                return "file";
        }
    }

    /**
     * Size in megabytes.
     */
    public double getFileSize(String path) {
        // A missing file has length 0 and reports 0.0; 3145728 bytes gives 3.0.
        return new File(path).length() / (1024.0 * 1024.0);
    }

    /**
     * A UTC server time ("yyyy-MM-dd HH:mm:ss" or ISO with a 'T') shown in the device's time zone
     * as "dd MMM, hh:mm a"; "" for a message with no time yet.
     */
    public String getTimeInLocalTimeZone(String sentAt) {
        if (TextUtils.isEmpty(sentAt))
            return "";
        try {
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Replacing 'T' turns the ISO form into the space form. parse reads only from the
            // start, so any text after the seconds, such as fractions or a zone, is ignored.
            Date date = utc.parse(sentAt.replace('T', ' '));
            SimpleDateFormat local = new SimpleDateFormat("dd MMM, hh:mm a", Locale.US);
            local.setTimeZone(TimeZone.getDefault());
            // For example, 10:00 UTC shows as 03:30 PM on a device in a UTC+5:30 zone.
            return local.format(date);
        } catch (Exception e) {
            // Text that does not parse is shown as it came.
            return sentAt;
        }
    }

    /**
     * Draws the text, one word per line, in bold dark red on a transparent bitmap.
     */
    public Bitmap textToBitmap(String text) {
        // Splitting on runs of whitespace puts each word on its own line. Empty text still gives
        // one blank line, so the bitmap always has a height.
        String[] lines = TextUtils.isEmpty(text) ? new String[]{""} : text.trim().split("\\s+");
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(36);
        paint.setColor(Color.rgb(176, 18, 32));
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        // Starts at 1, so the bitmap is at least 1 px wider than its padding even for empty text.
        float width = 1;
        for (String line : lines)
            width = Math.max(width, paint.measureText(line));
        int lineHeight = 44;
        int padding = 12;
        // For example, two words whose wider one measures 100 px give a (100 + 24) × (2·44 + 24) =
        // 124 × 112 bitmap.
        Bitmap bitmap = Bitmap.createBitmap((int) width + 2 * padding, lines.length * lineHeight + 2 * padding, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < lines.length; i++)
            canvas.drawText(lines[i], bitmap.getWidth() / 2f, padding + (i + 1) * lineHeight - 10, paint);
        return bitmap;
    }

    /**
     * The last path segment of the URL, decoded; null for a null URL.
     */
    public String getFileNameFromUrl(String url) {
        if (url == null)
            return null;
        String path = url;
        // The query is cut before the fragment is looked for, so "a/b/c%20d.pdf?x=1" gives "c
        // d.pdf". URLDecoder also turns '+' into a space.
        int cut = path.indexOf('?');
        if (cut >= 0) path = path.substring(0, cut);
        cut = path.indexOf('#');
        if (cut >= 0) path = path.substring(0, cut);
        // Without a slash, the whole string is the name; a URL ending in '/' gives "".
        String name = path.substring(path.lastIndexOf('/') + 1);
        try {
            return URLDecoder.decode(name, "UTF-8");
        } catch (Exception e) {
            return name;
        }
    }

    /**
     * "dd-MMM-yyyy" as the profile shows it to "MM/dd/yyyy" as it is sent; "" stays "".
     */
    public String getDateInMMddYYYYWithSlash(String date) {
        // Month names are read and written in English because of Locale.US.
        return convertDate(date, new String[]{"dd-MMM-yyyy"}, "MM/dd/yyyy");
    }

    /**
     * A stored dob ("MM/dd/yyyy", "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss") to "dd-MMM-yyyy".
     */
    public String getDateIndMMMyyyyWithDash(String date) {
        // A "yyyy-MM-dd HH:mm:ss" value is handled by the second pattern, whose parse stops after
        // the day and ignores the time.
        return convertDate(date, new String[]{"MM/dd/yyyy", "yyyy-MM-dd"}, "dd-MMM-yyyy");
    }

    /**
     * Unparseable text is returned unchanged.
     */
    private String convertDate(String date, String[] inputPatterns, String outputPattern) {
        if (TextUtils.isEmpty(date))
            return "";
        for (String pattern : inputPatterns) {
            try {
                SimpleDateFormat input = new SimpleDateFormat(pattern, Locale.US);
                // Non-lenient, so out-of-range fields such as month 13 fail and the next pattern
                // is tried, instead of rolling over into a later year.
                input.setLenient(false);
                Date parsed = input.parse(date.trim());
                // The first pattern that parses wins, so the order of inputPatterns matters when a
                // value could fit more than one.
                return new SimpleDateFormat(outputPattern, Locale.US).format(parsed);
            } catch (Exception e) {
                // try the next pattern
            }
        }
        return date;
    }
}
