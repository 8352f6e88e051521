/*
 * Shows a fixed, built-in FAQ list in an expandable RecyclerView, with no data loaded from
 * outside. onCreateView builds one Question with two Answer children, adds it twice, and passes
 * that list plus DummyContent.ITEMS to FaqListAdapter. This fragment is the row tap listener, and
 * it toasts the tapped item's id.
 */
package com.torvovo.applica.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter;
import com.torvovo.applica.R;
import com.torvovo.applica.activities.BaseActivity;
import com.torvovo.applica.adapters.FaqListAdapter;
import com.torvovo.applica.fragments.dummy.DummyContent;
import com.torvovo.applica.models.Answer;
import com.torvovo.applica.models.Question;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FaqFragment extends Fragment implements FaqListAdapter.OnListFragmentInteractionListener {

    /**
     * This stays 1 here, so the linear layout manager is always chosen; a larger value would
     * switch to a grid with that many columns.
     */
    private int mColumnCount = 1;

    public FaqFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_faqs, container, false);
        ((BaseActivity) getActivity()).setDefaultToolbar();
        // The list is set up only when the inflated root is itself the RecyclerView; any other
        // root is returned with no adapter.
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }
            Question question = new Question();
            question.setTitle("Title1");
            List<Answer> answerList = new ArrayList<>();
            Answer answer = new Answer(new Date(), true);
            // Both answers are stamped with the current time and differ only in their boolean
            // flag.
            Answer answer2 = new Answer(new Date(), false);
            answerList.add(answer);
            answerList.add(answer2);
            question.setChildrenList(answerList);

            List<Question> questionList = new ArrayList<>();
            questionList.add(question);
            // The same Question instance fills both rows, so any change to its title or children
            // shows in each.
            questionList.add(question);

            FaqListAdapter faqFragmentAdapter = new FaqListAdapter(getContext(), questionList, DummyContent.ITEMS, this);
            recyclerView.setAdapter(faqFragmentAdapter);
            faqFragmentAdapter.setExpandCollapseListener(new ExpandableRecyclerAdapter.ExpandCollapseListener() {
                @Override
                public void onParentExpanded(int parentPosition) {

                }

                @Override
                public void onParentCollapsed(int parentPosition) {

                }
            });
        }
        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onListFragmentInteraction(DummyContent.DummyItem item) {
        Toast.makeText(getContext(), item.id, Toast.LENGTH_SHORT).show();
    }
}
