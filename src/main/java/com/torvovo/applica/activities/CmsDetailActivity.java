/*
 * Shows one Cms item passed in the launching intent: its title, logo, featured image and the page
 * at its content URL inside a WebView. onCreate calls initialize, which reads the extras, finds
 * the views and attaches the WebView clients and download listener. setValues then fills the views
 * from the cms field, so it must run after initialize. Links open inside the same WebView, and a
 * progress overlay follows page loading. File downloads go to DownloadManager once storage
 * permission is granted, and every SSL error is shown in a dialog and cancelled.
 */
package com.torvovo.applica.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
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
import com.torvovo.applica.models.Cms;
import com.torvovo.applica.utils.Utilities;

public class CmsDetailActivity extends BaseActivity implements View.OnClickListener{

    private TextView tvTitle;
    private ImageView ivLogo, ivFeaturedImage;
    /**
     * Starts empty so the contains() checks in setValues all fail when no parent_slug extra is
     * given, which leaves the scholarship placeholder.
     */
    private String parentSlug = "";
    /**
     * Stays null when the intent has no "cms" extra; setValues then leaves every view as the
     * layout defines it and loads no page.
     */
    private Cms cms;
    private WebView webView;
    private ImageView progressGif;
    /**
     * Overlay holding the animated progressGif; onPageStarted shows it, and onPageFinished or
     * progress above 80 hides it.
     */
    private RelativeLayout rlProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cms_detail);

        setDefaultToolbar();
        showBackButton();

        // initialize has to come first because setValues reads cms and parentSlug and writes into
        // views that initialize looks up.
        initialize();
        setValues();
    }

    private void initialize(){
        // Stays empty when there is no toolbartitle extra, so the toolbar title is then blank.
        String name = "";
        if (getIntent() != null){
            Bundle bundle = getIntent().getExtras();
            if (bundle != null){
                if (bundle.containsKey("cms"))
                    cms = (Cms)bundle.getSerializable("cms");
                if (bundle.containsKey("parent_slug"))
                    parentSlug = bundle.getString("parent_slug");
                if (bundle.containsKey("toolbartitle"))
                    name = bundle.get("toolbartitle").toString();
            }
        }

        ivLogo = findViewById(R.id.iv_profile);
        rlProgressBar = (RelativeLayout)findViewById(R.id.rl_progressbar);
        progressGif = (ImageView)findViewById(R.id.progressimage);
        // Loading through a DrawableImageViewTarget lets Glide play the animated drawable in the
        // progress image.
        DrawableImageViewTarget imageViewTarget = new DrawableImageViewTarget(progressGif);
        Glide.with(this).load(R.drawable.ring_alt_red_2).into(imageViewTarget);
        tvTitle = findViewById(R.id.tv_title);
        ivFeaturedImage = findViewById(R.id.iv_poster);
        webView = (WebView)findViewById(R.id.webview);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDisplayZoomControls(true);
        webView.setWebViewClient(new MyWebViewClient());
        // Tapping the back icon reaches onClick below, which finishes the activity.
        ivBack.setOnClickListener(this);
        setToolbarTitle(name);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // The request is built before the permission check; its destination is set and it
                // is enqueued only in onPermissionGranted.
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);


                // Falls back to "applica-attachment" when the helper returns null or a name that
                // is blank after trimming, e.g. "   ".
                String fileName = Utilities.getInstance(getApplicationContext()).getFileNameFromUrl(url);
                if (fileName != null) {
                    if(fileName.trim().isEmpty()) fileName = "applica-attachment";
                }else fileName = "applica-attachment";

                // A final copy is needed because the anonymous permission listener reads the name.
                final String finalFileName = fileName;
                Dexter.withActivity(CmsDetailActivity.this)
                        .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .withListener(new PermissionListener() {
                            @Override
                            public void onPermissionGranted(PermissionGrantedResponse response) {
                                // Saves into the public Downloads directory under the chosen name;
                                // the toast reports that name.
                                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, finalFileName);
                                DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                                manager.enqueue(request);
                                Toast.makeText(CmsDetailActivity.this, finalFileName+" started downloading.", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onPermissionDenied(PermissionDeniedResponse response) {
                                Toast.makeText(CmsDetailActivity.this, "Storage Permission reguired to download files.", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                // Continues straight to the system permission prompt without
                                // showing any rationale first.
                                token.continuePermissionRequest();
                            }
                        })
                        .check();
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Hides the overlay once progress passes 80 (for example 81), which can come
                // before onPageFinished; the visibility check skips repeat calls on later progress
                // steps.
                if (newProgress > 80 && rlProgressBar.getVisibility() != View.GONE)
                    rlProgressBar.setVisibility(View.GONE);
            }
        });
    }

    private void setValues(){
        if (cms != null){
            tvTitle.setText(cms.getTitle());

            // Scholarship image is the default placeholder; the first slug substring that matches
            // replaces it, in this order. For example "visa-guides" contains "guides" and gets the
            // visa guide image, "news-events" gets the events image, and "about" keeps the
            // scholarship image.
            int defImageId = R.drawable.ic_sholarship_default;
            if (parentSlug.contains("guides") || parentSlug.contains("visa-guides"))
                defImageId = R.drawable.ic_visa_guide_default;
            else if (parentSlug.contains("scholarships"))
                defImageId = R.drawable.ic_sholarship_default;
            else if (parentSlug.contains("tests"))
                defImageId = R.drawable.ic_test_default;
            else if (parentSlug.contains("news-events"))
                defImageId = R.drawable.ic_events_default;

            // The logo is loaded as a bitmap and cached on disk; the slug-based image is shown
            // while it loads.
            Glide.with(this)
                    .asBitmap()
                    .load(cms.getLogo())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(defImageId)
                    .into(ivLogo);

            // An empty or null featured image hides the poster view entirely instead of leaving
            // blank space.
            if (!TextUtils.isEmpty(cms.getFeaturedImage())){
                Glide.with(this)
                        .asBitmap()
                        .load(cms.getFeaturedImage())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(ivFeaturedImage);
            }else
                ivFeaturedImage.setVisibility(View.GONE);

            // The page is loaded only when there is a content URL, so items without one show just
            // title and images.
            if (!TextUtils.isEmpty(cms.getContent_url()))
                webView.loadUrl(cms.getContent_url());
        }
    }

    @Override
    public void onClick(View view) {
        if (view == ivBack){
            finish();
        }
    }

    private class MyWebViewClient extends WebViewClient{
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Runs on every navigation, including links reloaded by shouldOverrideUrlLoading, so
            // the overlay comes back for each new page.
            rlProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (rlProgressBar.getVisibility() != View.GONE)
                rlProgressBar.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            // Loads the link in this same WebView and returns true, so navigation never leaves the
            // activity for another app.
            view.loadUrl(url);
            return true;
        }

        /**
         * Variant called on API 24 and above; it behaves like the String version, which older
         * devices call.
         */
        @TargetApi(Build.VERSION_CODES.N)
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
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            AlertDialog alertDialog = new AlertDialog.Builder(CmsDetailActivity.this).create();
            String message = "";
            // Only four error codes get their own text; any other code, such as an invalid date,
            // gets the generic message.
            switch (error.getPrimaryError()) {
                case SslError.SSL_NOTYETVALID:
                    message = "The certificate is not yet valid.";
                    break;
                case SslError.SSL_EXPIRED:
                    message = "The certificate has expired.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = "The certificate Hostname mismatch.";
                    break;
                case SslError.SSL_UNTRUSTED:
                    message = "The certificate authority is not trusted.";
                    break;
                default:
                    message = "SSL Certificate error.";
                    break;
            }
            // Appended in every case, e.g. "The certificate has expired. The page will not be
            // loaded."
            message += " The page will not be loaded.";

            alertDialog.setTitle("SSL Certificate Error");
            alertDialog.setMessage(message);
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                        }
                    });

            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                        }
                    });
            alertDialog.show();
        }
    }
}
