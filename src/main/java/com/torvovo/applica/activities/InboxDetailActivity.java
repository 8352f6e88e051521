/*
 * Shows one inbox message passed in the launching Intent: the consultant's name and logo in a
 * header, and the message page in a WebView. initialize reads the extras, binds the views and
 * configures the WebView, then setValues fills them, so the Inbox extra must be present before
 * setValues runs. The inner WebViewClient keeps every navigation inside the WebView and drives the
 * progress overlay. It shows the overlay when a page starts and hides it when the page finishes or
 * a certificate error cancels the load.
 */
package com.torvovo.applica.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.torvovo.applica.R;
import com.torvovo.applica.models.Inbox;
import com.torvovo.applica.utils.Utilities;

public class InboxDetailActivity extends BaseActivity implements View.OnClickListener {

    //Widgets
    private WebView webView;
    private ImageView ivLogo, progressGif;
    private TextView tvTitle;
    private RelativeLayout rlProgressBar;

    //Variables
    private Inbox inbox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox_detail);
        setDefaultToolbar();
        setToolbarTitle(getResources().getString(R.string.nav_item_inbox));
        showBackButton();
        initialize();
    }

    private void initialize() {
        ivBack.setOnClickListener(this);
        if (getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                if (bundle.containsKey("inbox")) {
                    // The message arrives as a Serializable extra under the key "inbox"; if it is
                    // absent, inbox stays null and setValues throws on its first call.
                    inbox = (Inbox) bundle.getSerializable("inbox");
                }
                if (bundle.containsKey("toolbartitle")) {
                    // This runs after onCreate has already set the default inbox title, so a title
                    // supplied by the caller replaces it.
                    setToolbarTitle(bundle.get("toolbartitle").toString());
                }
            }
        }
        ivLogo = findViewById(R.id.iv_profile);
        rlProgressBar = (RelativeLayout) findViewById(R.id.rl_progressbar);
        progressGif = (ImageView) findViewById(R.id.progressimage);
        // Glide plays the animated ring drawable in the overlay image, while the WebViewClient
        // below decides when the overlay itself is visible.
        Glide.with(this).load(R.drawable.ring_alt_red_2).into(new DrawableImageViewTarget(progressGif));
        tvTitle = findViewById(R.id.tv_title);
        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDisplayZoomControls(true);
        // Without a client the WebView would hand clicked links to another app, so setting one
        // keeps navigation and the progress callbacks here.
        webView.setWebViewClient(new MyWebViewClient());
        setValues();
    }

    private void setValues() {
        tvTitle.setText(inbox.getConsultantname());
        // Caches images on disk and shows the default consultant icon while the logo loads, and in
        // its place if loading fails.
        Glide.with(this).load(inbox.getLogo()).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.ic_default_consultant).into(ivLogo);
        webView.loadUrl(inbox.getWeb_url());
        // Resets the badge count kept by Utilities to zero once the message has been displayed.
        Utilities.getInstance(this).setBadgeToZero();
    }

    @Override
    public void onClick(View v) {
        if (v == ivBack) {
            finish();
        }
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            rlProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (rlProgressBar.getVisibility() != View.GONE) {
                rlProgressBar.setVisibility(View.GONE);
            }
        }

        /**
         * The String form of this callback is the one called on older Android versions that lack
         * the WebResourceRequest form. Both forms load the target in this same WebView and return
         * true, so the system does not also open the link.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            view.loadUrl(request.getUrl().toString());
            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
            // This default text is kept for any primary error that the cases below do not match,
            // such as an invalid date or a generic error.
            String message = "SSL Certificate error.";
            switch (error.getPrimaryError()) {
                case SslError.SSL_UNTRUSTED:
                    message = "The certificate authority is not trusted.";
                    break;
                case SslError.SSL_EXPIRED:
                    message = "The certificate has expired.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = "The certificate Hostname mismatch.";
                    break;
                case SslError.SSL_NOTYETVALID:
                    message = "The certificate is not yet valid.";
                    break;
            }
            // Cancelling refuses the connection, so the page is not shown, and the overlay is
            // hidden here so it does not stay up over an empty view.
            handler.cancel();
            if (rlProgressBar.getVisibility() != View.GONE) {
                rlProgressBar.setVisibility(View.GONE);
            }
            // The dialog only explains the failure, and dismissing it does not retry the load.
            AlertDialog alertDialog = new AlertDialog.Builder(InboxDetailActivity.this).create();
            alertDialog.setTitle("SSL Certificate Error");
            alertDialog.setMessage(message);
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
    }
}
