/*
 * Runs the sign-in screen. It checks the typed email and password and posts them to the login
 * endpoint. It also starts Facebook login and handles the Google sign-in result. On success it
 * saves the token and the response JSON to preferences, then opens the main screen. Network
 * replies return through ObservingService: each request registers this activity under a key just
 * before posting, update() dispatches on ObservingService.getKey(), and each handler removes its
 * own key first. Activity results are routed by request code: SIGN_UP prefills the credentials,
 * RC_SIGN_IN goes to handleSignInResult, and any other code goes to the Facebook callbackManager.
 */
package com.torvovo.applica.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torvovo.applica.R;
import com.torvovo.applica.models.User;
import com.torvovo.applica.network.NetworkController;
import com.torvovo.applica.utils.Constants;
import com.torvovo.applica.utils.ObservingService;
import com.torvovo.applica.utils.Utilities;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing Observer lets ObservingService call update() with network replies, and onClick
 * serves as the single click handler for every view registered in clickListeners.
 */
public class SignInActivity extends BaseActivity implements View.OnClickListener, Constants, Observer {

    private Button btnFBLogin, btnSignIn, btnGoggleLogin;
    private TextView tvSignUp, tvForgotPassword;
    private CallbackManager callbackManager;
    private EditText etEmail, etPassword;
    /**
     * mEmail and mPassword hold the last submitted credentials that signIn reads. mAccessToken is
     * set by the reply handlers and read by startMainDrawerActivity and getProfile. fbEmail starts
     * as "" so a Facebook profile without an email still sends an "email" key, because
     * JSONObject.put with a null value drops the key instead.
     */
    private String mAccessToken, mEmail, mPassword, fbEmail = "", fbFirstName, fbLastName, fbUserId, fbAccessToken, googleEmail = "", googleFirstName, googleLastName, googleUserId, googleAccessToken;
    /**
     * Set from the reply's "response" object by the success branches, and saved whole as
     * userProfileJson in startMainDrawerActivity, so it must be assigned before that call.
     */
    private JSONObject signInResponse;
    /**
     * Created only in initGoogle; loginWithGoogle dereferences it, so initGoogle must have run
     * before the Google branch can work.
     */
    GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code that marks Google results in onActivityResult; it must differ from SIGN_UP and
     * from Facebook's codes, since any unmatched code is handed to callbackManager.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Passing the same reference to addObserver and removeObserver lets each removal match the
     * registration it undoes.
     */
    private Observer _mObserver = this;
    private RelativeLayout layoutGoogleLogin;
    private ImageView progressGif;

    //setting object for user data
    private User user;
    /**
     * Request code for the sign-up screen; on RESULT_OK its result intent is expected to carry
     * "email" and "password" extras.
     */
    public static final int SIGN_UP = 123;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before initialize, because findViewById looks up views in this layout.
        setContentView(R.layout.activity_signin);

