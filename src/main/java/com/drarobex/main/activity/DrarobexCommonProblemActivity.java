/*
 * Fills a vertical RecyclerView from the common_problem_titles array and, on a tap, starts
 * DrarobexProblemActivity with the PATHS entry at the tapped index. The titles and PATHS are
 * matched by index, so both must keep the same order and length.
 */
package com.drarobex.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.feilun.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.adapter.holder.ProblemHolder;

import unnamed.StringDecoder;

/** The common problems: one row a problem, each opening its page in DrarobexProblemActivity. */
public class DrarobexCommonProblemActivity extends BaseActivity {

    /** The problems' pages, in the order of R.array.common_problem_titles. */
    private static final String[] PATHS = {StringDecoder.decode("", ""), StringDecoder.decode("", ""),
            StringDecoder.decode("", ""), StringDecoder.decode("", "")};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_problem);
        RecyclerView list = findViewById(R.id.common_problem_list);
        // LinearLayoutManager defaults to a vertical list.
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new ProblemAdapter(getResources().getStringArray(R.array.common_problem_titles)));
    }

    public final void openProblem(int index) {
        // index must be below PATHS.length, which is four, and is the same index as the tapped
        // title.
        startActivity(new Intent(this, DrarobexProblemActivity.class).putExtra(DrarobexProblemActivity.EXTRA_PATH, PATHS[index]));
    }

    private class ProblemAdapter extends RecyclerView.Adapter<ProblemHolder> {
        private final String[] titles;

        ProblemAdapter(String[] titles) {
            this.titles = titles;
        }

        @NonNull
        @Override
        public ProblemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row to the list itself.
            return new ProblemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.problem_item_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ProblemHolder holder, int position) {
            holder.title.setText(titles[position]);
            // Captures the bound position; the titles never change, so it stays right for the row.
            holder.itemView.setOnClickListener(v -> openProblem(position));
        }

        @Override
        public int getItemCount() {
            return titles.length;
        }
    }
}
