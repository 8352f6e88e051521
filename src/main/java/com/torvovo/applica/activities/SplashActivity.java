/*
 * Shows the splash screen while it fetches the CMS listing, then picks the next screen. It goes to
 * ResideMenuActivity when the "isInterestSelected" preference is "true", otherwise to
 * SetPreferencesActivity. The reply arrives through ObservingService under
 * kNotificationGetCmsListing. Every outcome — success, error code, exception or null reply — still
 * moves on, and only success saves the list. When offline no request is made, and it waits
 * SPLASH_TIME_OUT before moving on.
 */
package com.torvovo.applica.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torvovo.applica.R;
import com.torvovo.applica.models.Cms;
import com.torvovo.applica.network.NetworkController;
import com.torvovo.applica.utils.Constants;
import com.torvovo.applica.utils.ObservingService;
import com.torvovo.applica.utils.Utilities;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity implements Constants, Observer {

    /**
     * Milliseconds, used only on the offline path; when online the screen moves on as soon as the
     * reply arrives.
     */
    private static final long SPLASH_TIME_OUT = 3000;
    private String mAccessToken = "";
    private Observer _mObserver = this;
    /**
     * Filled by addAll from the single reply and saved to preferences as a whole.
     */
    private List<Cms> mCmsList = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        getCms();

    }

    private void startMainActivity() {

        Intent intent = null;
        // Only the exact string "true" leads to the main screen; any other stored value routes to
        // the preferences screen.
        String isInterestSelected = Utilities.getInstance(SplashActivity.this).getStringPreferences("isInterestSelected");
        if (isInterestSelected.equals("true")) {
            intent = new Intent(SplashActivity.this, ResideMenuActivity.class);
        } else {
            intent = new Intent(SplashActivity.this, SetPreferencesActivity.class);
        }

        startActivity(intent);
        // finish removes the splash from the back stack, so Back never returns to it.
        finish();
    }


    /**
     * Get CMS list from server
     */
    private void getCms() {
        try {
            if (Utilities.getInstance(SplashActivity.this).isNetworkConnectionAvailable()) {
                // If a token is stored, the listing request carries it as access_token; an empty
                // token sends the request without it.
                mAccessToken = Utilities.getInstance(SplashActivity.this).getStringPreferences("access_token");
                // Registered before either request is sent, so responseGetCms receives the reply.
                ObservingService.sharedManager(SplashActivity.this).addObserver("kNotificationGetCmsListing", _mObserver);

                if (mAccessToken.isEmpty() || mAccessToken == null) {
                    NetworkController.getInstance(SplashActivity.this).getCallToServer("https://api.backend.example/api/mobile/cms/listing", "kNotificationGetCmsListing");
                } else {
                    NetworkController.getInstance(SplashActivity.this).getCallToServer("https://api.backend.example/api/mobile/cms/listing?access_token=" + mAccessToken, "kNotificationGetCmsListing");
                }

            } else {
                // A Handler created here posts to this thread's looper, so startMainActivity runs
                // on the UI thread after the delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startMainActivity();
                    }
                }, SPLASH_TIME_OUT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void update(Observable o, Object arg) {

        ObservingService.sharedManager(SplashActivity.this);
        String key = ObservingService.getKey();

        if (key.equals("kNotificationGetCmsListing")) {
            responseGetCms(arg);
        }

    }

    private void responseGetCms(Object arg) {
        // Removed first so this handler runs once; onDestroy removes the key again in case no
        // reply ever came.
        ObservingService.sharedManager(SplashActivity.this).removeObserver("kNotificationGetCmsListing", _mObserver);

        if (arg != null) {

            try {
                JSONObject jsonObject = (JSONObject) arg;
                int responseCode = Integer.parseInt(jsonObject.getString("responseCode"));
                if (responseCode == kIntegerSuccessCode) {

                    JSONArray jsonArray = jsonObject.getJSONArray("response");
                    Gson gson = new Gson();
                    // The TypeToken keeps the List<Cms> element type, so Gson builds Cms objects
                    // instead of generic maps.
                    Type type = new TypeToken<List<Cms>>() {
                    }.getType();
                    mCmsList.addAll((List<Cms>) gson.fromJson(jsonArray.toString(), type));


                    Log.d("menuitems", jsonArray.toString());

                    // Saved under "cms_listing" before navigating.
                    Utilities.getInstance(SplashActivity.this).saveListPreferences("cms_listing",mCmsList);

                    startMainActivity();

                } else {
                    // A non-success code still routes on, without saving any listing.
                    startMainActivity();
                }

            } catch (Exception e) {
                startMainActivity();
                e.printStackTrace();
            }
        } else {
            startMainActivity();
            // A null reply still routes on, and also shows a toast.
            Toast.makeText(SplashActivity.this, "Something went wrong, please try again later.", Toast.LENGTH_SHORT).show();
        }


    }

    @Override
    protected void onDestroy() {
        // A reply that comes after the screen is gone must not reach it.
        ObservingService.sharedManager(SplashActivity.this).removeObserver("kNotificationGetCmsListing", _mObserver);
        super.onDestroy();
    }
}
