package com.torvovo.applica.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.torvovo.applica.R;
import com.torvovo.applica.activities.BaseActivity;
import com.torvovo.applica.activities.CmsListingActivity;
import com.torvovo.applica.models.Cms;
import com.torvovo.applica.utils.Constants;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link CmsParentFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CmsParentFragment extends Fragment implements Constants, View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * The Cms is passed as a Serializable argument under this key.
     */
    private static final String CMS = "cms";

    private Cms cms;
    private WebView webView;
    private CircularImageView ivLogo;
    private TextView tvTitle;
    private ImageView ivFeaturedImage;
    private FloatingActionButton fabListing;


    public CmsParentFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param cms Cms object for the parent data like title, description.
     * @return A new instance of fragment CmsParentFragment.
     */
    public static CmsParentFragment newInstance(Cms cms) {
        CmsParentFragment fragment = new CmsParentFragment();
        Bundle args = new Bundle();
        args.putSerializable(CMS, cms);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            cms = (Cms) getArguments().getSerializable(CMS);
        }
        // Opens the listing screen when the fragment is first created, before any view exists, and
        // not again when it is recreated. The button opens the same screen again.
        if (savedInstanceState == null) {
            startCmsListingActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_cms_parent, container, false);
        ((BaseActivity) getActivity()).setDefaultToolbar();

        initialize(view);
        setValues();
        return view;
    }

    private void initialize(View view) {
        tvTitle = (TextView) view.findViewById(R.id.tv_title);
        ivLogo = (CircularImageView) view.findViewById(R.id.iv_profile);
        ivFeaturedImage = (ImageView) view.findViewById(R.id.iv_poster);
        webView = (WebView) view.findViewById(R.id.webview);
        fabListing = (FloatingActionButton) view.findViewById(R.id.fab_listing);
        fabListing.setOnClickListener(this);
    }

    private void setValues() {
        if (cms != null) {
            tvTitle.setText(cms.getTitle());
            int defaultImage = R.drawable.ic_sholarship_default;
            // The first match wins. "visa-guides" contains "guides", so the first test alone
            // covers it. With no match the scholarship icon stays. getSlug() must not be null.
            if (cms.getSlug().contains("guides") || cms.getSlug().contains("visa-guides")) {
                defaultImage = R.drawable.ic_visa_guide_default;
            } else if (cms.getSlug().contains("scholarships")) {
                defaultImage = R.drawable.ic_sholarship_default;
            } else if (cms.getSlug().contains("tests")) {
                defaultImage = R.drawable.ic_test_default;
            } else if (cms.getSlug().contains("news-events")) {
                defaultImage = R.drawable.ic_events_default;
            }
            Glide.with(this).asBitmap().load(cms.getLogo()).placeholder(defaultImage).into(ivLogo);

            // Without a featured image the view is hidden rather than left empty.
            if (!TextUtils.isEmpty(cms.getFeaturedImage())) {
                Glide.with(this).asBitmap().load(cms.getFeaturedImage()).into(ivFeaturedImage);
            } else {
                ivFeaturedImage.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(cms.getContent())) {
                // The content is rendered as HTML as written: unlike loadData, this does not read
                // it as URL-encoded, so "%" and "#" stay text.
                webView.loadDataWithBaseURL(null, cms.getContent(), "text/html; charset=utf-8", "utf-8", null);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == fabListing) {
            startCmsListingActivity();
        }
    }

    private void startCmsListingActivity() {
        // Without a Cms (no arguments) there is no section to list.
        if (cms == null) {
            return;
        }
        Intent intent = new Intent(getContext(), CmsListingActivity.class);
        Bundle bundle = new Bundle();
        // The id is passed as a String here. These keys must match those read by
        // CmsListingActivity.
        bundle.putString("cms_id", cms.getId());
        bundle.putString("cms_name", cms.getTitle());
        bundle.putString("parent_slug", cms.getSlug());
        bundle.putString("parent_content_type", cms.getContentType());
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
