/*
 * Shows one event's detail screen: it reads an EventPojo, a parent slug and a toolbar title from
 * the launching intent, fills the title, date image and feature image, and loads the event's
 * content URL in a WebView. initialize sets up the views and the WebView before setValues uses
 * them, so onCreate must call them in that order. A link tapped in the page stays in the WebView
 * only when its host matches the content URL's host, and calendly.com links and all other links go
 * to an outside app through openExternally. Downloads started by the page go to the system
 * DownloadManager once Dexter reports that the storage permission is granted, and a progress
 * overlay covers the page while it loads.
 */
package com.torvovo.applica.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.torvovo.applica.R;
import com.torvovo.applica.models.EventPojo;
import com.torvovo.applica.utils.Utilities;

public class EventDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Read from the "cms" extra and null when that extra is missing; setValues then fills nothing,
     * and isContentHost returns false for every URL, so any tapped link opens externally.
     */
    private EventPojo eventPojo;
    private ImageView ivLogo;
    private RelativeLayout rlProgressBar;
    private ImageView progressGif;
    private TextView tvTitle;
    private WebView webView;
    private ImageView ivFeaturedImage;
    /**
     * Starts as an empty string rather than null, so the contains checks in setValues work when no
     * "parent_slug" extra is passed.
     */
    private String parentSlug="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_detail);
        setDefaultToolbar();
        showBackButton();
        initialize();
        setValues();
    }

    private void initialize() {

        // Stays empty when there is no "toolbartitle" extra, so the toolbar then shows a blank
        // title.
        String title = "";

        if (getIntent() != null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                if (extras.containsKey("cms")) {
                    eventPojo = (EventPojo) extras.getSerializable("cms");
                }
                if (extras.containsKey("parent_slug")) {
                    parentSlug = extras.getString("parent_slug");
                }
                if (extras.containsKey("toolbartitle")) {
                    // get(...).toString() accepts an extra of any type and shows its string form.
                    title = extras.get("toolbartitle").toString();
                }
            }
        }

        ivLogo = findViewById(R.id.iv_profile);
        rlProgressBar = findViewById(R.id.rl_progressbar);
        progressGif = findViewById(R.id.progressimage);
        // Loading the ring drawable through a DrawableImageViewTarget lets Glide play the animated
        // image inside the overlay.
        Glide.with(this)
                .load(R.drawable.ring_alt_red_2)
                .into(new DrawableImageViewTarget(progressGif));
        tvTitle = findViewById(R.id.tv_title);
        ivFeaturedImage = findViewById(R.id.iv_poster);
        webView = findViewById(R.id.webview);

        webView.getSettings().setJavaScriptEnabled(true); // enable javascript
        // JavaScript, DOM storage and a wide viewport with overview mode let the content page run
        // its scripts and start zoomed out to fit the screen width; LOAD_DEFAULT uses cached
        // copies unless they have expired.
        WebSettings webSettings = webView.getSettings();
        webSettings.setDisplayZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // Makes this activity visible to page scripts under the global name "Android".
        webView.addJavascriptInterface(this, "Android");
        webView.getSettings().setAllowContentAccess(true);
        // Shows the overlay when a page starts and hides it when the page finishes, and decides
        // per tapped link whether it loads here or in another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                rlProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The overlay may already be gone, because the chrome client hides it once
                // progress passes 80.
                if (rlProgressBar.getVisibility() != View.GONE)
                    rlProgressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Suppose the content URL and the tapped URL have the same host in different
                // letter case: isContentHost matches them and the page loads here. A tapped URL
                // with another host, or with the host calendly.com, is handed to openExternally
                // instead. Both branches return true, so the WebView never navigates by itself,
                // and same-host pages load only through the explicit loadUrl call.
                String host = Uri.parse(url).getHost();
                if ("calendly.com".equals(host) || !isContentHost(url)) {
                    openExternally(url);
                } else {
                    view.loadUrl(url);
                }
                return true;
            }

            // Applies the same routing as the String overload, which older Android versions call
            // instead of this WebResourceRequest form.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                if ("calendly.com".equals(Uri.parse(request.getUrl().toString()).getHost())
                        || !isContentHost(request.getUrl().toString())) {
                    openExternally(request.getUrl().toString());
                } else {
                    view.loadUrl(request.getUrl().toString());
                }
                return true;

            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // Pages with an invalid certificate are not loaded.
                handler.cancel();
            }
        });

        // A tap on the back image reaches onClick, which finishes the activity.
        ivBack.setOnClickListener(this);
        setToolbarTitle(title);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // The request is built before the permission check, but its destination is only
                // set after permission is granted.
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                String fileName = Utilities.getInstance(getApplicationContext()).getFileNameFromUrl(url);
                // Falls back to "applica-attachment" when no name can be taken from the URL,
                // whether the result is null or only whitespace.
                if (fileName == null) fileName = "applica-attachment";
                else if (fileName.trim().isEmpty()) fileName = "applica-attachment";
                // The permission listener is an anonymous class, so it needs this effectively
                // final copy of the name.
                final String finalFileName = fileName;
                Dexter.withActivity(EventDetailActivity.this)
                        .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .withListener(new PermissionListener() {
                            @Override
                            public void onPermissionGranted(PermissionGrantedResponse response) {
                                // Saves the file under its name in the public Downloads directory;
                                // after enqueue the system download service runs the transfer and
                                // shows its notification, separate from this activity.
                                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, finalFileName);
                                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                                dm.enqueue(request);
                                Toast.makeText(EventDetailActivity.this, finalFileName + " started downloading.",
                                        Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onPermissionDenied(PermissionDeniedResponse response) {
                                // When permission is denied, the request is dropped and nothing is
                                // downloaded.
                                Toast.makeText(EventDetailActivity.this, "Storage Permission reguired to download files.",
                                        Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                // Skips any custom explanation and lets the system permission
                                // dialog appear again.
                                token.continuePermissionRequest();
                            }
                        }).check();
            }
        });


        // Hides the overlay once loading passes 80 percent, so at 81 the page is already visible
        // before onPageFinished runs.
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                if (progress > 80) {
                    if (rlProgressBar.getVisibility() != View.GONE) {
                        rlProgressBar.setVisibility(View.GONE);
                    }
                }
            }
        });
    }



    /**
     * Needs the views set up by initialize. The date is drawn into a bitmap by textToBitmap and
     * shown in ivLogo. The feature image view is hidden when the event has no image URL, and the
     * WebView stays blank when there is no content URL.
     */
    private void setValues() {

        if (eventPojo != null) {

            tvTitle.setText(eventPojo.getName());

            if (parentSlug.contains("guides"))
            {

            }
            else if (parentSlug.contains("visa-guides"))
            {

            }
            else if (parentSlug.contains("scholarships"))
            {

            }
            else if (parentSlug.contains("tests"))
            {

            }
            else if (parentSlug.contains("news-events"))
            {

            }

            ivLogo.setImageBitmap(Utilities.getInstance(this).textToBitmap(eventPojo.getDate()));


            if (!TextUtils.isEmpty(eventPojo.getFeature_image())) {
                // asBitmap decodes the image as a single still bitmap; DiskCacheStrategy.ALL keeps
                // both the source and the resized copy on disk for the next time the screen opens.
                Glide.with(this)
                        .asBitmap()
                        .load(eventPojo.getFeature_image())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(ivFeaturedImage);


            } else {
                ivFeaturedImage.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(eventPojo.getContent_url())) {
                webView.loadUrl(eventPojo.getContent_url());
            }

        }
    }

    @Override
    public void onClick(View v) {
        // Only the back image is handled; clicks from any other view do nothing.
        if (v == ivBack) {
            finish();
        }
    }

    /**
     * Returns false when there is no event or content URL, or when the content URL has no host.
     * Otherwise it compares the two hosts ignoring case, and a URL whose host parses to null never
     * matches, because equalsIgnoreCase(null) is false.
     */
    private boolean isContentHost(String url) {
        if (eventPojo == null || TextUtils.isEmpty(eventPojo.getContent_url())) return false;
        String contentHost = Uri.parse(eventPojo.getContent_url()).getHost();
        String host = Uri.parse(url).getHost();
        return contentHost != null && contentHost.equalsIgnoreCase(host);
    }

    /**
     * Asks any installed app to view the URL; if none can handle it, the exception is caught and
     * printed, and the tap has no visible effect.
     */
    private void openExternally(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * A WebViewClient with the same overlay handling that routes links by host alone, with no
     * calendly.com rule. After each same-host load it applies the same WebView settings as
     * initialize again. It answers SSL errors with a dialog instead of cancelling silently.
     */
    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            rlProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (rlProgressBar.getVisibility() != View.GONE)
                rlProgressBar.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!isContentHost(url)) {
                openExternally(url);
                return true;
            }
            view.loadUrl(url);
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (!isContentHost(request.getUrl().toString())) {
                openExternally(request.getUrl().toString());
                return true;
            }
            view.loadUrl(request.getUrl().toString());

            webView.getSettings().setJavaScriptEnabled(true);
            WebSettings webSettings = webView.getSettings();
            webSettings.setDisplayZoomControls(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.getSettings().setAppCacheEnabled(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            webView.addJavascriptInterface(this, "Android");
            webView.getSettings().setAllowContentAccess(true);

            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(EventDetailActivity.this);
            String message = "SSL Certificate error.";
            // The text comes from the primary error, and unknown codes keep the generic text;
            // SSL_EXPIRED, for example, gives "The certificate has expired. The page will not be
            // loaded."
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
            message += " The page will not be loaded.";

            builder.setTitle("SSL Certificate Error");
            builder.setMessage(message);
            // Both buttons call handler.cancel(), so the page never loads whichever button is
            // pressed.
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

}
