/*
 * Shows an invitation leaderboard: a horizontal strip of month keys with a final total slot, a
 * top-three block, and a list for the remaining ranks. onCreate builds the views, then
 * loadRank(null) fetches the default ranking. Each successful response goes through showRank,
 * which fills the top three and the list and, while the month strip is still empty, fills it and
 * marks its last month. Tapping a month sets isTotalRank and calls loadRank with that key; the
 * flag is set before the request because showRank reads it to decide whether to show the days-left
 * line.
 */
package com.lormevio.accounting.jz.invite;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BaseRecyclerAdapter;
import com.lormevio.accounting.adapter.BaseViewHolder;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.RankInfo;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.ImageTransforms;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the leaderboard screen and handles the retry tap, with two nested adapters for ranks past
 * third place and for the month strip.
 */
public class InviteTopListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Looked up once in initViews; the network callbacks and showRank find every child view
     * through it.
     */
    private View rootView;
    private MonthAdapter monthAdapter;
    private RankAdapter rankAdapter;
    /**
     * True only after the total slot, key "0000-00", is tapped; it selects the tracking event and
     * whether the days-left line is shown.
     */
    private boolean isTotalRank;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_top_list);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        initViews();
        showProgress();
        // Keeps a tap outside the progress view from dismissing it while the first request runs.
        setProgressCanceledOnTouchOutside(false);
        // A null month asks for the default ranking. It is called only after initViews,
        // because the callbacks use rootView and both adapters.
        loadRank(null);

    }

    /**
     * Logs which ranking is viewed, then requests the ranking for the given month key. Both
     * callbacks reveal page_container and dismiss the progress. Only a successful response shows
     * nested_page_ok and passes its data to showRank.
     */
    private void loadRank(@Nullable String month) {
        if (isTotalRank) {
            EventTracker.onEvent(InviteTopListActivity.this, "click_total_rank", "查看总榜");
        } else {
            EventTracker.onEvent(InviteTopListActivity.this, "click_month_rank", "查看月榜");
        }

        addDisposable(JZApp.getJzNetApi().getInviteRank(month)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<RankInfo>>() {
                    @Override
                    public void accept(ApiResponse<RankInfo> response) throws Exception {
                        ViewFinder.find(rootView, R.id.page_container).setVisibility(View.VISIBLE);
                        dismissProgress();
                        if (response.isSuccess()) {
                            ViewFinder.find(rootView, R.id.nested_page_ok).setVisibility(View.VISIBLE);
                            showRank(response.getData());
                        } else {
                            ViewFinder.find(rootView, R.id.nested_page_ok).setVisibility(View.GONE);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        ViewFinder.find(rootView, R.id.page_container).setVisibility(View.VISIBLE);
                        dismissProgress();
                        // A network error hides the content block the same way an unsuccessful
                        // response does; the error is only logged.
                        ViewFinder.find(rootView, R.id.nested_page_ok).setVisibility(View.GONE);
                        logger.d("getMonthRank net failed ", throwable);
                    }
                }));
    }

    /**
     * Rebuilds the whole ranking display from one response, so stale rows and slots from a
     * previous month are replaced or hidden.
     */
    private void showRank(RankInfo rankInfo) {
        TextView tvRemain = (TextView) ViewFinder.find(rootView, R.id.tv_left_day);
        // INVISIBLE rather than GONE keeps the line's space in the layout when a monthly ranking
        // is shown.
        tvRemain.setVisibility(isTotalRank ? View.VISIBLE : View.INVISIBLE);
        if (isTotalRank) {
            final String remainDays = String.valueOf(rankInfo.getDaysLeft());
            StringBuffer sb = new StringBuffer();
            sb.append("距总榜结果日（");
            sb.append(rankInfo.getResultDate());
            sb.append("）还有  ");
            sb.append(remainDays);
            sb.append("  天");
            SpannableString builder = new SpannableString(sb);
            // Colors the day count through the end of the text but not the final "天". For 12 days
            // the text ends in "还有  12  天", so the span runs from the "1" over "12  " and stops
            // before the last character.
            builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_third)), sb.indexOf(remainDays), sb.length() - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            tvRemain.setText(builder);
        }

        final List<RankInfo.RankItem> items = rankInfo.getItems();
        if (items != null && items.size() > 0) {
            ViewFinder.find(rootView, R.id.ll_top3).setVisibility(View.VISIBLE);
            ViewFinder.find(rootView, R.id.ll_rank_empty).setVisibility(View.GONE);
            // Index i of containers, headIds, nameIds and beanIds all refer to the i-th ranked
            // entry, so the four arrays must stay in the same order.
            final int[] containers = new int[]{R.id.rl_top1, R.id.rl_top2, R.id.rl_top3};
            LinearLayout containerTop = (LinearLayout) findViewById(R.id.ll_top3);

            View container1 = findViewById(containers[0]);
            View container2 = findViewById(containers[1]);
            View container3 = findViewById(containers[2]);
            container1.setVisibility(View.VISIBLE);
            container2.setVisibility(View.VISIBLE);
            container3.setVisibility(View.VISIBLE);

            // The three slots are detached and re-added so their visual order can change between
            // responses.
            containerTop.removeAllViews();
            // With three or more entries first place sits in the middle. With fewer, slots keep
            // 1,2,3 order and the unused ones are hidden; for example two entries leave slot 3
            // GONE.
            if (items.size() >= 3) {
                //2,1,3的形式展示
                containerTop.addView(container2);
                containerTop.addView(container1);
                containerTop.addView(container3);
            } else {
                //1,2,3的形式展示
                containerTop.addView(container1);
                containerTop.addView(container2);
                containerTop.addView(container3);
                container2.setVisibility(items.size() >= 2 ? View.VISIBLE : View.GONE);
                container3.setVisibility(items.size() >= 3 ? View.VISIBLE : View.GONE);
            }

            final int[] headIds = new int[]{R.id.head1, R.id.head2, R.id.head3};
            final int[] nameIds = new int[]{R.id.name1, R.id.name2, R.id.name3};
            final int[] beanIds = new int[]{R.id.bean1, R.id.bean2, R.id.bean3};
            // Fills at most three slots, stopping early when the list is shorter.
            for (int i = 0; i < containers.length && i < items.size(); i++) {
                RankInfo.RankItem rank = items.get(i);
                ViewFinder.find(rootView, containers[i]).setVisibility(View.VISIBLE);
                TextView tvName = (TextView) ViewFinder.find(rootView, nameIds[i]);
                tvName.setText(rank.getNickname());

                TextView tvBean = (TextView) ViewFinder.find(rootView, beanIds[i]);
                tvBean.setText(rank.getBeans() + "豆");

                ImageView ivHead = (ImageView) ViewFinder.find(rootView, headIds[i]);
                // The same class tag as the list rows lets all avatar loads on this screen be
                // grouped through Picasso by that tag.
                Picasso.with(this)
                        .load(AppUtils.prependWebHost(rank.getAvatarUrl()))
                        .error(R.drawable.ic_touxiang)
                        .transform(new ImageTransforms.CircleTransform())
                        .tag(getClass())
                        .into(ivHead);
            }

            //更新其它名次
            if (items.size() > 3) {
                // Entries after the first three go to the list; a ten-entry response gives seven
                // rows.
                List<RankInfo.RankItem> rankList = items.subList(3, items.size());
                rankAdapter.bindItems(rankList);
                ViewFinder.find(rootView, R.id.rv_list_10).setVisibility(View.VISIBLE);
            } else {
                ViewFinder.find(rootView, R.id.rv_list_10).setVisibility(View.GONE);
                rankAdapter.clear();
            }
        } else {
            ViewFinder.find(rootView, R.id.ll_top3).setVisibility(View.GONE);
            ViewFinder.find(rootView, R.id.ll_rank_empty).setVisibility(View.VISIBLE);
            ViewFinder.find(rootView, R.id.rv_list_10).setVisibility(View.GONE);
            rankAdapter.clear();
        }

        // The month strip is filled only while it has no data, so later responses do not reset it.
        // Selecting the last key through selectPosition only marks it and scrolls to it; it does
        // not call the listener, so no second request is made.
        if (!monthAdapter.hasData()) {
            //更新月份
            List<String> monthKeys = rankInfo.getMonthKeys();
            if (monthKeys != null && monthKeys.size() > 0) {
                monthAdapter.setData(monthKeys);
                monthAdapter.selectPosition(monthKeys.size() - 1);
            }
        }
    }

    /**
     * Sets up rootView, the retry click, and both lists, so it must run
     * before any call to loadRank.
     */
    private void initViews() {
        rootView = findViewById(R.id.rootview);
        // The error view acts as a retry button, handled in onClick.
        ViewFinder.find(rootView, R.id.page_err).setOnClickListener(this);
        RecyclerView rvContent = (RecyclerView) ViewFinder.find(rootView, R.id.rv_list_10);
        rvContent.setLayoutManager(new LinearLayoutManager(this));
        // Each row in the ranks list gets a 15 dp gap below it.
        rvContent.setHasFixedSize(true);
        final int padding = AppUtils.dpToPx(this, 15.0F);
        rvContent.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.bottom = padding;
            }
        });
        // Turned off so this list does not scroll on its own inside its scrolling parent.
        rvContent.setNestedScrollingEnabled(false);
        rankAdapter = new InviteTopListActivity.RankAdapter(this);
        rvContent.setAdapter(rankAdapter);

        RecyclerView rvMonth = (RecyclerView) ViewFinder.find(rootView, R.id.rv_month);
        rvMonth.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        monthAdapter = new MonthAdapter(rvMonth, new MonthAdapter.OnMonthSelectListener() {
            @Override
            public void onMonthSelected(String month) {
                // The total slot reports the key "0000-00"; every other key is a month and clears
                // the flag.
                isTotalRank = "0000-00".equals(month);
                loadRank(month);
            }
        });
        rvMonth.setAdapter(monthAdapter);
    }

    @Override
    protected boolean isStatusBarTintEnabled() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // While the first load's progress is showing, back closes the progress and finishes the
        // screen before the default handling runs.
        if (isProgressShowing()) {
            dismissProgress();
            finish();
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.page_err:
                // Retrying requests the default ranking and leaves isTotalRank as it was.
                loadRank(null);
                break;
        }
    }

    /**
     * Binds ranks past third place; each row shows the entry's own rank number rather than its
     * list position.
     */
    private static class RankAdapter extends BaseRecyclerAdapter<RankInfo.RankItem> {

        public RankAdapter(Context context) {
            super(context);
        }

        @Override
        public int getItemLayoutId(int viewType) {
            return R.layout.item_invite_rank;
        }

        @Override
        public void bindItem(BaseViewHolder holder, RankInfo.RankItem item, int pos) {
            holder.setText(R.id.tv_rank, item.getRank() + "");
            holder.setText(R.id.card_p1_name, item.getNickname());
            holder.setText(R.id.tv_bean, item.getBeans() + "豆");

            ImageView head = (ImageView) holder.findView(R.id.iv_head);
            Picasso.with(context)
                    .load(AppUtils.prependWebHost(item.getAvatarUrl()))
                    .transform(new ImageTransforms.CircleTransform())
                    .tag(InviteTopListActivity.class)
                    .into(head);
        }
    }

    /**
     * Lists the month keys plus one extra total slot at position items.size(). The selection is
     * held in selectedPosition and redrawn by notifying the whole data set.
     */
    private static class MonthAdapter extends RecyclerView.Adapter {

        /**
         * -1 means no slot is marked yet.
         */
        private int selectedPosition = -1;
        private List<String> items = new ArrayList<>();
        private OnMonthSelectListener listener;
        /**
         * Kept so selectPosition can scroll and so item widths can be derived from the strip's
         * width.
         */
        private RecyclerView recyclerView;
        private Context context;

        public MonthAdapter(RecyclerView recyclerView, OnMonthSelectListener listener) {
            this.recyclerView = recyclerView;
            this.context = recyclerView.getContext();
            this.listener = listener;
        }

        public void setData(List<String> data) {
            items.clear();
            items.addAll(data);
            notifyDataSetChanged();
        }

        public boolean hasData() {
            return items.size() > 0;
        }

        public void selectPosition(int position) {
            // A position past the month keys, including the total slot, is ignored.
            if (position < items.size()) {
                recyclerView.scrollToPosition(position);
                selectedPosition = position;
                notifyDataSetChanged();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_month_invite, parent, false);
            // Width is read when each holder is created, so it depends on the strip having been
            // laid out by then.
            final int parentWidth = recyclerView.getWidth() - recyclerView.getPaddingLeft() - recyclerView.getPaddingRight();

            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            // With one to four months every slot, the total included, shares the width evenly;
            // three months give four slots of a quarter width each. Five or more months give a
            // fifth of the width per slot, so the strip scrolls.
            if (items.size() > 0 && items.size() < 5) {
                layoutParams.width = parentWidth / (items.size() + 1);
            } else {
                layoutParams.width = parentWidth / 5;
            }
            itemView.setLayoutParams(layoutParams);

            final MonthAdapter.MonthViewHolder viewHolder = new MonthAdapter.MonthViewHolder(itemView);
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the slot that is already marked does nothing, so the same ranking is
                    // not requested twice.
                    final int adpPosition = viewHolder.getAdapterPosition();
                    if (selectedPosition != adpPosition) {
                        selectedPosition = adpPosition;
                        notifyDataSetChanged();

                        if (listener != null) {
                            if (adpPosition >= 0 && adpPosition < items.size()) {
                                final String month = items.get(adpPosition);
                                listener.onMonthSelected(month);
                            } else if (adpPosition > 0) {
                                listener.onMonthSelected("0000-00");
                            }
                        }
                    }
                }
            });
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final MonthAdapter.MonthViewHolder viewHolder = (MonthViewHolder) holder;
            // The extra last position is labelled as the total and shows no year.
            if (position == items.size()) {
                viewHolder.monthText.setText("合计");
                viewHolder.yearText.setVisibility(View.GONE);
            } else {
                final String month = items.get(position);
                // The last two characters of the key give the month number. When it is 1, the
                // first four characters are shown above it as the year, so the year appears only
                // at the start of each year.
                final int num = Integer.valueOf(month.substring(month.length() - 2));
                viewHolder.yearText.setVisibility(num == 1 ? View.VISIBLE : View.GONE);
                if (num == 1) {
                    viewHolder.yearText.setVisibility(View.VISIBLE);
                    viewHolder.yearText.setText(month.substring(0, 4));
                }
                viewHolder.monthText.setText(num + "月");
            }
            viewHolder.indicator.setVisibility(position != selectedPosition ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            // One more than the keys, for the total slot, so even with no keys one slot is shown.
            return items.size() + 1;
        }

        /**
         * Receives the key of a newly tapped slot, either a month key or "0000-00" for the total.
         */
        interface OnMonthSelectListener {
            void onMonthSelected(String month);
        }

        /**
         * Holds the views of one slot: the selection marker, the year label and the month label.
         */
        public class MonthViewHolder extends RecyclerView.ViewHolder {
            ImageView indicator;
            TextView yearText;
            TextView monthText;

            public MonthViewHolder(View itemView) {
                super(itemView);
                indicator = (ImageView) itemView.findViewById(R.id.iv_indicator);
                yearText = (TextView) itemView.findViewById(R.id.tv_year);
                monthText = (TextView) itemView.findViewById(R.id.tv_month);
            }
        }
    }
}
