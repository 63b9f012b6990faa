/*
 * Shows the user's score and a paged list of score entries loaded by the "getScoreList" request.
 * The scores list is shared by the adapter and onLoadData, and ParamUtils.pageParam builds the
 * paging parameters from it. ListViewWarp calls onLoadData for pull-to-refresh and for load-more.
 * Paging stops once the list holds at least the server's total.
 */
package com.renlario.hyapp.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlario.hyapp.R;
import com.renlario.hyapp.model.Score;
import com.renlario.hyapp.model.ScoresR;
import com.renlario.hyapp.net.Callback;
import com.renlario.hyapp.utils.ParamUtils;
import com.renlario.hyapp.view.ListViewWarp;
import com.sin.android.sinlibs.adapter.SimpleListAdapter;
import com.sin.android.sinlibs.adapter.SimpleViewInitor;

import java.util.ArrayList;
import java.util.List;

public class ScoreActivity extends BaseActivity {
    private TextView getScoreTextView;
    private List<Score> scores = new ArrayList<>();
    private SimpleListAdapter scoreAdapter = null;
    /**
     * Inflates item_score only when no recycled row is passed, then lets the view render fill the
     * row from the Score object.
     */
    private SimpleViewInitor scoreinitor = new SimpleViewInitor() {
        @Override
        public View initView(Context context, int position, View view, ViewGroup viewGroup, Object o) {
            Score sc = (Score) o;
            if (view == null)
                view = LinearLayout.inflate(context, R.layout.item_score, null);

            getViewRender().renderView(view, sc);
            return view;
        }
    };
    ListViewWarp lvp = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_score);

        setTitle(R.string.score_detail);
        initHead(R.mipmap.head_back, 0);

        getScoreTextView = (TextView) findViewById(R.id.tv_getscore);

        getScoreTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        scoreAdapter = new SimpleListAdapter(this, scores, scoreinitor);
        SwipeRefreshLayout rootView = (SwipeRefreshLayout) findViewById(R.id.srl_listview);
        lvp = new ListViewWarp(this, scoreAdapter, new ListViewWarp.WarpHandler() {
            @Override
            public boolean onRefresh() {
                onLoadData(true);
                return true;
            }

            @Override
            public boolean onLoadMore() {
                onLoadData(false);
                return true;
            }
        }, rootView);
        lvp.getRootView();

        // The first page is requested only after lvp is built, because the callback uses lvp.
        onLoadData(true);

        TextView tv_score = (TextView) findViewById(R.id.tv_score);
        tv_score.setText(getUser_2().score + "");
    }

    void onLoadData(final boolean isRefresh) {
        getRequestContext().add("getScoreList", new Callback<ScoresR>() {
            @Override
            public boolean callback(ScoresR o) {
                if (o != null && o.isSuccess()) {

                    // A refresh replaces the list, while load-more appends the new page after the
                    // items already shown.
                    if (isRefresh) {
                        scores.clear();
                    }

                    scores.addAll(o.data.items);
                    scoreAdapter.notifyDataSetChanged();

                    // Example: if loads add 10, 10 and 5 items against a total of 25, the third
                    // load reaches 25 and paging stops. With a total of 0 and nothing loaded, the
                    // else branch shows the no-data text.
                    if (scores.size() >= o.data.total) {
                        if (scores.size() > 0) {
                            lvp.setNoMoreText(getString(R.string.nomore));
                            lvp.setNoMoreText("");
                            lvp.setNoMore(true);
                        } else {
                            lvp.setNoMoreText(getString(R.string.nodata));
                            lvp.setNoMore(true);
                        }
                    }
                }
                // Cleared after every response that reaches the callback, failed ones included, so
                // the refresh spinner does not stay on.
                lvp.setRefreshing(false);
                return false;
            }
        }, ScoresR.class, ParamUtils.pageParam(scores, isRefresh));
    }
}
