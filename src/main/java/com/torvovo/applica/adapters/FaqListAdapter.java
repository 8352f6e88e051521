/*
 * Builds an expandable FAQ list on the expandablerecyclerview library: each Question is a parent
 * row and its Answer children are child rows, each inflated from its own layout. The library
 * flattens parents and expanded children and calls the create and bind methods here; both bind
 * methods leave the inflated views as they are. Expansion is driven by a click listener on the
 * question's rl_main layout rather than the library's whole-row toggle, and the same click swaps
 * the arrow icon, animated on Lollipop and later. The constructor's Context is what the holders
 * use to load those drawables.
 */
package com.torvovo.applica.adapters;

import android.content.Context;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ChildViewHolder;
import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.ParentViewHolder;
import com.torvovo.applica.R;
import com.torvovo.applica.fragments.dummy.DummyContent;
import com.torvovo.applica.models.Answer;
import com.torvovo.applica.models.Question;

import java.util.List;

/**
 * {@link ExpandableRecyclerAdapter} that shows {@link Question} rows which expand to their
 * {@link Answer} rows.
 */
public class FaqListAdapter extends ExpandableRecyclerAdapter<Question, Answer, FaqListAdapter.QuestionViewHolder,
        FaqListAdapter.AnswerViewHolder> {

    private final List<Question> mValues;
    private final List<DummyContent.DummyItem> dummyItems;
    private final OnListFragmentInteractionListener mListener;
    private Context context;

    public FaqListAdapter(Context context, List<Question> items, List<DummyContent.DummyItem> dummyItems, OnListFragmentInteractionListener listener) {
        // Hands the question list to the library, which builds the flattened parent and child rows
        // from it.
        super(items);
        mValues = items;
        mListener = listener;
        this.context = context;
        this.dummyItems = null;
    }

    @Override
    public FaqListAdapter.QuestionViewHolder onCreateParentViewHolder(ViewGroup parentViewGroup, int viewType) {
        View view = LayoutInflater.from(parentViewGroup.getContext())
                .inflate(R.layout.fragment_faq_list_item_question, parentViewGroup, false);
        return new FaqListAdapter.QuestionViewHolder(view);
    }

    @Override
    public AnswerViewHolder onCreateChildViewHolder(ViewGroup ChildViewGroup, int viewType) {
        View view = LayoutInflater.from(ChildViewGroup.getContext())
                .inflate(R.layout.fragment_faq_list_item_answer, ChildViewGroup, false);
        return new AnswerViewHolder(view);
    }

    @Override
    public void onBindParentViewHolder(QuestionViewHolder parentViewHolder, int parentPosition, Question parent) {
    }

    @Override
    public void onBindChildViewHolder(AnswerViewHolder answerViewHolder, int parentPosition, int childPosition, Answer answer) {

    }


    /**
     * Holder for a question row; it toggles its own expansion and arrow icon.
     */
    public class QuestionViewHolder extends ParentViewHolder {
        public final RelativeLayout mView;
        public TextView mQuestionTitleTextView;
        public DummyContent.DummyItem mItem;
        public ImageView mParentDropDownArrow;

        public QuestionViewHolder(View itemView) {
            super(itemView);
            // mView is the rl_main layout inside the row, so only taps on that layout toggle the
            // row.
            mView = itemView.findViewById(R.id.rl_main);
            mParentDropDownArrow = (ImageView) itemView.findViewById(R.id.parent_list_item_expand_arrow);
            // Toggles expansion and animates the arrow icon
            mView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // isExpanded reports the state before this tap, so an expanded row collapses
                    // and shows the minus animation, and a collapsed row expands and shows the
                    // plus animation.
                    if (isExpanded()) {
                        collapseView();
                        // Context.getDrawable and AnimatedVectorDrawable need API 21, so older
                        // devices get a static icon. The cast requires the resource to load as an
                        // AnimatedVectorDrawable.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            AnimatedVectorDrawable icon = (AnimatedVectorDrawable) context.getDrawable(R.drawable.minus_animated);
                            mParentDropDownArrow.setImageDrawable(icon);
                            icon.start();
                        } else {
                            mParentDropDownArrow.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_expand_list));
                        }
                    } else {
                        expandView();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            AnimatedVectorDrawable icon = (AnimatedVectorDrawable) context.getDrawable(R.drawable.plus_animated);
                            mParentDropDownArrow.setImageDrawable(icon);
                            icon.start();
                        } else {
                            mParentDropDownArrow.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_collapse_list));
                        }
                    }
                }
            });
        }

        /**
         * Returning false keeps the library from attaching its own toggle to the whole item view,
         * leaving the rl_main listener as the only thing that expands or collapses the row.
         */
        @Override
        public boolean shouldItemViewClickToggleExpansion() {
            return false;
        }
    }

    /**
     * Holder for an answer row; the constructor stores only the item view.
     */
    public class AnswerViewHolder extends ChildViewHolder {
        public final View mView;
        public CheckBox mAnswerSolvedCheckBox;
        public TextView mAnswerDateText;
        public DummyContent.DummyItem mItem;

        public AnswerViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
        }
    }


    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(DummyContent.DummyItem item);
    }
}
