/*
 * Shows the universities passed in under "selected_universities" as a read-only single row that
 * scrolls sideways, with an empty message when there are none. SelectUniversityActivity opens it
 * from its "see all selected" text with the current picks, and the back button only closes it.
 */
package com.torvovo.applica.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torvovo.applica.R;
import com.torvovo.applica.adapters.UniversityFilterListAdapter;
import com.torvovo.applica.models.University;
import com.torvovo.applica.utils.Constants;
import com.torvovo.applica.utils.GridSpacingItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class SelectedUniversitiesPreferenceActivity extends AppCompatActivity
        implements Constants, UniversityFilterListAdapter.OnListItemClickListener, View.OnClickListener {

    /**
     * One span with a horizontal grid gives a single row.
     */
    private int mColumnCount = 1;
    private List<University> mSelectedUniversityList = new ArrayList<>();
    private ImageView ivBack;
    private TextView tvEmptyListMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selected_university_preference);

        initialize();

        // Runs after initialize because ivBack is only assigned there.
        clickListeners();
    }

    private void clickListeners() {
        ivBack.setOnClickListener(this);
    }

    private void initialize() {
        Bundle bundle = getIntent().getExtras();
        mSelectedUniversityList.clear();
        // The caller must pass a "selected_universities" list in the extras; no other key is read.
        mSelectedUniversityList.addAll((List<University>) bundle.getSerializable("selected_universities"));

        ivBack = findViewById(R.id.iv_back);
        tvEmptyListMsg = findViewById(R.id.tv_empty_list_msg);

        // The message is only shown, never hidden, since the list does not change after this
        // point.
        if (mSelectedUniversityList.size() <= 0)
            tvEmptyListMsg.setVisibility(View.VISIBLE);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, mColumnCount, RecyclerView.HORIZONTAL, false));
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(1, 10, true));
        // The same list is given as both the items and the selection.
        recyclerView.setAdapter(new UniversityFilterListAdapter(this, mSelectedUniversityList, mSelectedUniversityList, this));
    }

    /**
     * Taps change nothing here, so the picks can only be edited back in SelectUniversityActivity.
     */
    @Override
    public void onListItemClick(UniversityFilterListAdapter.ViewHolder holder) {

    }

    @Override
    public void onClick(View view) {
        if (view == ivBack)
            finish();
    }
}
