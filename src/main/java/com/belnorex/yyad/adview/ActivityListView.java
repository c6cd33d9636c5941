/*
 * Shows a vertical list of activity ads, each row with a theme header, a banner image, a title,
 * participant avatars, a participant count and a status line, plus a footer button that expands a
 * shortened list. bind sorts the incoming list, keeps it in activities, and gives the adapter
 * either all of it or its first showCount items; the footer button later gives the adapter the
 * full list. Each row bind starts an image load tagged with the adapter and a participation
 * request whose task is remembered weakly in pendingLoads. Detaching from the window cancels both,
 * and attaching again rebinds every row so the loads restart. Regaining window focus refreshes
 * only the participation part of each row through a payload bind.
 */
package com.belnorex.yyad.adview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnorex.yyad.AdItemView;
import com.belnorex.yyad.AdManager;
import com.belnorex.yyad.AdUtils;
import com.belnorex.yyad.R;
import com.belnorex.yyad.addata.ActivityData;
import com.belnorex.yyad.model.ActivityParticipation;
import com.belnorex.yyad.model.ApiResponse;
import com.belnorex.yyad.utils.JsonRequestTask;
import com.belnorex.yyad.utils.ParallelAsyncTask;
import com.belnorex.yyad.utils.TypeToken;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ActivityListView extends LinearLayout implements AdItemView<ActivityData> {
    private ActivityAdapter adapter;
    private View moreButton;
    /**
     * Full sorted list from the last non-empty bind; the footer button shows all of it, while the
     * adapter may hold only a prefix.
     */
    private List<ActivityData> activities;
    /**
     * Weak handles to participation requests started since the last detach, so finished tasks can
     * be collected while still cancellable; entries are removed only in onDetachedFromWindow.
     */
    private List<WeakReference<ParallelAsyncTask>> pendingLoads = new ArrayList<>();

    public ActivityListView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Nested scrolling is off so an outer scrolling parent moves this wrap_content list as one
        // block instead of the list scrolling on its own.
        recyclerView.setNestedScrollingEnabled(false);
        adapter = new ActivityAdapter(this);
        recyclerView.setAdapter(adapter);
        addView(recyclerView);

        // The footer is inflated without attaching and then added after the list, so it sits below
        // the rows.
        moreButton = LayoutInflater.from(context).inflate(R.layout.ad_list_foot_more, this, false);
        addView(moreButton);

        moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the shown prefix with the whole list kept by bind and hides the button;
                // the button only reappears when a later bind shortens the list again.
                adapter.setActivities(activities);
                moreButton.setVisibility(GONE);
            }
        });
    }

    @Override
    public void bind(List<ActivityData> activities, String adPos, String showCount) {
        // adPos is passed on before the empty check so rows styled later use it; a null or empty
        // list hides the whole view but leaves the adapter's previous rows, because setActivities
        // ignores empty input.
        adapter.setAdPos(adPos);
        if (activities != null && !activities.isEmpty()) {
            setVisibility(VISIBLE);
            // Sorts the caller's list in place by ActivityData's natural order, so the first
            // showCount items in that order are the ones shown.
            Collections.sort(activities);
            this.activities = activities;
            if (!TextUtils.isEmpty(showCount)) {
                // showCount must parse as an int. Example: 5 items with showCount "3" shows items
                // 0 to 2 and the footer, while "0", "-1" or "5" and above show all five and hide
                // the footer.
                int count = Integer.valueOf(showCount);
                if (count > 0 && count < activities.size()) {
                    // subList is a view of the caller's list, but setActivities copies its
                    // elements into the adapter's own list.
                    adapter.setActivities(activities.subList(0, count));
                    moreButton.setVisibility(VISIBLE);
                } else {
                    adapter.setActivities(activities);
                    moreButton.setVisibility(GONE);
                }
            } else {
                adapter.setActivities(activities);
                moreButton.setVisibility(GONE);
            }
        } else {
            setVisibility(GONE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Rebinds all rows so the image loads and participation requests cancelled on the previous
        // detach start again.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Image loads were started with the adapter as their tag, so this one call cancels every
        // row's load.
        AdManager.getModuleAdapter().cancelLoadImageByTag(adapter);
        if (pendingLoads.size() > 0) {
            // Cancels requests still running, interrupting them if needed, so their callbacks
            // don't update rows of a detached view; tasks already collected leave a null
            // reference, which is skipped.
            for (WeakReference<ParallelAsyncTask> ref : pendingLoads) {
                ParallelAsyncTask task = ref.get();
                if (task != null)
                    task.cancel(true);
                ref.clear();
            }
            pendingLoads.clear();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Payload 0 sends each row down bindHolderWithPayloads' partial path, which only reloads
        // participation data, so counts and status refresh when the window regains focus without
        // reloading images.
        if (hasWindowFocus && adapter != null) {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                adapter.notifyItemChanged(i, 0);
            }
        }
        super.onWindowFocusChanged(hasWindowFocus);
    }

    private class ActivityAdapter extends RecyclerView.Adapter<ActivityViewHolder> {

        /**
         * The adapter's own copy of the rows being shown, filled only through setActivities.
         */
        private List<ActivityData> activities = new ArrayList<>();
        private Context context;
        private View parentView;
        private String adPos;

        ActivityAdapter(View parentView) {
            this.context = parentView.getContext();
            this.parentView = parentView;
        }

        void setAdPos(String adPos) {
            this.adPos = adPos;
        }

        /**
         * Null or empty input is ignored and the current rows stay; otherwise the rows are
         * replaced by a copy and every item rebinds.
         */
        public void setActivities(List<ActivityData> activities) {
            if (null == activities || activities.size() <= 0) {
                return;
            }
            this.activities.clear();
            this.activities.addAll(activities);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ActivityViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull ActivityViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        @Override
        public void onBindViewHolder(@NonNull ActivityViewHolder holder, int position, @NonNull List<Object> payloads) {
            bindHolderWithPayloads(holder, position, payloads);
        }

        @Override
        public int getItemCount() {
            return activities.size();
        }

        @NonNull
        public ActivityViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(context).inflate(R.layout.ad_activity_view, parent, false);
            final ActivityViewHolder holder = new ActivityViewHolder(v);
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is -1 while the holder has no current position, for
                    // example during a pending layout, so clicks at that moment are dropped.
                    int position = holder.getAdapterPosition();
                    if (position < 0 || position >= activities.size()) {
                        return;
                    }
                    ActivityData item = activities.get(position);
                    String url = item.getUrl();
                    // Routing by URL prefix: "jz" URLs become an in-app jump intent, "intent" URLs
                    // are parsed into an Intent, and anything else opens the ad through AdManager
                    // with its title and image for sharing; an empty URL makes the click do
                    // nothing.
                    if (!TextUtils.isEmpty(url)) {
                        if (url.startsWith("jz")) {
                            Intent naviIntent = AdUtils.parseJumpActivityUri(context, Uri.parse(url));
                            context.startActivity(naviIntent);
                        } else if (url.startsWith("intent")) {
                            Intent intent = AdUtils.uriToIntent(url);
                            // Adding the browsable category and clearing the component and
                            // selector makes the intent resolve by its action, data and categories
                            // to an activity that declares itself browsable, rather than naming a
                            // target class.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            try {
                                context.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                AdManager.logE("no activity for " + url, e);
                            }
                        } else {
                            AdManager.openAdAndShare(context, item, item.getActivityTitle(), item.getImageUrl());
                        }
                    }
                }
            });
            return holder;
        }

        public void bindHolder(@NonNull final ActivityViewHolder holder, int position) {
            // The passed position is overwritten with the holder's current adapter position.
            position = holder.getAdapterPosition();
            final ActivityData item = activities.get(position);
            holder.themeTitle.bind(item, adPos);
            final String imgUrl = item.getImageUrl();
            // Cancels any load still pending on this recycled ImageView so an older item's image
            // cannot arrive after the new one.
            AdManager.getModuleAdapter().cancelLoadImage(holder.image);
            // Loads with a placeholder and tags the load with this adapter so it can be cancelled
            // in bulk on detach; once the image is loaded, AdManager.updateImgHeight adjusts the
            // view's height.
            AdManager.getModuleAdapter().loadImageToView(imgUrl, holder.image, R.drawable.bg_img_place_holder, this, 0f, new Runnable() {
                @Override
                public void run() {
                    AdManager.updateImgHeight(holder.image);
                }
            });
            holder.title.setText(item.getActivityTitle());
            loadParticipants(holder, item);
            // Rows in the service ad position get fixed text colors; other positions keep the
            // colors from the row layout.
            if (TextUtils.equals(adPos, AdManager.getServiceAdPos())) {
                holder.title.setTextColor(ContextCompat.getColor(context, R.color.text_primary));
                holder.count.setTextColor(ContextCompat.getColor(context, R.color.text_second));
                holder.status.setTextColor(ContextCompat.getColor(context, R.color.text_other));
            }
        }

        public void bindHolderWithPayloads(@NonNull final ActivityViewHolder holder, int position, @NonNull List<Object> payloads) {
            // An empty payload list means a full rebind; any payload, such as the 0 sent when
            // focus returns, only refreshes participation.
            if (payloads.isEmpty()) {
                bindHolder(holder, position);
            } else {
                ActivityData item = activities.get(position);
                loadParticipants(holder, item);
            }
        }

        private void loadParticipants(final ActivityViewHolder holder, final ActivityData item) {
            // The anonymous TypeToken subclass keeps the generic type
            // ApiResponse<ActivityParticipation> at runtime so the response JSON is parsed into
            // it.
            Type type = new TypeToken<ApiResponse<ActivityParticipation>>() {
            }.getType();
            String url = AdManager.getDomain() + "/api/activity/query_activityParticipateState";
            Map<String, String> params = new HashMap<>(4);
            // One request per bind, keyed by the item's projectId.
            params.put("projectId", item.getProjectId());
            JsonRequestTask<ApiResponse<ActivityParticipation>> task = new JsonRequestTask<ApiResponse<ActivityParticipation>>(type, url, params) {
                @Override
                protected void onPostExecute(ApiResponse<ActivityParticipation> response) {
                    if (!response.isSuccess()) {
                        AdManager.logE("getActivityParticipateState failed->code=" + response.getCode() + ";desc=" + response.getDesc(), null);
                    } else {
                        // The holder may have been recycled for another item while the request
                        // ran, so the result is applied only if the holder still sits at a valid
                        // position holding this same item object, compared by identity.
                        int position = holder.getAdapterPosition();
                        if (position >= 0 && position < ActivityAdapter.this.activities.size()
                                && ActivityAdapter.this.activities.get(position) == item) {
                            bindParticipants(holder, response.getData());
                        }
                    }
                }

                @Override
                protected void onError(Throwable error) {
                    AdManager.logE("getActivityParticipateState failed", error);
                }
            };
            task.execute();
            // Tracked weakly after it starts so onDetachedFromWindow can cancel it.
            pendingLoads.add(new WeakReference<ParallelAsyncTask>(task));
        }

        private void bindParticipants(final ActivityViewHolder holder, ActivityParticipation data) {
            List<CircleImageView> imageViews = Arrays.asList(holder.imageOne, holder.imageTwo, holder.imageThree, holder.imageMore);
            List<String> images = data.getAvatars();
            int participates = data.getParticipantCount();
            // showSize is the larger of the avatar count and the participant count; for example, 2
            // avatars with 5 participants gives 5.
            int showSize = Math.max(images.size(), participates);
            for (int i = 0; i < imageViews.size(); i++) {
                CircleImageView imageView = imageViews.get(i);
                // The first three slots show when showSize exceeds their index; the last slot
                // tests i - 1, so it shows whenever the third does. Traces: showSize 2 shows slots
                // 0 and 1 and hides 2 and 3, showSize 3 or more shows all four, and 0 hides all of
                // them.
                if (i < imageViews.size() - 1) {
                    imageView.setVisibility(showSize > i ? VISIBLE : GONE);
                } else {
                    imageView.setVisibility(showSize > i - 1 ? VISIBLE : GONE);
                }
                // Images are loaded, through AdUtils.fillImgUrl with the ic_touxiang placeholder,
                // only into slots that have an avatar URL, so a visible slot beyond the avatar
                // list keeps whatever image it had. With 2 avatars and showSize 5, slots 0 and 1
                // load while slots 2 and 3 are shown unchanged.
                if (i < showSize && i < images.size()) {
                    AdManager.getModuleAdapter().cancelLoadImage(imageView);
                    AdManager.getModuleAdapter().loadImageToView(AdUtils.fillImgUrl(images.get(i)), imageView, R.drawable.ic_touxiang, this);
                }
            }
            // The count text uses the participant count from the response, not showSize, formatted
            // in the default locale.
            holder.count.setText(String.format(Locale.getDefault(), "%d人正在参与活动", participates));
            //活动状态0：未开始1：报名中2：进行中3：已结束
            switch (data.getStatus()) {
                case 0:
                    holder.status.setText("活动未开始");
                    break;
                case 1:
                    holder.status.setText("活动报名中");
                    break;
                case 2:
                    holder.status.setText("活动进行中");
                    break;
                case 3:
                    holder.status.setText("活动已结束");
                    break;
            }
        }
    }

    /**
     * Caches the child views of one inflated ad_activity_view row so each bind avoids repeating
     * the lookups.
     */
    private static class ActivityViewHolder extends RecyclerView.ViewHolder {
        AdThemeTitle themeTitle;
        ImageView image;
        TextView title;
        CircleImageView imageOne;
        CircleImageView imageTwo;
        CircleImageView imageThree;
        CircleImageView imageMore;
        TextView count;
        TextView status;

        ActivityViewHolder(View view) {
            super(view);
            themeTitle = (AdThemeTitle) view.findViewById(R.id.theme_title);
            image = (ImageView) view.findViewById(R.id.image);
            title = (TextView) view.findViewById(R.id.title);
            imageOne = (CircleImageView) view.findViewById(R.id.image_one);
            imageTwo = (CircleImageView) view.findViewById(R.id.image_two);
            imageThree = (CircleImageView) view.findViewById(R.id.image_three);
            imageMore = (CircleImageView) view.findViewById(R.id.image_more);
            count = (TextView) view.findViewById(R.id.count);
            status = (TextView) view.findViewById(R.id.status);
        }
    }
}
