/*
 * Lets a signed-in user change their password: three fields are checked locally, then the current
 * and new values are posted with the stored access token and the server's reply is shown. The
 * request and the reply are joined through ObservingService. The screen registers itself as an
 * observer under kNotificationUpdatePassword before NetworkController posts, and update routes the
 * notification to responseChangePassword, which unregisters it. A success code closes the screen.
 */
package com.torvovo.applica.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.torvovo.applica.R;
import com.torvovo.applica.network.NetworkController;
import com.torvovo.applica.utils.ObservingService;
import com.torvovo.applica.utils.Utilities;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class PasswordChangeActivity extends BaseActivity implements View.OnClickListener, Observer {

    //Widgets
    private EditText etOldPassword, etPassword, etConfirmPassword;
    private Button btnUpdatePassword;
    RelativeLayout rlProgressBar;
    private ImageView progressGif;

    //Variables
    private Observer _mObserver = this;
    private String mOldPassword;
    private String mPassword;
    private String mConfirmPassword;
    /**
     * Read once from preferences under "access_token" in initialize, and sent inside the JSON body
     * of the request.
     */
    private String mAccessToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_change);
        initialize();
        clickListeners();
    }

    private void initialize() {
        rlProgressBar = (RelativeLayout) findViewById(R.id.rl_progressbar);
        progressGif = (ImageView) findViewById(R.id.progressimage);
        Glide.with(this).load(R.drawable.ring_alt_red_2).into(new DrawableImageViewTarget(progressGif));
        mAccessToken = Utilities.getInstance(this).getStringPreferences("access_token");
        etOldPassword = findViewById(R.id.et_old_password);
        etPassword = findViewById(R.id.et_password);
        etConfirmPassword = findViewById(R.id.et_confirm_pass);
        btnUpdatePassword = findViewById(R.id.btn_update_password);
    }

    private void clickListeners() {
        btnUpdatePassword.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == btnUpdatePassword) {
            actionUpdatePassword();
        }
    }

    private void actionUpdatePassword() {
        Utilities.getInstance(this).hideKeyboard();
        mOldPassword = etOldPassword.getText().toString();
        mPassword = etPassword.getText().toString();
        mConfirmPassword = etConfirmPassword.getText().toString();
        // The checks stop at the first failure, so only one field shows an error at a time; the
        // order is old password, new password, then confirmation.
        if (TextUtils.isEmpty(mOldPassword)) {
            etOldPassword.setError("Please enter a valid password");
            return;
        }
        // The length must exceed 5, so a six-character entry passes and a five-character entry
        // such as abc12 is rejected.
        if (!(mOldPassword.length() > 5)) {
            etOldPassword.setError("Password must be at least 6 characters");
            return;
        }
        if (TextUtils.isEmpty(mPassword)) {
            etPassword.setError("Please enter a valid password");
            return;
        }
        if (!(mPassword.length() > 5)) {
            etPassword.setError("Password must be at least 6 characters");
            return;
        }
        // An empty confirmation and a mismatch share one message; equals compares exactly, so
        // abcdef and abcdeF do not match.
        if (TextUtils.isEmpty(mConfirmPassword) || !(mPassword.equals(mConfirmPassword))) {
            etConfirmPassword.setError("Confirm password does not match.");
            return;
        }
        updatePassword();
    }

    private void updatePassword() {
        try {
            // With no connection only a toast is shown, and no observer is registered.
            if (Utilities.getInstance(this).isNetworkConnectionAvailable()) {
                showProgressBar();
                JSONObject object = new JSONObject();
                object.put("currentPassword", mOldPassword);
                object.put("password", mPassword);
                object.put("confirmPassword", mConfirmPassword);
                object.put("access_token", mAccessToken);
                // The observer is registered before the post, so it is already listening when the
                // reply is published under this key.
                ObservingService.sharedManager(this).addObserver(
                        "kNotificationUpdatePassword", _mObserver);
                NetworkController.getInstance(this).postCallToServer(
                        "https://api.backend.example/api/mobile/profile/password/change",
                        object, "kNotificationUpdatePassword"
                );
            } else {
                Toast.makeText(this, "Please make sure your device is connected with internet.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Exceptions from building the JSON or starting the request are only logged.
            e.printStackTrace();
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // sharedManager is called before the static getKey, and only the password key is handled;
        // any other notification is ignored.
        ObservingService.sharedManager(this);
        if (ObservingService.getKey().equals("kNotificationUpdatePassword")) {
            responseChangePassword(arg);
        }
    }

    private void responseChangePassword(Object arg) {
        // Unregisters first, so each request yields one callback whatever the outcome.
        ObservingService.sharedManager(this).removeObserver("kNotificationUpdatePassword", _mObserver);
        if (arg != null) {
            try {
                JSONObject jsonObject = (JSONObject) arg;
                // responseCode arrives as a string and is parsed before it is compared with the
                // inherited kIntegerSuccessCode. A value that is not numeric throws and lands in
                // the catch, which only hides the overlay.
                if (Integer.parseInt(jsonObject.getString("responseCode")) == kIntegerSuccessCode) {
                    hideProgressBar();
                    Toast.makeText(this, jsonObject.getString("response"), Toast.LENGTH_SHORT).show();
                    // On success the server's message is shown and the screen closes; other codes
                    // show the message and leave the form open for another try.
                    finish();
                } else {
                    hideProgressBar();
                    Toast.makeText(this, jsonObject.getString("response"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                hideProgressBar();
                e.printStackTrace();
            }
        } else {
            hideProgressBar();
            Toast.makeText(this, "SignUp failed", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        // A reply that comes after the screen is gone must not reach it.
        ObservingService.sharedManager(this).removeObserver("kNotificationUpdatePassword", _mObserver);
        super.onDestroy();
    }
}
