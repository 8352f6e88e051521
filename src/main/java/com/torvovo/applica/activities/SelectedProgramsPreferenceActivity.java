/*
 * Shows the programs passed in under "selected_programs" as a read-only single row that scrolls
 * sideways, with an empty message when there are none. initialize reads the extras and builds the
 * list; clickListeners then wires the back button, which only closes the screen.
 */
package com.torvovo.applica.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.torvovo.applica.R;
import com.torvovo.applica.adapters.ProgramFilterListAdapter;
import com.torvovo.applica.models.Program;
import com.torvovo.applica.utils.Constants;
import com.torvovo.applica.utils.GridSpacingItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class SelectedProgramsPreferenceActivity extends AppCompatActivity
        implements Constants, ProgramFilterListAdapter.OnListItemClickListener, View.OnClickListener {

    /**
     * One span with a horizontal grid gives a single row that scrolls sideways.
     */
    private int mColumnCount = 1;
    private List<Program> mSelectedProgramList = new ArrayList<>();
    private ImageView ivBack, progressGif;
    private TextView tvEmptyListMsg;
    RelativeLayout rlProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selected_program_preference);

        initialize();

        // Runs after initialize because ivBack is only assigned there.
        clickListeners();
    }

    private void clickListeners() {
        ivBack.setOnClickListener(this);
    }

    private void initialize() {
        rlProgressBar = findViewById(R.id.rl_progressbar);
        progressGif = findViewById(R.id.progressimage);

        Glide.with(SelectedProgramsPreferenceActivity.this)
                .load(R.drawable.ring_alt_red_2)
                .into(new DrawableImageViewTarget(progressGif));

        Bundle bundle = getIntent().getExtras();
        mSelectedProgramList.clear();
        // The caller must pass a "selected_programs" list in the extras; no other key is read.
        mSelectedProgramList.addAll((List<Program>) bundle.getSerializable("selected_programs"));

        ivBack = findViewById(R.id.iv_back);
        tvEmptyListMsg = findViewById(R.id.tv_empty_list_msg);

        // The message is only shown, never hidden, since the list does not change after this
        // point.
        if (mSelectedProgramList.size() <= 0)
            tvEmptyListMsg.setVisibility(View.VISIBLE);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, mColumnCount, RecyclerView.HORIZONTAL, false));
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(1, 10, true));
        // The same list is given as both the items and the selection.
        recyclerView.setAdapter(new ProgramFilterListAdapter(this, mSelectedProgramList, mSelectedProgramList, this));
    }

    /**
     * Taps change nothing, so the list stays as passed in.
     */
    @Override
    public void onListItemClick(ProgramFilterListAdapter.ViewHolder holder) {

    }

    @Override
    public void onClick(View view) {
        if (view == ivBack)
            finish();
    }
}
