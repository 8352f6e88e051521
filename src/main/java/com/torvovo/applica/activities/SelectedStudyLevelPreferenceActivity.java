/*
 * Shows the study levels passed in under "selected_study_level" as a read-only single row that
 * scrolls sideways, with an empty message when there are none. initialize builds the list, then
 * the back button is wired to close the screen.
 */
package com.torvovo.applica.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torvovo.applica.R;
import com.torvovo.applica.adapters.StudyLevelFilterListAdapter;
import com.torvovo.applica.models.StudyLevel;
import com.torvovo.applica.utils.Constants;
import com.torvovo.applica.utils.GridSpacingItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class SelectedStudyLevelPreferenceActivity extends BaseActivity
        implements Constants, View.OnClickListener, StudyLevelFilterListAdapter.OnListItemClickListener {

    /**
     * One span with a horizontal grid gives a single row.
     */
    private int mColumnCount = 1;
    private List<StudyLevel> mSelectedStudyLevelList = new ArrayList<>();
    private ImageView ivBack;
    private TextView tvEmptyListMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selected_study_level_preference);

        initialize();

        // Runs after initialize because ivBack is only assigned there.
        clickListeners();
    }

    private void clickListeners() {
        ivBack.setOnClickListener(this);
    }

    private void initialize() {
        Bundle bundle = getIntent().getExtras();
        mSelectedStudyLevelList.clear();
        // The caller must pass a "selected_study_level" list in the extras; no other key is read.
        mSelectedStudyLevelList.addAll((List<StudyLevel>) bundle.getSerializable("selected_study_level"));

        ivBack = findViewById(R.id.iv_back);
        tvEmptyListMsg = findViewById(R.id.tv_empty_list_msg);

        // The message is only shown, never hidden, since the list does not change after this
        // point.
        if (mSelectedStudyLevelList.size() <= 0)
            tvEmptyListMsg.setVisibility(View.VISIBLE);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, mColumnCount, RecyclerView.HORIZONTAL, false));
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(1, 10, true));
        // The same list is given as both the items and the selection.
        recyclerView.setAdapter(new StudyLevelFilterListAdapter(this, mSelectedStudyLevelList, mSelectedStudyLevelList, this));
    }

    /**
     * Taps change nothing, so the list stays as passed in.
     */
    @Override
    public void onListItemClick(StudyLevelFilterListAdapter.ViewHolder holder) {

    }

    @Override
    public void onClick(View view) {
        if (view == ivBack)
            finish();
    }
}
