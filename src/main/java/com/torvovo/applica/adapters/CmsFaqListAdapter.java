/*
 * Shows questions as expandable rows, each with its answer as the child, rendered as HTML in a
 * WebView. A click listener on each question row drives expansion instead of the library. This
 * lets the adapter keep the last expanded holder in expandedViewHolder and collapse it before
 * opening another. The arrow icon is swapped for an animated drawable on newer platforms and a
 * static one on older ones, and binding resets it from the holder's expanded state.
 */
package com.torvovo.applica.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bignerdranch.expandablerecyclerview.ChildViewHolder;
import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.ParentViewHolder;
import com.torvovo.applica.R;
import com.torvovo.applica.fragments.dummy.DummyContent;
import com.torvovo.applica.models.Answer;
import com.torvovo.applica.models.Question;

import java.util.List;

public class CmsFaqListAdapter extends ExpandableRecyclerAdapter<Question,Answer, CmsFaqListAdapter.QuestionViewHolder,CmsFaqListAdapter.AnswerViewHolder> {

    /**
     * The same list is passed to the library, which builds the parent and child rows from these
     * questions.
     */
    private final List<Question> mValues;
    private final OnListFragmentInteractionListener mListener;
    private final List<DummyContent.DummyItem> dummyItems;
    private Context context;
    /**
     * Holder of the question opened most recently through its click listener. It is closed when
     * another question opens.
     */
    private QuestionViewHolder expandedViewHolder;

    public CmsFaqListAdapter(Context context,List<Question> items, OnListFragmentInteractionListener listener) {
        super(items);
        mValues = items;
        mListener = listener;
        this.context=context;
        dummyItems=null;
    }

    @Override
    public QuestionViewHolder onCreateParentViewHolder(@NonNull ViewGroup parentViewGroup, int viewType) {
        View view = LayoutInflater.from(parentViewGroup.getContext()).inflate(R.layout.fragment_faq_list_item_question,parentViewGroup,false);
        return new QuestionViewHolder(view);
    }

    @NonNull
    @Override
    public AnswerViewHolder onCreateChildViewHolder(@NonNull ViewGroup childViewGroup, int viewType) {
        View view = LayoutInflater.from(childViewGroup.getContext()).inflate(R.layout.fragment_faq_list_item_answer,childViewGroup,false);
        return new AnswerViewHolder(view);
    }

    @Override
    public void onBindParentViewHolder(@NonNull QuestionViewHolder parentViewHolder, int parentPosition, @NonNull Question question) {
        parentViewHolder.tvTitle.setText(question.getTitle());
        // Recycled holders get the arrow that matches their own expanded state; otherwise a holder
        // reused for another question would keep its last icon.
        parentViewHolder.mParentDropDownArrow.setImageResource(parentViewHolder.isExpanded() ? R.drawable.ic_collapse_list : R.drawable.ic_expand_list);

    }

    @Override
    public void onBindChildViewHolder(@NonNull AnswerViewHolder childViewHolder, int parentPosition, int childPosition, @NonNull Answer answer) {
        // An empty answer loads an empty page, so a recycled WebView drops what it showed before.
        if(!TextUtils.isEmpty(answer.getContent())){
                // The content is passed as HTML with the charset in the MIME type. A null encoding
                // means the data is not treated as base64.
                childViewHolder.webView.loadData(answer.getContent(), "text/html; charset=utf-8", null);
     } else {
                childViewHolder.webView.loadData("", "text/html; charset=utf-8", null);
     }
    }


    public class QuestionViewHolder extends ParentViewHolder {


        public final RelativeLayout mView;
        public TextView tvTitle;

        public Question mItem;
        public ImageView mParentDropDownArrow;


        public QuestionViewHolder(View itemView) {
            super(itemView);
            mView = itemView.findViewById(R.id.rl_main);
            tvTitle = itemView.findViewById(R.id.tv_title);
            mParentDropDownArrow= itemView.findViewById(R.id.parent_list_item_expand_arrow);

            // Only one question stays expanded: opening one collapses the previously expanded holder
            mView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {

                    // An expanded question collapses and plays the minus animation. The platform
                    // check exists because Context.getDrawable(int) and AnimatedVectorDrawable
                    // need Lollipop.
                    if(isExpanded())
                    {
                        collapseView();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // The cast needs minus_animated to be an animated vector resource; any
                            // other drawable type throws ClassCastException here.
                            AnimatedVectorDrawable drawable=(AnimatedVectorDrawable) context.getDrawable(R.drawable.minus_animated);
                            mParentDropDownArrow.setImageDrawable(drawable);
                            drawable.start();
                        } else {
                            mParentDropDownArrow.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_expand_list));
                        }
                    }
                    else {
                        // Opening a question first collapses the stored holder, then expands this
                        // one and records it. For example, tapping A and then B closes A as B
                        // opens.
                        if(expandedViewHolder != null){
                            expandedViewHolder.collapseView();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                AnimatedVectorDrawable drawable=(AnimatedVectorDrawable) context.getDrawable(R.drawable.minus_animated);
                                expandedViewHolder.mParentDropDownArrow.setImageDrawable(drawable);
                                drawable.start();
                            } else {
                                expandedViewHolder.mParentDropDownArrow.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_expand_list));
                            }
                        }
                        expandView();
                        // The stored holder is the one the next opening question will collapse.
                        expandedViewHolder = QuestionViewHolder.this;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            AnimatedVectorDrawable drawable=(AnimatedVectorDrawable) context.getDrawable(R.drawable.plus_animated);
                            mParentDropDownArrow.setImageDrawable(drawable);
                            drawable.start();
                        } else {
                            mParentDropDownArrow.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_collapse_list));
                        }
                    }

                }
            });

        }


        @Override
        public boolean shouldItemViewClickToggleExpansion() {
            // Returning false stops the library from toggling on a whole-row click, which leaves
            // expansion to the listener above.
            return false;
        }
    }
    public class AnswerViewHolder extends ChildViewHolder {
        public Answer mItem;
        public final View mView;

        public WebView webView;

        public AnswerViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            webView =  itemView.findViewById(R.id.webview);
            // JavaScript is enabled so that scripted answer HTML runs inside the WebView.
            webView.getSettings().setJavaScriptEnabled(true);
            // The custom client keeps link navigation inside this WebView.
            webView.setWebViewClient(new MyWebViewClient());

        }

    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link opens in the same WebView; returning true stops the system from handing
            // the link to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }
    }

    /**
     * Callback type taken by the constructor; its items are DummyContent entries.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(DummyContent.DummyItem item);
    }
}
