/*
 * Shows one consultant's profile, keyed by the "consultant_id" intent extra, and lets the user
 * open a chat with them and rate them afterwards. Every server call first registers this activity
 * under a notification key with ObservingService, then hands the request to NetworkController; the
 * reply comes back through update(), which sends it to the matching response handler, and that
 * handler removes the registration. The flow runs from the detail fetch that fills the screen, to
 * the "message now" button, which may first ask for and save the user's name, to the chat screen,
 * and back to a rating dialog. The rating dialog loads the current rating and can send a new one.
 */
package com.torvovo.applica.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRatingBar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torvovo.applica.R;
import com.torvovo.applica.models.Consultant;
import com.torvovo.applica.models.User;
import com.torvovo.applica.network.NetworkController;
import com.torvovo.applica.utils.Constants;
import com.torvovo.applica.utils.ObservingService;
import com.torvovo.applica.utils.Utilities;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class ConsultantDetailActivity extends BaseActivity implements View.OnClickListener, Constants, Observer
{
    /**
     * The main overlay is found in initialize(); the dialog overlay is only used through the
     * null-checked show/hide helpers.
     */
    private RelativeLayout rlProgressBar, rlProgressBarDialog;
    private ImageView progressGif;
    private ImageView ivBack, ivConsultantBanner, ivConsultantLogo;
    private TextView tvName, tvWebsite, tvContact, tvDistance, tvWeekStart, tvWeekEnd, tvOpenTime, tvCloseTime, tvAbout, tvResponseTime;
    private AppCompatRatingBar ratingBar, ratingBarDialog;
    private Button btnMsgNow;
    private String mAccessToken, consultantId;
    private Context activityContext;
    /**
     * This activity as an Observer; the same reference is used for every add and remove, so each
     * removal matches its registration.
     */
    private Observer _mObserver = ConsultantDetailActivity.this;
    /**
     * Rating dialog built in showRatingDialog(); the update-rating handler dismisses it after a
     * successful save.
     */
    private Dialog dialog;
    /**
     * Signed-in user parsed from the stored profile JSON; it stays null when nothing is stored,
     * and the chat button then asks for a name.
     */
    private User user;
    /**
     * Stays null until the detail request succeeds, and the chat button does nothing until then.
     */
    private Consultant consultant;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_consultant_detail );
        // initialize() has to run first: it finds the views that clickListeners() wires up and
        // reads consultantId, which the detail request needs.
        initialize();
        clickListeners();
        getConsultantDetail( consultantId );
        activityContext = this;
    }

    private void initialize()
    {
        // The token read here is sent with every request this screen makes.
        mAccessToken = Utilities.getInstance( this ).getStringPreferences( "access_token" );
        String json = Utilities.getInstance( this ).getStringPreferences( "userProfileJson" );
        // An empty stored string means no profile has been saved, so user stays null.
        if ( !json.equals( "" ) )
        {
            Gson gson = new Gson();
            Type type_user = new TypeToken<User>(){}.getType();
            user = gson.fromJson( json, type_user );
        }
        rlProgressBar = (RelativeLayout) findViewById( R.id.rl_progressbar );
        progressGif = (ImageView) findViewById( R.id.progressimage );
        // Loading through a DrawableImageViewTarget lets Glide play the animated spinner instead
        // of a single frame.
        Glide.with( this ).load( R.drawable.ring_alt_red_2 ).into( new DrawableImageViewTarget( progressGif ) );
        // Read before onCreate calls getConsultantDetail; if the extra is absent the id is null
        // and goes into the request path as the text "null".
        consultantId = getIntent().getStringExtra( "consultant_id" );
        ivConsultantBanner = (ImageView) findViewById( R.id.iv_consultant_banner );
        ivConsultantLogo = (ImageView) findViewById( R.id.iv_consultant_logo );
        tvName = (TextView) findViewById( R.id.tv_consultant_name );
        tvWebsite = (TextView) findViewById( R.id.tv_consultant_website );
        tvContact = (TextView) findViewById( R.id.tv_phone );
        tvDistance = (TextView) findViewById( R.id.tv_distance );
        tvWeekStart = (TextView) findViewById( R.id.tv_week_start );
        tvWeekEnd = (TextView) findViewById( R.id.tv_weak_end );
        tvOpenTime = (TextView) findViewById( R.id.tv_open_time );
        tvCloseTime = (TextView) findViewById( R.id.tv_close_time );
        tvAbout = (TextView) findViewById( R.id.tv_about );
        ratingBar = (AppCompatRatingBar) findViewById( R.id.rating_bar );
        btnMsgNow = (Button) findViewById( R.id.btn_msg_now );
        ivBack = (ImageView) findViewById( R.id.iv_back );
        tvResponseTime = (TextView) findViewById( R.id.tv_responsetimelabel );
    }

    private void clickListeners()
    {
        btnMsgNow.setOnClickListener( this );
        ivBack.setOnClickListener( this );
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, @Nullable Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );
        // Request code 101 is the one startChatActivity() uses, so this reacts only to the chat
        // screen closing with RESULT_OK.
        if ( resultCode == RESULT_OK && requestCode == 101 )
        {
            // The chat screen sets this flag when the user wrote messages; only then is the rating
            // dialog shown.
            boolean show_rating_dialog = data.getBooleanExtra( "is_write_messages", false );
            if ( show_rating_dialog )
            {
                showRatingDialog();
            }
        }
    }

    /**
     * Sends a POST with the chosen location and the token; the server's answer comes back later
     * through update() under the key used here.
     */
    private void getConsultantDetail( String consultantId )
    {
        try
        {
            if ( Utilities.getInstance( this ).isNetworkConnectionAvailable() )
            {
                showProgressBar();
                JSONObject params = new JSONObject();
                // The coordinates are the stored selected location, passed as strings; the server
                // presumably uses them for the distance shown in setValues.
                params.put( "latitude", Utilities.getInstance( this ).getStringPreferences( "selected_latitude" ) );
                params.put( "longitude", Utilities.getInstance( this ).getStringPreferences( "selected_longitude" ) );
                params.put( "access_token", mAccessToken );
                // The observer is registered before the call is made so that a fast reply is not
                // delivered before anyone is listening.
                ObservingService.sharedManager( this ).addObserver( "kNotificationGetConsultantDetail", _mObserver );
                NetworkController.getInstance( this ).postCallToServer( "https://api.consult-service.example/api/" + String.format( "mobile/consultant/%1$s/detail", consultantId ), params, "kNotificationGetConsultantDetail" );
            }
            else
            {
                Toast.makeText( this, "Please make sure your device is connected with internet.", Toast.LENGTH_SHORT ).show();
            }
        }
        catch ( Exception e )
        {
            // JSONObject.put can throw JSONException; it is only logged, and the progress overlay
            // shown above then stays visible.
            e.printStackTrace();
        }
    }

    @Override
    public void onClick( View v )
    {
        if ( v == btnMsgNow )
        {
            // Taps are ignored until the detail response has filled consultant, because the chat
            // intent needs its name and logo.
            if ( consultant != null )
            {
                // A user counts as named once they have a non-empty first name; otherwise they are
                // prompted before any chat can start.
                if ( user != null && ! TextUtils.isEmpty( user.getFirstName() ) )
                {
                    startChatActivity();
                }
                else
                {
                    new MaterialDialog.Builder(this)
                            .title("Name is required.")
                            .content("Please enter your full name")
                            .inputType(InputType.TYPE_CLASS_TEXT)
                            .input("John Doe", "", new MaterialDialog.InputCallback() {
                                @Override
                                public void onInput(MaterialDialog dialog, CharSequence input) {
                                    // Input that is blank after trimming is rejected here, so
                                    // actionUpdateProfile only receives text that has some
                                    // content.
                                    if (input.toString().trim().isEmpty()) {
                                        Toast.makeText(ConsultantDetailActivity.this, "Name is required to start chat", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    // The profile is saved, but the chat does not open by itself;
                                    // once the reply has updated user, a second tap on the button
                                    // starts it.
                                    actionUpdateProfile(input.toString());
                                }
                            }).show();
                }
            }
        }
        else if ( v == ivBack )
        {
            finishActivityWithResultOK();
        }
    }

    /**
     * Splits a full name into first and last name and sends them with the token to the profile
     * update endpoint.
     */
    private void actionUpdateProfile(String name) {
        try {
            name = name.trim();
            if (TextUtils.isEmpty(name)) {
                Toast.makeText(this, "Please provide your name", Toast.LENGTH_SHORT).show();
                return;
            }

            HashMap<String, String> params = new HashMap<>();
            // First word is the first name, the rest is the last name
            String[] split = name.split(" ", 2);
            if (split.length > 1) {
                params.put("firstName", split[0]);
                params.put("lastName", split[1]);
            }else{
                params.put("firstName", split[0]);
                params.put("lastName", "");
            }

            params.put("access_token", mAccessToken);
            if (Utilities.getInstance(this).isNetworkConnectionAvailable()) {

                showProgressBar();
                ObservingService.sharedManager(ConsultantDetailActivity.this).addObserver("kNotificationUpdateUserProfile", _mObserver);
                NetworkController.getInstance(ConsultantDetailActivity.this).postCallToServer("https://api.consult-service.example/api/mobile/profile/update", new JSONObject(params), "kNotificationUpdateUserProfile");
            }
            else {

                Toast.makeText(this, "Please make sure your device is connected with internet.", Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ignored) {}
    }
    /**
     * Closes the screen with RESULT_OK and an empty intent; both the back icon and the system back
     * key end here, so the caller always sees OK.
     */
    public void finishActivityWithResultOK()
    {
        Intent intent = new Intent();
        setResult( RESULT_OK, intent );
        finish();
    }
    @Override
    public void onBackPressed()
    {
        finishActivityWithResultOK();
    }

    @Override
    protected void onDestroy()
    {
        // Removes all four registrations in case a reply is still pending when the screen goes
        // away; the response handlers also remove their own keys as they finish.
        ObservingService.sharedManager( this ).removeObserver( "kNotificationGetConsultantDetail", _mObserver );
        ObservingService.sharedManager( this ).removeObserver( "kNotificationUpdateUserProfile", _mObserver );
        ObservingService.sharedManager( this ).removeObserver( "kNotificationUpdateConsultantRating", _mObserver );
        ObservingService.sharedManager( this ).removeObserver( "kNotificationGetConsultantRating", _mObserver );
        super.onDestroy();
    }

    private void showRatingDialog()
    {
        // Each call makes a new dialog and replaces the stored one and its rating bar, which the
        // rating responses then update.
        dialog = new Dialog( this, R.style.AppTheme_MaterialDialogTheme );
        dialog.setContentView( R.layout.custom_rating_dialog );
        dialog.setTitle( "Rate consultant" );
        ratingBarDialog = (AppCompatRatingBar) dialog.findViewById( R.id.rating_bar );
        Button btnRate = (Button) dialog.findViewById( R.id.btn_rate );
        // A one-element array, because the anonymous listener can only capture an effectively
        // final variable; it holds 0 until the listener first runs.
        final float[] rating = { 0 };
        ratingBarDialog.setOnRatingBarChangeListener( new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged( RatingBar ratingBar, float newRating, boolean fromUser )
            {
                // Ratings below 3 are raised to 3, others rounded up to a whole star
                if ( newRating < 3.0f )
                {
                    ratingBar.setRating( 3.0f );
                    newRating = 3.0f;
                }
                else
                {
                    newRating = (float) Math.ceil( newRating );
                    ratingBar.setRating( newRating );
                }
                rating[ 0 ] = newRating;
            }
        } );
        btnRate.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v )
            {
                // Sends whatever rating[0] holds at the moment of the tap.
                updateConsultantRating( rating[ 0 ] );
            }
        } );
        dialog.show();
        // The current rating is fetched after the dialog is shown, so the reply can set
        // ratingBarDialog, which now exists.
        getConsultantRating();
    }

    /**
     * Sends a PATCH with the token, the business id (this screen's consultantId) and the rating as
     * query parameters; %s on a float writes 4 as "4.0".
     */
    private void updateConsultantRating( float rating )
    {
        try
        {
            if ( Utilities.getInstance( this ).isNetworkConnectionAvailable() )
            {
                showDialogProgressBar();
                ObservingService.sharedManager( this ).addObserver( "kNotificationUpdateConsultantRating", _mObserver );
                NetworkController.getInstance( this ).patchCallToServer( "https://api.consult-service.example/api/" + String.format( "mobile/business/rating/update?access_token=%1$s&business_id=%2$s&rating=%3$s", mAccessToken, consultantId, rating ), "kNotificationUpdateConsultantRating" );
            }
            else
            {
                Toast.makeText( this, "Please make sure your device is connected with internet.", Toast.LENGTH_SHORT ).show();
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the stored rating for this consultant so that the dialog can start from it; the
     * reply is handled by responseGetConsultantRating.
     */
    private void getConsultantRating()
    {
        try
        {
            if ( Utilities.getInstance( this ).isNetworkConnectionAvailable() )
            {
                showDialogProgressBar();
                ObservingService.sharedManager( this ).addObserver( "kNotificationGetConsultantRating", _mObserver );
                NetworkController.getInstance( this ).getCallToServer( "https://api.consult-service.example/api/" + String.format( "mobile/business/rating?access_token=%1$s&business_id=%2$s", mAccessToken, consultantId ), "kNotificationGetConsultantRating" );
            }
            else
            {
                Toast.makeText( this, "Please make sure your device is connected with internet.", Toast.LENGTH_SHORT ).show();
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    private void startChatActivity()
    {
        // Started for a result with code 101 so that onActivityResult can offer the rating dialog
        // when the chat closes.
        Intent chat_intent = new Intent( this, ChatActivity4.class );
        Bundle params = new Bundle();
        params.putString( "consultant_id", consultantId );
        // consultant is non-null here because onClick only calls this after checking it.
        params.putString( "consultant_name", consultant.getName() );
        params.putString( "consultant_avatar", consultant.getLogo() );
        chat_intent.putExtras( params );
        startActivityForResult( chat_intent, 101 );
    }

    @Override
    public void update( Observable observable, Object data )
    {
        ObservingService.sharedManager( this );
        // The shared service reports which notification is being delivered; the key picks the
        // handler, and an unknown key is ignored.
        String obserName = ObservingService.getKey();
        if ( obserName.equals( "kNotificationGetConsultantDetail" ) )
        {
            responseGetConsultantDetail( data );
        }
        else if ( obserName.equals( "kNotificationUpdateConsultantRating" ) )
        {
            responseUpdateConsultantRating( data );
        }
        else if ( obserName.equals( "kNotificationGetConsultantRating" ) )
        {
            responseGetConsultantRating(data);
        }
        else if ( obserName.equals( "kNotificationUpdateUserProfile" ) )
        {
            responseUpdateProfile( data );
        }
    }

    /**
     * On success, stores the returned profile as the new saved profile and refreshes user from it,
     * so a following tap on the chat button finds a first name.
     */
    private void responseUpdateProfile(Object data) {

        ObservingService.sharedManager(ConsultantDetailActivity.this).removeObserver("kNotificationUpdateUserProfile", _mObserver);

        if (data != null)
        {
            try {

                JSONObject dataServer = (JSONObject) data;
                // responseCode arrives as a string and is compared as an integer with
                // kIntegerSuccessCode; a value that is not numeric throws and is caught below,
                // which hides the overlay without a message.
                if (Integer.parseInt(dataServer.getString("responseCode")) == kIntegerSuccessCode)
                {
                    JSONObject responseJsonObject = dataServer.getJSONObject("response");

                    Gson gson = new Gson();
                    Type type_user = new TypeToken<User>() {
                    }.getType();
                    user = gson.fromJson(responseJsonObject.toString(), type_user);

                    Utilities.getInstance(this).saveStringPreferences("userProfileJson", responseJsonObject.toString());

                    // user is parsed again from the copy just saved, so it matches what later
                    // screens will read from the preferences.
                    String json = Utilities.getInstance(this).getStringPreferences("userProfileJson");
                    if (!json.equals(""))
                    {

                        user = new Gson().fromJson(json, new TypeToken<User>()
                        {
                        }.getType());
                    }

                    hideProgressBar();
                    Toast.makeText(this, "Profile has been updated", Toast.LENGTH_SHORT).show();
                    return;
                }
                hideProgressBar();
                // When the call is not a success, the "response" field is treated as a message for
                // the user.
                Toast.makeText(this, dataServer.getString("response"), Toast.LENGTH_SHORT).show();

            } catch (Exception e)
            {
                hideProgressBar();
            }
        } else
        {
            hideProgressBar();
            Toast.makeText(this, "Something went wrong, please try again later.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On success, shows the server's stored rating on the main rating bar, raised to at least 3,
     * and closes the dialog; on failure the dialog stays open.
     */
    private void responseUpdateConsultantRating(Object data) {
        ObservingService.sharedManager( this ).removeObserver( "kNotificationUpdateConsultantRating", _mObserver );
        if ( data != null )
        {
            try
            {
                JSONObject dataServer = (JSONObject) data;
                if ( Integer.parseInt( dataServer.getString( "responseCode" ) ) == kIntegerSuccessCode )
                {
                    JSONObject responseJsonObject = dataServer.getJSONObject( "response" );
                    String rating = responseJsonObject.getString( "rating" );
                    if ( !TextUtils.isEmpty( rating ) )
                    {
                        float f_rating = Float.parseFloat( rating );
                        // Example: "2.4" is shown as 3.0 and "4.5" stays 4.5; an empty string
                        // shows 3.0 as well.
                        if ( f_rating < 3.0f )
                        {
                            f_rating = 3.0f;
                        }
                        ratingBar.setRating( f_rating );
                    }
                    else
                    {
                        ratingBar.setRating( 3.0f );
                    }
                    hideDialogProgressBar();
                    dialog.dismiss();
                    return;
                }
                hideDialogProgressBar();
                Toast.makeText( this, dataServer.getString( "response" ), Toast.LENGTH_SHORT ).show();
            }
            catch ( Exception e )
            {
                hideDialogProgressBar();
                e.printStackTrace();
            }
        }
        else
        {
            hideDialogProgressBar();
            Toast.makeText( this, "Something went wrong, please try again later.", Toast.LENGTH_SHORT ).show();
        }
    }

    /**
     * Same parsing and floor of 3 as the update response, but the value goes into the dialog's
     * rating bar and the dialog stays open for the user to change.
     */
    private void responseGetConsultantRating(Object data) {
        ObservingService.sharedManager( this ).removeObserver( "kNotificationGetConsultantRating", _mObserver );
        if ( data != null )
        {
            try
            {
                JSONObject dataServer = (JSONObject) data;
                if ( Integer.parseInt( dataServer.getString( "responseCode" ) ) == kIntegerSuccessCode )
                {
                    JSONObject responseJsonObject = dataServer.getJSONObject( "response" );
                    String rating = responseJsonObject.getString( "rating" );
                    if ( !TextUtils.isEmpty( rating ) )
                    {
                        float f_rating = Float.parseFloat( rating );
                        if ( f_rating < 3.0f )
                        {
                            f_rating = 3.0f;
                        }
                        // Setting the bar from code also fires the dialog's change listener, which
                        // rounds the value up to a whole star and stores it as the rating to send.
                        ratingBarDialog.setRating( f_rating );
                    }
                    else
                    {
                        ratingBarDialog.setRating( 3.0f );
                    }
                    hideDialogProgressBar();
                    return;
                }
                hideDialogProgressBar();
                Toast.makeText( this, dataServer.getString( "response" ), Toast.LENGTH_SHORT ).show();
            }
            catch ( Exception e )
            {
                hideDialogProgressBar();
                e.printStackTrace();
            }
        }
        else
        {
            hideDialogProgressBar();
            Toast.makeText( this, "Something went wrong, please try again later.", Toast.LENGTH_SHORT ).show();
        }
    }

    /**
     * Does nothing when rlProgressBarDialog is null, so the rating calls still go ahead without an
     * overlay.
     */
    private void showDialogProgressBar()
    {
        if ( rlProgressBarDialog != null )
        {
            rlProgressBarDialog.setVisibility( View.VISIBLE );
        }
    }

    private void hideDialogProgressBar()
    {
        if ( rlProgressBarDialog != null )
        {
            rlProgressBarDialog.setVisibility( View.GONE );
        }
    }

    /**
     * On success, turns the "response" object into a Consultant with Gson, stores it for the chat
     * button and fills the screen; failures hide the overlay and show the server's message or a
     * generic one.
     */
    private void responseGetConsultantDetail( Object data )
    {
        ObservingService.sharedManager( this ).removeObserver( "kNotificationGetConsultantDetail", _mObserver );
        if ( data != null )
        {
            try
            {
                JSONObject dataServer = (JSONObject) data;
                if ( Integer.parseInt( dataServer.getString( "responseCode" ) ) == kIntegerSuccessCode )
                {
                    JSONObject responseJsonObject = dataServer.getJSONObject( "response" );
                    Gson gson = new Gson();
                    Type type_consultant = new TypeToken<Consultant>(){}.getType();
                    // The field is set before setValues, so the chat button works even if filling
                    // a view later throws.
                    consultant = gson.fromJson( responseJsonObject.toString(), type_consultant );
                    setValues( consultant );
                    hideProgressBar();
                    return;
                }
                hideProgressBar();
                Toast.makeText( this, dataServer.getString( "response" ), Toast.LENGTH_SHORT ).show();
            }
            catch ( Exception e )
            {
                hideProgressBar();
                e.printStackTrace();
            }
        }
        else
        {
            hideProgressBar();
            Toast.makeText( this, "Something went wrong, please try again later.", Toast.LENGTH_SHORT ).show();
        }
    }

    /**
     * Copies each non-empty field into its view; name, website, phone and response time show "N/A"
     * when empty, and the other views keep their layout text.
     */
    private void setValues( Consultant consultant )
    {
        if ( consultant != null )
        {
            if ( ! TextUtils.isEmpty( consultant.getBanner() ) )
            {
                // The default banner is shown while loading and on error.
                Glide.with( this ).asBitmap().load( consultant.getBanner() ).placeholder( R.drawable.default_consultant_banner )
                        .error( R.drawable.default_consultant_banner ).listener( new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed( @Nullable GlideException e, Object model, Target<Bitmap> target,
                                                 boolean isFirstResource )
                    {
                        // Returning false lets Glide go on and show the error drawable itself.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady( Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource,
                                                    boolean isFirstResource )
                    {
                        // Returning false lets Glide put the bitmap into the target as usual.
                        return false;
                    }
                } ).into( ivConsultantBanner );
            }
            if ( ! TextUtils.isEmpty( consultant.getLogo() ) )
            {
                Glide.with( this ).asBitmap().load( consultant.getLogo() ).placeholder( R.drawable.ic_default_consultant )
                        .error( R.drawable.ic_default_consultant ).listener( new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed( @Nullable GlideException e, Object model, Target<Bitmap> target,
                                                 boolean isFirstResource )
                    {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady( Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource,
                                                    boolean isFirstResource )
                    {
                        return false;
                    }
                } ).into( ivConsultantLogo );
            }
            if ( ! TextUtils.isEmpty( consultant.getName() ) )
            {
                tvName.setText( consultant.getName() );
            }
            else
            {
                tvName.setText( "N/A" );
            }
            if ( ! TextUtils.isEmpty( consultant.getWebUrl() ) )
            {
                tvWebsite.setText( consultant.getWebUrl() );
                tvWebsite.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View v )
                    {
                        if (!consultant.getWebUrl().startsWith("http"))
                        {
                            viewWebsite( "http://" + consultant.getWebUrl() );
                        }
                        else
                            {
                            viewWebsite( consultant.getWebUrl() );
                        }
                    }
                } );
            }
            else
            {
                tvWebsite.setText( "N/A" );
            }
            if ( ! TextUtils.isEmpty( consultant.getPhone() ) )
            {
                tvContact.setText( consultant.getPhone() );
            }
            else
            {
                tvContact.setText( "N/A" );
            }
            if ( ! TextUtils.isEmpty( consultant.getDistance() ) )
            {
                // Example: "3.14159" becomes "3.14 KM"; Locale.US keeps a dot as the decimal
                // separator. Text that is not a number throws, and the catch in
                // responseGetConsultantDetail hides the overlay.
                float f_distance = Float.parseFloat( consultant.getDistance() );
                tvDistance.setText( String.format( Locale.US, "%.2f", f_distance ) + " KM" );
            }
            if ( ! TextUtils.isEmpty( consultant.getRating() ) )
            {
                // Unlike the rating replies, this value is shown without the floor of 3.
                ratingBar.setRating( Float.parseFloat( consultant.getRating() ) );
            }
            if ( ! TextUtils.isEmpty( consultant.getAbout() ) )
            {
                tvAbout.setText( consultant.getAbout() );
            }
            if ( ! TextUtils.isEmpty( consultant.getWeekStart() ) )
            {
                tvWeekStart.setText( consultant.getWeekStart() );
            }
            if ( ! TextUtils.isEmpty( consultant.getWeekEnd() ) )
            {
                tvWeekEnd.setText( consultant.getWeekEnd() );
            }
            if ( ! TextUtils.isEmpty( consultant.getOpenTime() ) )
            {
                tvOpenTime.setText( consultant.getOpenTime() );
            }
            if ( ! TextUtils.isEmpty( consultant.getCloseTime() ) )
            {
                tvCloseTime.setText( consultant.getCloseTime() );
            }
            if ( ! TextUtils.isEmpty( consultant.getResponse_time() ) )
            {
                tvResponseTime.setText( consultant.getResponse_time() );
            }
            else
            {
                tvResponseTime.setText( "N/A" );
            }
        }
    }

    private void viewWebsite( String websiteUrl )
    {
        // Opens the URL in whatever app handles ACTION_VIEW for it; the result of that activity is
        // not awaited.
        startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( websiteUrl ) ) );
    }
}
