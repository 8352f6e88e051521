/*
 * Handles a two-step password reset: the first press checks the email and posts it, and a success
 * reply switches the layout to the code and new password fields; the second press checks those
 * fields and posts them. Each request goes out through NetworkController under a notification key
 * with this activity registered as the observer for that key. Replies arrive in update, which
 * sends them on using the key reported by ObservingService; each response handler removes its own
 * observer and hides the progress overlay, and onDestroy removes both observers in case a reply is
 * still pending.
 */
package com.torvovo.applica.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.torvovo.applica.R;
import com.torvovo.applica.network.NetworkController;
import com.torvovo.applica.utils.Constants;
import com.torvovo.applica.utils.ObservingService;
import com.torvovo.applica.utils.Utilities;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class ForgotPasswordActivity extends BaseActivity implements
        View.OnClickListener, Constants, Observer {
    private EditText etEmail;
    private EditText etPassword;
    private EditText etConfirmPassword;
    private EditText etCode;
    private Button btnResetPassword;
    private String mEmail;
    private String mPassword;
    private String mConfirmPass;
    private String mCode;
    /**
     * Chooses the branch in actionResetPassword; it only becomes true after a successful
     * forgot-password reply and is never set back, so this screen cannot go back to the email
     * step.
     */
    private boolean isCodeSend = false;
    /**
     * Holds the same object as this, so addObserver and removeObserver always receive the same
     * reference.
     */
    private Observer _mObserver = ForgotPasswordActivity.this;
    private TextView tvSignIn;
    private LinearLayout linearLayoutResetView;
    private LinearLayout linearLayoutEmailView;
    private TextView tvForgotPasswordHeading;
    RelativeLayout rlProgressBar;
    private ImageView progressGif;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        initialize();
        clickListeners();
    }

    private void initialize() {
        tvSignIn = (TextView) findViewById(R.id.tv_sign_in);
        linearLayoutResetView = (LinearLayout) findViewById(R.id.reset_view);
        linearLayoutEmailView = (LinearLayout) findViewById(R.id.email_view);
        etEmail = (EditText) findViewById(R.id.et_email);

        tvForgotPasswordHeading=(TextView) findViewById(R.id.tv_forgotPasswordHeading);
        etPassword = (EditText) findViewById(R.id.et_password);
        etConfirmPassword = (EditText) findViewById(R.id.et_confirm_pass);
        etCode = (EditText) findViewById(R.id.et_code);
        btnResetPassword = (Button) findViewById(R.id.btn_reset_pass);

        rlProgressBar = (RelativeLayout) findViewById(R.id.rl_progressbar);
        progressGif = (ImageView) findViewById(R.id.progressimage);
        Glide.with(this)
                .load(R.drawable.ring_alt_red_2)
                .into(new DrawableImageViewTarget(progressGif));
    }

    private void clickListeners() {
        btnResetPassword.setOnClickListener(this);
        tvSignIn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == btnResetPassword) {
            actionResetPassword();
        } else if (v == tvSignIn) {
            finish();
        }
    }

    /**
     * Each check stops at the first failure and sets an error on that one field. For example, with
     * a code entered and password "abc12", the length check fails at 5 characters before the
     * confirmation is compared.
     */
    private void actionResetPassword() {
        Utilities.getInstance(this).hideKeyboard();
        if (!isCodeSend) {
            mEmail = etEmail.getText().toString();
            if (TextUtils.isEmpty(mEmail) || !Utilities.getInstance(this).isValidEmail(mEmail)) {
                etEmail.setError("Please enter a valid email");
                return;
            }
            sendResetPasswordEmail();
        } else {
            mPassword = etPassword.getText().toString();
            mConfirmPass = etConfirmPassword.getText().toString();
            mCode = etCode.getText().toString();
            if (TextUtils.isEmpty(mCode)) {
                etCode.setError("Please enter a valid code");
                return;
            }
            if (TextUtils.isEmpty(mPassword)) {
                etPassword.setError("Please enter new password.");
                return;
            }
            // Six characters is the smallest length that passes.
            if (mPassword.length() < 6) {
                etPassword.setError("New password must be at least 6 characters");
                return;
            }
            if (TextUtils.isEmpty(mConfirmPass) || !mPassword.equals(mConfirmPass)) {
                etConfirmPassword.setError("Confirm password does not match.");
                return;
            }
            changePassword();
        }
    }

    private void sendResetPasswordEmail() {
        try {
            // Without a connection only a toast is shown and no observer is registered. Otherwise
            // the observer is added before the post, so the reply has a listener when it arrives.
            // Exceptions such as a JSONException from put are caught and printed.
            if (Utilities.getInstance(this).isNetworkConnectionAvailable()) {
                showProgressBar();
                JSONObject obj = new JSONObject();
                obj.put("email", mEmail);
                obj.put("password", "123456");
                obj.put("confirm_password", "123456");
                ObservingService.sharedManager(this).addObserver("kNotificationForgotPassword",
                        _mObserver);
                NetworkController.getInstance(this).postCallToServer(
                        "https://api.portal.example/api/mobile/password/forgot", obj, "kNotificationForgotPassword");
            } else {
                Toast.makeText(this, "Please make sure your device is connected with internet.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the code and both passwords under the key "kNotificationResetPassword", using the same
     * connectivity check and observer order as the email step.
     */
    private void changePassword() {
        try {
            if (Utilities.getInstance(this).isNetworkConnectionAvailable()) {
                showProgressBar();
                JSONObject jsonobj = new JSONObject();
                jsonobj.put("code", mCode);
                jsonobj.put("password", mPassword);
                jsonobj.put("confirm_password", mConfirmPass);
                ObservingService.sharedManager(this).addObserver("kNotificationResetPassword",
                        _mObserver);
                NetworkController.getInstance(this).postCallToServer("https://api.portal.example/api/mobile/password/reset", jsonobj,
                        "kNotificationResetPassword");
            } else {
                Toast.makeText(this, "Please make sure your device is connected with internet.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Relies on getKey returning the key of the notification being delivered; any key other
        // than the two used here is ignored.
        String event = ObservingService.sharedManager(this).getKey();
        if (event.equals("kNotificationForgotPassword")) {
            responseForgotPassword(arg);
        } else if (event.equals("kNotificationResetPassword")) {
            responseResetPassword(arg);
        }
    }

    /**
     * The observer is removed first so that this request's observer receives no further calls.
     * "responseCode" arrives as a string and is parsed before it is compared with
     * kIntegerSuccessCode. On success the screen closes, otherwise the server's "response" text is
     * shown. A missing field or a number that cannot be parsed is caught and printed with no
     * message shown, and a null response gives a generic long toast.
     */
    private void responseResetPassword(Object response) {
        ObservingService.sharedManager(this).removeObserver("kNotificationResetPassword", _mObserver);
        hideProgressBar();
        if (response != null) {
            try {
                JSONObject jsonobj = (JSONObject) response;
                String responseCode = jsonobj.getString("responseCode");
                if (Integer.parseInt(responseCode) == kIntegerSuccessCode) {
                    Toast.makeText(this, "Password has been changed.", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(this, jsonobj.getString("response"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, "Something went wrong, please try again later.",
                    Toast.LENGTH_LONG).show();
        }
    }

    private void responseForgotPassword(Object response) {
        ObservingService.sharedManager(this).removeObserver("kNotificationForgotPassword",
                _mObserver);
        hideProgressBar();
        if (response != null) {
            try {
                JSONObject jsonobj = (JSONObject) response;
                String responseCode = jsonobj.getString("responseCode");
                if (Integer.parseInt(responseCode) == kIntegerSuccessCode) {
                    // A success reply moves the screen to step two: the button and heading are
                    // relabelled, the reset fields are shown and the email field is hidden.
                    isCodeSend = true;
                    btnResetPassword.setText("Reset Password");
                    linearLayoutResetView.setVisibility(View.VISIBLE);
                    tvForgotPasswordHeading.setText("Reset Password");
                    linearLayoutEmailView.setVisibility(View.GONE);
                    Toast.makeText(this, "A code has been sent to your email address.",
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, jsonobj.getString("response"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, "Something went wrong, please try again later.",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        // A reply that comes after the screen is gone must not reach it.
        ObservingService.sharedManager(this).removeObserver("kNotificationForgotPassword", _mObserver);
        ObservingService.sharedManager(this).removeObserver("kNotificationResetPassword", _mObserver);
        super.onDestroy();
    }
}