        initialize();
        clickListeners();

    }

    private void initialize() {
        progressGif = (ImageView)findViewById(R.id.progressimage);
        // DrawableImageViewTarget lets Glide set the drawable directly on the ImageView, so an
        // animated resource plays as a spinner.
        Glide.with(SignInActivity.this).load(R.drawable.ring_alt_red_2).into(new DrawableImageViewTarget(progressGif));
        // The Facebook login flow registers its callback on this manager, and onActivityResult
        // forwards unmatched results to it, so the same instance must serve both.
        callbackManager = CallbackManager.Factory.create();
        layoutGoogleLogin = (RelativeLayout) findViewById(R.id.layoutGoogleLogin);
        btnFBLogin = (Button) findViewById(R.id.fb_login_button);
        btnGoggleLogin = (Button) findViewById(R.id.google_login_button);
        tvSignUp = (TextView) findViewById(R.id.tv_sign_up);
        btnSignIn = (Button) findViewById(R.id.btn_sign_in);
        tvForgotPassword = (TextView) findViewById(R.id.tv_forgot_password);
        etEmail = (EditText) findViewById(R.id.et_email);
        etPassword = (EditText) findViewById(R.id.et_password);
    }

    /**
     * Each view registered here reaches onClick, which tells the views apart by reference.
     */
    private void clickListeners() {
        btnFBLogin.setOnClickListener(this);
        btnSignIn.setOnClickListener(this);
        tvSignUp.setOnClickListener(this);
        tvForgotPassword.setOnClickListener(this);
    }

    /**
     * DEFAULT_SIGN_IN plus requestEmail asks for the account's basic profile and email address,
     * which updateUI later reads.
     */
    private void initGoogle() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    /**
     * Result of startActivityForResult
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // go to sign up activity
        if (requestCode == SIGN_UP) {
            if (resultCode == Activity.RESULT_OK) {

                // With RESULT_OK the sign-up screen must return an intent with extras; a null
                // intent or bundle would throw here.
                Bundle bundle = data.getExtras();

                etEmail.setText(bundle.getString("email"));
                etPassword.setText(bundle.getString("password"));
            }
        }
        // result from google sign in
        else if (requestCode == RC_SIGN_IN) {
            // Called for every result code. A cancelled or failed sign-in shows up as an
            // ApiException in handleSignInResult rather than being filtered here.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
        // result from facebook sign in
        else {
            // Any request code other than SIGN_UP and RC_SIGN_IN is passed to the Facebook SDK,
            // which invokes the callback registered in loginWithFacebook.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onClick(View v) {

        // Compares by identity, so each field must hold the exact view instance found in
        // initialize.
        if (v == btnFBLogin) {
            loginWithFacebook();
        } else if (v == btnGoggleLogin) {
            loginWithGoogle();
        } else if (v == btnSignIn) {
            actionSignIn();
        } else if (v == tvSignUp) {
            startSignUpActivity();
        } else if (v == tvForgotPassword) {
            startForgotPasswordActivity();
        }

    }

    // actions on sign in button
    private void actionSignIn() {

        // Stored in fields because signIn builds its request body from mEmail and mPassword rather
        // than taking parameters.
        mEmail = etEmail.getText().toString();
        mPassword = etPassword.getText().toString();

        // The email is checked first and the password only after it passes. An empty or rejected
        // email shows the email error alone. With an accepted email, "12345" gets the
        // six-character error (5 < 6) and "123456" proceeds to signIn.
        if (!TextUtils.isEmpty(mEmail) && Utilities.getInstance(SignInActivity.this).isValidEmail(mEmail)) {
            if (TextUtils.isEmpty(mPassword)) {
                etPassword.setError("Please enter a valid password");
            } else if (mPassword.length() < 6) {
                etPassword.setError("Password must be at least 6 characters");
            } else {
                signIn();
            }
        } else {
            etEmail.setError("Please enter a valid email");
        }

    }

    // sign in via server
    private void signIn() {
        try {
            Utilities.getInstance(SignInActivity.this).getSelectedInterest();
            // When offline only a toast is shown; no progress indicator is started and no observer
            // is registered.
            if (Utilities.getInstance(SignInActivity.this).isNetworkConnectionAvailable()) {
                showProgressBar();

                JSONObject mJsonObject = new JSONObject();

                mJsonObject.put("email", mEmail);
                mJsonObject.put("password", mPassword);
                mJsonObject.put("deviceId", Utilities.getInstance(getApplicationContext()).getStringPreferences("fcm_token"));
                mJsonObject.put("os", "android");
                mJsonObject.put("interest", Utilities.getInstance(SignInActivity.this).getSelectedInterest());

                // The observer is registered before posting, so the reply cannot arrive unheard.
                // The key passed as the third argument of postCallToServer must match both this
                // registration and the update() branch for responseUserLogin.
                ObservingService.sharedManager(SignInActivity.this).addObserver("kNotificationUserLogin", _mObserver);
                NetworkController.getInstance(SignInActivity.this).postCallToServer("https://api.backend.example/api/mobile/login", mJsonObject, "kNotificationUserLogin");

            } else {
                Toast.makeText(SignInActivity.this, "Please make sure your device is connected with internet.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    // goto forgot password activity
    private void startForgotPasswordActivity() {
        startActivity(new Intent(SignInActivity.this, ForgotPasswordActivity.class));
    }

    // save sign in data locally and goto main drawer activity
    private void startMainDrawerActivity() {
        // Requires mAccessToken and signInResponse to be set; the three saved values are strings,
        // with the flag stored as "true".
        Utilities.getInstance(SignInActivity.this).saveStringPreferences("access_token", mAccessToken);
        Utilities.getInstance(SignInActivity.this).saveStringPreferences("userProfileJson", signInResponse.toString());
        Utilities.getInstance(SignInActivity.this).saveStringPreferences("isSignIn", "true");
        startActivity(new Intent(SignInActivity.this, ResideMenuActivity.class));
        // finishAffinity closes this activity and those beneath it in the task, so Back from the
        // main screen does not return to sign-in.
        finishAffinity();
    }

    /* activity for result to sign up screen */
    private void startSignUpActivity() {
        Intent intent = new Intent(SignInActivity.this, SignUpActivity.class);
        // The result comes back in onActivityResult under SIGN_UP, with credentials that are then
        // prefilled.
        startActivityForResult(intent, SIGN_UP);
    }

    /** Google login */
    private void loginWithGoogle() {
        startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult(ApiException.class) returns the account or throws ApiException for a
            // failed or cancelled sign-in; that exception is swallowed, so the screen stays
            // unchanged.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            // Signed in successfully, show authenticated UI.
            updateUI(account);
        } catch (ApiException e) {
            // sign in failed, nothing to show
        }
    }

    /**
     * A null account does nothing. Otherwise it copies the account details into fields and a JSON
     * body whose keys match the Facebook flow's, including fb_id and fb_access_token.
     */
    private void updateUI(GoogleSignInAccount account) {
        if (account != null) {
            try {
                Utilities.getInstance(SignInActivity.this).getSelectedInterest();
                if (Utilities.getInstance(SignInActivity.this).isNetworkConnectionAvailable()) {
                    try {
                        showProgressBar();

                        googleEmail = account.getEmail();
                        googleFirstName = account.getGivenName();
                        googleLastName = account.getFamilyName();
                        googleUserId = account.getId();
                        // Given and family names, the ID token and the other values can be null;
                        // JSONObject.put then leaves those keys out of the body.
                        googleAccessToken = account.getIdToken();

                        JSONObject mJsonObject = new JSONObject();
                        mJsonObject.put("email", googleEmail);
                        mJsonObject.put("firstName", googleFirstName);
                        mJsonObject.put("lastName", googleLastName);
                        mJsonObject.put("fb_id", googleUserId);
                        mJsonObject.put("fb_access_token", googleAccessToken);
                        mJsonObject.put("deviceId", Utilities.getInstance(getApplicationContext()).getStringPreferences("fcm_token"));
                        mJsonObject.put("os", "android");
                        mJsonObject.put("interest", Utilities.getInstance(SignInActivity.this).getSelectedInterest());
                        // An account without a profile photo has no photo URL.
                        if (account.getPhotoUrl() != null) {
                            mJsonObject.put("profileImage", account.getPhotoUrl().getPath());
                        }

                           } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(SignInActivity.this, "Please make sure your device is connected with internet.", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();

            }


        }
    }


    /**
     * Facebook Login
     */
    private void loginWithFacebook() {

        try {
            // Starts the Facebook login UI. The outcome comes back through onActivityResult and
            // callbackManager to the callback registered next, so registering it right after the
            // launch still catches the result.
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

                @Override
                public void onSuccess(final LoginResult loginResult) {
                    // The login result carries only a token, so a Graph "me" request fetches the
                    // profile fields; the server call happens in its completion callback.
                    GraphRequest request = GraphRequest.newMeRequest(
                            loginResult.getAccessToken(),
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(
                                        JSONObject object,
                                        GraphResponse response) {
                                    try {

                                        // Email is optional because the user may not grant it;
                                        // when it is absent, fbEmail keeps its earlier value,
                                        // which starts as "".
                                        if (object.has("email")) {
                                            fbEmail = object.getString("email");

                                        }

                                        // getString throws JSONException when a name is missing,
                                        // which skips the server request and leaves no progress
                                        // indicator shown.
                                        fbFirstName = object.getString("first_name");
                                        fbLastName = object.getString("last_name");
                                        fbUserId = loginResult.getAccessToken().getUserId();
                                        fbAccessToken = loginResult.getAccessToken().getToken();

                                        showProgressBar();

                                        Log.d("fbloginobj", object.toString());

                                        JSONObject mJsonObject = new JSONObject();
                                        mJsonObject.put("email", fbEmail);
                                        mJsonObject.put("firstName", fbFirstName);
                                        mJsonObject.put("lastName", fbLastName);

                                        // Gender and birthday are added only when the Graph reply
                                        // contains them.
                                        if (object.has("gender")) {
                                            mJsonObject.put("gender", object.getString("gender"));
                                        }

                                        mJsonObject.put("fb_id", loginResult.getAccessToken().getUserId());
                                        mJsonObject.put("fb_access_token", loginResult.getAccessToken().getToken());
                                        if (object.has("birthday")) {
                                            mJsonObject.put("dob", object.get("birthday"));
                                        }
                                        mJsonObject.put("deviceId", Utilities.getInstance(getApplicationContext()).getStringPreferences("fcm_token"));
                                        mJsonObject.put("os", "android");
                                        mJsonObject.put("interest", Utilities.getInstance(SignInActivity.this).getSelectedInterest());
                                        // The profile image URL is built from the Facebook user id
                                        // rather than taken from the reply's picture field.
                                        mJsonObject.put("profileImage", "https://graph.facebook.com/" + fbUserId + "/picture?type=large");


                                        // Registered under kNotificationUserFbLogin just before
                                        // posting; responseUserFbLogin removes it when the reply
                                        // arrives.
                                        ObservingService.sharedManager(SignInActivity.this).addObserver("kNotificationUserFbLogin", _mObserver);
                                        NetworkController.getInstance(SignInActivity.this).postCallToServer("https://api.backend.example/api/mobile/social/authenticate", mJsonObject, "kNotificationUserFbLogin");

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                            });
                    Bundle parameters = new Bundle();
                    // Chooses which fields the Graph reply carries; first_name and last_name must
                    // stay in the list, because onCompleted reads them with getString.
                    parameters.putString("fields", "id,first_name, last_name ,email,gender,picture.type(large),cover,age_range"); // Parameters that you want to get
                    request.setParameters(parameters);
                    // Runs the request in the background; onCompleted is invoked later, when the
                    // reply arrives.
                    request.executeAsync();


                }

                @Override
                public void onCancel() {
                    Log.e("Cancel", "Cancel");
                    // Logging out on cancel clears any partial Facebook session, so the next
                    // attempt starts fresh.
                    LoginManager.getInstance().logOut();
                }

                @Override
                public void onError(FacebookException e) {
                    Log.e("Error", e.toString());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //this func is responsible for observer implementation calls all the network api responses and exceptions
    @Override
    public void update(Observable o, Object arg) {
        ObservingService.sharedManager(SignInActivity.this);
        // The key returned by getKey identifies which request this notification answers, since arg
        // alone does not; it must be non-null for the equals checks.
        String key = ObservingService.getKey();


        if (key.equals("kNotificationUserLogin")) {
            responseUserLogin(arg);
        } else if (key.equals("kNotificationUserFbLogin")) {
            responseUserFbLogin(arg);
        } else if (key.equals("kNotificationUserFbSignUp")) {
            responseUserFbSignUp(arg);
        } else if (key.equals("kNotificationGetUserProfile")) {
            responseGetProfile(arg);
        }
    }

    //getting user profile from server
    private void responseGetProfile(Object arg) {
        // Removing first means this handler runs once per profile request.
        ObservingService.sharedManager(SignInActivity.this).removeObserver("kNotificationGetUserProfile", _mObserver);
        if (arg != null) {
            try {
                JSONObject jsonObject = (JSONObject) arg;
                // responseCode comes as a string and is parsed; a missing or non-numeric value
                // throws and is caught below.
                int responseCode = Integer.parseInt(jsonObject.getString("responseCode"));

                Log.d("studyleveltest", arg.toString());

                if (responseCode == kIntegerSuccessCode) {
                    // Only a success code fills the user model; other codes are ignored without a
                    // message.
                    setValues(jsonObject.getJSONObject("response"));
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //setting values in user profile model
    private void setValues(JSONObject jsonObject) {
        try {
            Gson gson = new Gson();
            // For a non-generic class this Type is simply User; Gson maps JSON field names onto
            // User's fields.
            Type type = new TypeToken<User>() {
            }.getType();
            user = gson.fromJson(jsonObject.toString(), type);
            Log.d("userprofile", user.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //response of user sign in with email and password and calls getProfile api on success and save data locally
    private void responseUserLogin(Object arg) {
        // Unregistered before any work, so a failure below cannot leave the observer attached.
        ObservingService.sharedManager(SignInActivity.this).removeObserver("kNotificationUserLogin", _mObserver);
        if (arg != null) {
            try {
                JSONObject jsonObject = (JSONObject) arg;
                int responseCode = Integer.parseInt(jsonObject.getString("responseCode"));
                if (responseCode == kIntegerSuccessCode) {
                    // On success, "response" is an object holding access_token; on failure the
                    // same key holds a message string, shown in the else branch.
                    signInResponse = jsonObject.getJSONObject("response");
                    mAccessToken = signInResponse.getString("access_token");

                    hideProgressBar();
                    // mAccessToken is assigned above before both calls, and getProfile relies on
                    // it for its query.
                    startMainDrawerActivity();
                    getProfile();
                } else {
                    hideProgressBar();
                    Toast.makeText(SignInActivity.this, jsonObject.getString("response"), Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                hideProgressBar();
                e.printStackTrace();
            }
        } else {
            // A null reply is treated as a failed request; the spinner is hidden and a generic
            // toast is shown.
            hideProgressBar();
            Toast.makeText(SignInActivity.this, "Login failed", Toast.LENGTH_SHORT).show();
        }
    }

    //response of user sign up with facebook account
    private void responseUserFbSignUp(Object arg) {
        // Same flow as responseUserLogin for the kNotificationUserFbSignUp key, without the
        // profile fetch.
        ObservingService.sharedManager(SignInActivity.this).removeObserver("kNotificationUserFbSignUp", _mObserver);
        if (arg != null) {
            try {
                JSONObject jsonObject = (JSONObject) arg;
                int responseCode = Integer.parseInt(jsonObject.getString("responseCode"));
                if (responseCode == kIntegerSuccessCode) {
                    signInResponse = jsonObject.getJSONObject("response");
                    mAccessToken = signInResponse.getString("access_token");
                    hideProgressBar();
                    startMainDrawerActivity();
                } else {
                    hideProgressBar();
                    // Logging out of Facebook after a rejected sign-up makes the next attempt ask
                    // for login again.
                    LoginManager.getInstance().logOut();
                    Toast.makeText(SignInActivity.this, jsonObject.getString("response"), Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                hideProgressBar();
                e.printStackTrace();
            }
        } else {
            hideProgressBar();
            Toast.makeText(SignInActivity.this, "Login failed", Toast.LENGTH_SHORT).show();
        }
    }

    //response of user login with facebook account
    private void responseUserFbLogin(Object arg) {
        ObservingService.sharedManager(SignInActivity.this).removeObserver("kNotificationUserFbLogin", _mObserver);
        if (arg != null) {
            try {
                JSONObject jsonObject = (JSONObject) arg;
                int responseCode = Integer.parseInt(jsonObject.getString("responseCode"));
                if (responseCode == kIntegerSuccessCode) {
                    signInResponse = jsonObject.getJSONObject("response");
                    mAccessToken = signInResponse.getString("access_token");
                    // Marks the session as a social login before the main screen starts.
                    Utilities.getInstance(SignInActivity.this).saveStringPreferences("social_login", "true");
                    hideProgressBar();
                    startMainDrawerActivity();
                } else if (responseCode == kIntegerAccountNotRegisteredCode) {
                    hideProgressBar();
                    Toast.makeText(SignInActivity.this, "Email shared through facebook already exists in our system. Try resetting your password to login", Toast.LENGTH_SHORT).show();
                } else {
                    hideProgressBar();
                    Toast.makeText(SignInActivity.this, jsonObject.getString("response"), Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                hideProgressBar();
                e.printStackTrace();
            }
        } else {
            hideProgressBar();
            Toast.makeText(SignInActivity.this, "Login failed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends a GET with the token as the access_token query parameter; the reply goes under
     * kNotificationGetUserProfile to responseGetProfile and then setValues.
     */
    private void getProfile() {
        try {
            if (Utilities.getInstance(SignInActivity.this).isNetworkConnectionAvailable()) {
                ObservingService.sharedManager(SignInActivity.this).addObserver("kNotificationGetUserProfile", _mObserver);
                NetworkController.getInstance(SignInActivity.this).getCallToServer("https://api.backend.example/api/mobile/profile?access_token=" + mAccessToken, "kNotificationGetUserProfile");
            } else {
                Toast.makeText(SignInActivity.this, "Please make sure your device is connected with internet.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setPreferencesOnSignIn() {
    }

    @Override
    protected void onDestroy() {
        // A reply that comes after the screen is gone must not reach it.
        ObservingService.sharedManager(SignInActivity.this).removeObserver("kNotificationUserLogin", _mObserver);
        ObservingService.sharedManager(SignInActivity.this).removeObserver("kNotificationUserFbLogin", _mObserver);
        ObservingService.sharedManager(SignInActivity.this).removeObserver("kNotificationGetUserProfile", _mObserver);
        super.onDestroy();
    }
}
