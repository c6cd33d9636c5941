/*
 * Shows the consumption analysis for one activity and lets the user share a snapshot of it as an
 * image. onCreateView reads the activity id, reuses or inflates the root view, fills the user
 * header, then calls bindData. If the analysis field is still null, bindData calls loadData, which
 * requests it from the network API, stores the result and calls bindData again. bindData fills the
 * totals and calls bindTypeItem for the three spending categories, indexes 0 to 2. The share
 * button renders captureShareBitmap to a cached JPEG and opens PublishCommentActivity with that
 * file.
 */
package com.lormevio.accounting.jz.analyse;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.ConsumeAnalysis;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ImageTransforms;
import com.lormevio.accounting.util.ToastUtil;
import com.lormevio.accounting.jz.BaseFragment;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.PublishCommentActivity;
import com.lormevio.accounting.ui.AnalyseCompareProgressView;
import com.lormevio.accounting.ui.AnalyseMoneyProgressView;
import com.lormevio.accounting.ui.AnalyseTypeProgressView;
import com.lormevio.accounting.ui.JZImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;

public class FragmentAnalyseResult extends BaseFragment {

    /**
     * onCreateView throws when the "activityId" argument is missing or empty, so instances must
     * come from this factory.
     */
    public static FragmentAnalyseResult newInstance(String activityId) {
        FragmentAnalyseResult fragment = new FragmentAnalyseResult();
        Bundle args = new Bundle();
        args.putString("activityId", activityId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Re-read from the arguments on every onCreateView call, and used both for the analysis
     * request and for the share intent.
     */
    private String activityId;
    /**
     * Kept across view recreation, so a returning fragment shows the same view tree and bound data
     * instead of inflating a new one.
     */
    private View rootView;
    /**
     * Stays null until loadData succeeds; once it is set, bindData fills the views directly and
     * sends no new request.
     */
    private ConsumeAnalysis analysis;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The assignment sits inside the condition, so activityId is set before the emptiness
        // check; a null or empty value throws.
        if (getArguments() == null || TextUtils.isEmpty((activityId = getArguments().getString("activityId")))) {
            throw new RuntimeException("no arg found!, please use getInstance() method to create fragment");
        }

        // A retained view may still be attached to its old container, and Android will not add a
        // view that already has a parent, so it is detached first.
        if (rootView != null) {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_analyse_result, container, false);
        }

        bindUserInfo();

        bindData();

        View vShare = ViewFinder.findView(rootView, R.id.share_to_activity);
        vShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share();
            }
        });

        return rootView;
    }

    /**
     * The two branches meet because loadData calls back into this method after a successful
     * response; with analysis already set, only the else branch runs.
     */
    private void bindData() {

        if (analysis == null) {
            loadData();
        } else {
            TextView vTotalOutMoney = ViewFinder.findView(rootView, R.id.total_out_money);
            TextView vTotalInMoney = ViewFinder.findView(rootView, R.id.total_in_money);
            TextView vTotalLeftMoney = ViewFinder.findView(rootView, R.id.total_left_money);
            AnalyseMoneyProgressView vTotalStatus = ViewFinder.findView(rootView, R.id.total_status_chart);
            TextView vTypeDesc = ViewFinder.findView(rootView, R.id.type_progress_hint);
            TextView vGoodAnalyse = ViewFinder.findView(rootView, R.id.analyse_record);

            vTotalOutMoney.setText(AppUtils.formatMoneyGrouped(analysis.getTotalExpand()));
            vTotalInMoney.setText(AppUtils.formatMoneyGrouped(analysis.getTotalIncome()));
            // Income minus expense, so the remaining amount is negative whenever spending exceeds
            // income.
            vTotalLeftMoney.setText(AppUtils.formatMoneyGrouped(analysis.getTotalIncome() - analysis.getTotalExpand()));

            vTotalStatus.setProgress(analysis.getAnalysisResultRatio());

            vTypeDesc.setText(analysis.getAnalysisResult());
            // The ratio is scaled to 0-100 and truncated, e.g. 0.876 shows "87".
            vGoodAnalyse.setText(String.valueOf((int) (100 * analysis.getAnalysisResultRatio())));

            View vKewu = ViewFinder.findView(rootView, R.id.item_result_kewu);
            View vXindong = ViewFinder.findView(rootView, R.id.item_result_xindong);
            View vBiyao = ViewFinder.findView(rootView, R.id.item_result_biyao);

            // The same item layout is used three times; the index picks the branch in
            // bindTypeItem: 0 the first category, 1 the second, 2 the third.
            bindTypeItem(vKewu, 0);
            bindTypeItem(vXindong, 1);
            bindTypeItem(vBiyao, 2);
        }
    }

    /**
     * The rootView parameter shadows the field, so every lookup here is scoped to one category
     * item. Tapping the header toggles the detail section and turns the arrow to 180 degrees when
     * open and back to 0 when closed.
     */
    private void bindTypeItem(View rootView, final int type) {
        final Context context = rootView.getContext();

        final View vHeader = ViewFinder.findView(rootView, R.id.type_item_header_container);
        final View vDetail = ViewFinder.findView(rootView, R.id.type_item_detail_container);
        final View vArrow = ViewFinder.findView(rootView, R.id.expand_arrow);

        vHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (vDetail.getVisibility() == View.VISIBLE) {
                    vDetail.setVisibility(View.GONE);
                    vArrow.animate().rotation(0).start();
                } else {
                    vDetail.setVisibility(View.VISIBLE);
                    vArrow.animate().rotation(180).start();
                }
            }
        });

        // Holds the age, sex and region comparison ratios in that order; they are copied into
        // final locals below for the click listeners.
        final float[] values = new float[3];

        // ratio is the raw share of total expense and drives the level and progress bar; percent
        // is that share rounded to two decimals for the text.
        final float ratio, percent;
        final TypeStyle typeStyle;
        final String recommend;
        final String analyseLeadingText;

        if (type == 0) {
            typeStyle = TypeStyle.createKewu(context);
            double unnecessaryConsume = analysis.getUnnecessaryConsume();
            // The division is done in double, so a total expense of 0 yields NaN or Infinity
            // rather than an exception; findLevel then falls through to its last index.
            float v = (float) (unnecessaryConsume / analysis.getTotalExpand());
            ratio = v;
            percent = roundPercent(v);

            // compare data
            values[0] = analysis.getUnnecessaryConsumeVsAgeRatio();
            values[1] = analysis.getUnnecessaryConsumeVsSexRatio();
            values[2] = analysis.getUnnecessaryConsumeVsRegion();

            recommend = analysis.getUnnecessaryConsumeDesc();
            analyseLeadingText = "可有可无的消费：";
        } else if (type == 1) {
            typeStyle = TypeStyle.createXindong(context);
            double heartConsume = analysis.getHeartConsume();
            float v = (float) (heartConsume / analysis.getTotalExpand());
            ratio = v;
            percent = roundPercent(v);

            // compare data
            values[0] = analysis.getHeartConsumeVsAgeRatio();
            values[1] = analysis.getHeartConsumeVsSexRatio();
            values[2] = analysis.getHeartConsumeVsRegion();

            recommend = analysis.getHeartConsumeDesc();
            analyseLeadingText = "心动消费：";
        } else {
            typeStyle = TypeStyle.createBiyao(context);
            // The first two shares are rounded the same way as in the other branches so the third
            // can be derived from them.
            float biyaoPercent1 = roundPercent((float) (analysis.getUnnecessaryConsume() / analysis.getTotalExpand()));
            float biyaoPercent2 = roundPercent((float) (analysis.getHeartConsume() / analysis.getTotalExpand()));

            float v = (float) (1 - (analysis.getUnnecessaryConsume() + analysis.getHeartConsume()) / analysis.getTotalExpand());
            ratio = v;
            // Deriving from the rounded shares makes the three displayed percents add up to 100.
            // Example: shares 0.333 and 0.333 round to 0.33 and 0.33, giving 0.34 here, while
            // ratio stays 1 - 0.666 = 0.334.
            percent = roundPercent(1 - biyaoPercent1 - biyaoPercent2);

            // compare data
            values[0] = analysis.getNecessaryConsumeVsAgeRatio();
            values[1] = analysis.getNecessaryConsumeVsSexRatio();
            values[2] = analysis.getNecessaryConsumeVsRegion();

            recommend = analysis.getNecessaryConsumeDesc();
            analyseLeadingText = "必要消费：";
        }

        final AnalyseTypeProgressView vTypePercentProgress = ViewFinder.findView(rootView, R.id.type_percent_progress);
        TextView vPercentLevelText = ViewFinder.findView(rootView, R.id.percent_level);
        TextView vPercentDescText = ViewFinder.findView(rootView, R.id.percent_desc);
        TextView vPercentText = ViewFinder.findView(rootView, R.id.percent_val);

        final View vBiyaoHint = ViewFinder.findView(rootView, R.id.analyse_biyao_pg_hint);
        final AnalyseCompareProgressView vComparePercent = ViewFinder.findView(rootView, R.id.compare_percent_progress);
        final TextView vCompareToSameAge = ViewFinder.findView(rootView, R.id.compare_to_same_age);
        final TextView vCompareToSameSex = ViewFinder.findView(rootView, R.id.compare_to_same_sex);
        final TextView vCompareToSameLoc = ViewFinder.findView(rootView, R.id.compare_to_same_loc);
        final View vCompareArrow = ViewFinder.findView(rootView, R.id.compare_arrow);

        TextView vSuggestMessage = ViewFinder.findView(rootView, R.id.suggest_message);

        TextView vAnalyseHint = ViewFinder.findView(rootView, R.id.analyse_percent_hint);

        // Only the third category shows the extra hint, uses a different hint text and puts the
        // first text of its progress view on the right.
        if (type == 2) {
            vAnalyseHint.setText("百分比");
            vBiyaoHint.setVisibility(View.VISIBLE);
            vTypePercentProgress.setFirstTextGravityRight(true);
        } else {
            vAnalyseHint.setText("占比");
            vBiyaoHint.setVisibility(View.GONE);
            vTypePercentProgress.setFirstTextGravityRight(false);
        }

        // bind global view data
        GradientDrawable drawable = new GradientDrawable();
        // The level badge gets a 4dp rounded background in the category colour.
        drawable.setCornerRadius(AppUtils.dpToPx(context, 4));
        drawable.setColor(typeStyle.color);
        vPercentLevelText.setBackgroundDrawable(drawable);
        vPercentDescText.setText(analyseLeadingText);
        // findLevel returns 1 to 3 for a non-negative ratio, hence the -1. With positions {0, 0.2,
        // 0.7, 1}: 0.1 gives labels[0], 0.5 gives labels[1], and 0.8 or anything at or above 1
        // gives labels[2]. A negative ratio would return 0 and index -1, so ratio must not be
        // below 0.
        vPercentLevelText.setText(typeStyle.labels[findLevel(ratio, typeStyle.positions) - 1]);
        vPercentText.setText(((int) (100 * percent)) + "%");
        // progress
        vTypePercentProgress.setProgress(ratio);
        // Four positions and four colours describe the bar stops; the three faces and three labels
        // match the three bands between them.
        vTypePercentProgress.setProgressStyle(typeStyle.positions, typeStyle.colors, typeStyle.faceDrawables, typeStyle.labels);

        final int textPrimaryColor = context.getResources().getColor(R.color.skin_color_text_primary);
        final int textSecondColor = context.getResources().getColor(R.color.skin_color_text_second);

        // Local finals let the anonymous listeners read the values after this method returns.
        final float v1 = values[0];
        final float v2 = values[1];
        final float v3 = values[2];

        vCompareToSameAge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vCompareArrow.animate().x(vCompareToSameAge.getX()).start();

                // Adding 0.5 before the int cast rounds half up, e.g. 0.456 shows 46.
                String compareDesc = String.format(Locale.getDefault(), "超过%d%%的同龄人", (int) (v1 * 100 + 0.5f));
                vComparePercent.setProgress(v1, compareDesc);

                vCompareToSameAge.setTextColor(textPrimaryColor);
                vCompareToSameSex.setTextColor(textSecondColor);
                vCompareToSameLoc.setTextColor(textSecondColor);
            }
        });

        vCompareToSameSex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tab moves the shared arrow under itself and highlights only its own text;
                // the other two listeners follow the same pattern.
                vCompareArrow.animate().x(vCompareToSameSex.getX()).start();

                String compareDesc = String.format(Locale.getDefault(), "超过%d%%的同性别人", (int) (v2 * 100 + 0.5f));
                vComparePercent.setProgress(v2, compareDesc);

                vCompareToSameAge.setTextColor(textSecondColor);
                vCompareToSameSex.setTextColor(textPrimaryColor);
                vCompareToSameLoc.setTextColor(textSecondColor);
            }
        });

        vCompareToSameLoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vCompareArrow.animate().x(vCompareToSameLoc.getX()).start();

                String compareDesc = String.format(Locale.getDefault(), "超过%d%%的同地区人", (int) (v3 * 100 + 0.5f));
                vComparePercent.setProgress(v3, compareDesc);

                vCompareToSameAge.setTextColor(textSecondColor);
                vCompareToSameSex.setTextColor(textSecondColor);
                vCompareToSameLoc.setTextColor(textPrimaryColor);
            }
        });

        // default..
        vCompareToSameAge.performClick();

        vSuggestMessage.setText(recommend);
    }

    /**
     * Rounds to two decimals, half up for non-negative input: 0.456 gives (int) 46.1 = 46, then
     * 0.46. The int cast truncates toward zero, so -0.456 gives -0.45.
     */
    private float roundPercent(float percent) {
        return ((int) (percent * 100 + 0.5f)) / 100f;
    }

    /**
     * Returns the index of the first position greater than percent. Because every TypeStyle starts
     * with 0, a non-negative percent never returns 0. Anything at or above the last position, or
     * NaN, falls through to length - 1.
     */
    private int findLevel(float percent, float[] positions) {
        for (int i = 0; i < positions.length; i++) {
            if (percent < positions[i]) {
                return i;
            }
        }

        return positions.length - 1;
    }

    /**
     * The loading view is shown before the request and hidden in both the success and error
     * handlers. The subscription is passed to addDisposable.
     */
    private void loadData() {
        showLoading();
        addDisposable(JZApp.getJzNetApi().getAnalyseResult(activityId)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<ConsumeAnalysis>>() {
                    @Override
                    public void accept(ApiResponse<ConsumeAnalysis> response) throws Exception {
                        hideLoading();
                        // A non-success response keeps analysis null, so the next onCreateView
                        // will request it again.
                        if (response.isSuccess()) {
                            analysis = response.getResult();
                            bindData();
                        } else {
                            // The server code and description are included in the toast text.
                            String message = "读取结果失败！" + "code=" + response.getCode() + ", desc=" + response.getDesc();
                            ToastUtil.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        ToastUtil.makeText(getContext(), "读取结果失败！", Toast.LENGTH_SHORT).show();
                        hideLoading();
                        messageLogger.d("loadData failed!", throwable);
                    }
                }));
    }

    /**
     * Puts the custom background on the share header, loads the avatar and fills the name,
     * signature and level. An unregistered user gets placeholder name text and no signature or
     * level.
     */
    private void bindUserInfo() {
        View vShareHeader = ViewFinder.findView(rootView, R.id.share_header);
        PillBackgroundDrawable drawable = new PillBackgroundDrawable(getResources().getColor(R.color.color_def_bg));
        vShareHeader.setBackgroundDrawable(drawable);

        User user = JZApp.getCurrentUser();
        JZImageView vUserImg = ViewFinder.findView(rootView, R.id.user_image);
        String imgUrl = user.getIcon();
        // An empty icon path shows the bundled default avatar; otherwise Picasso loads it, showing
        // the default while loading and on error, and crops it to a circle.
        if (TextUtils.isEmpty(imgUrl)) {
            // show default icon
            vUserImg.setImageResource(R.drawable.ic_touxiang);
        } else {
            // Turns the stored path into a full URL before loading.
            imgUrl = AppUtils.prependWebHost(imgUrl);

            Picasso.with(getContext())
                    .load(imgUrl)
                    .placeholder(R.drawable.ic_touxiang)
                    .error(R.drawable.ic_touxiang)
                    .transform(new ImageTransforms.CircleTransform())
                    .into(vUserImg);
        }

        String userName;
        String phoneNumber = user.getMobileNo();

        TextView vUserName = ViewFinder.findView(rootView, R.id.user_name);
        TextView vSignature = ViewFinder.findView(rootView, R.id.self_signature);
        TextView vUserLevel = ViewFinder.findView(rootView, R.id.account_tree_rank);

        if (!user.isUserRegistered()) {
            userName = "待君登录";
            vSignature.setVisibility(View.GONE);
            vUserLevel.setVisibility(View.GONE);
        } else {
            // Falls back to the masked phone number when no real name is set.
            userName = TextUtils.isEmpty(user.getRealName()) ? AppUtils.maskPhoneNumber(phoneNumber) : user.getRealName();
            vSignature.setVisibility(View.VISIBLE);
            vSignature.setText(TextUtils.isEmpty(user.getUserSignature()) ? "啥也不留" : user.getUserSignature());

            // user level
            UserExtra extra = user.getUserExtra();
            // A missing extra record and level 0 both hide the badge; otherwise it reads "V"
            // followed by the level, e.g. "V3".
            if (extra == null || extra.getUserLevel() == 0) {
                vUserLevel.setVisibility(View.GONE);
            } else {
                vUserLevel.setVisibility(View.VISIBLE);
                vUserLevel.setText("V" + extra.getUserLevel());
            }
        }

        vUserName.setText(userName);
    }


    /**
     * Cancelling the pending Picasso load keeps it from delivering an image into a view that is
     * being torn down.
     */
    @Override
    public void onDestroyView() {
        JZImageView vUserImg = ViewFinder.findView(rootView, R.id.user_image);
        Picasso.with(vUserImg.getContext()).cancelRequest(vUserImg);
        super.onDestroyView();
    }

    private void showLoading() {
        View vLoading = ViewFinder.findView(rootView, R.id.loading);
        vLoading.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        View vLoading = ViewFinder.findView(rootView, R.id.loading);
        vLoading.setVisibility(View.GONE);
    }

    /**
     * Fills the bounds with one colour in a shape whose bottom corners are quarter circles with
     * radius equal to the bounds height, centred on the top edge; the top edge stays straight.
     */
    private static class PillBackgroundDrawable extends Drawable {

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        RectF rect = new RectF();

        PillBackgroundDrawable(int color) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            Rect bounds = getBounds();
            int height = bounds.height();

            // The arc box is 2h by 2h, centred on the top-left area at (left + h, top); sweeping
            // 180 degrees from 90 covers its lower-left quarter inside the bounds, and the upper
            // half lies above them.
            rect.set(bounds.left, bounds.top - height, bounds.left + 2 * height, bounds.bottom);
            canvas.drawArc(rect, 90, 180, true, paint);
            // Mirror box on the right; the sweep from 0 to 90 degrees fills the lower-right
            // quarter.
            rect.set(bounds.right - 2 * height, bounds.top - height, bounds.right, bounds.bottom);
            canvas.drawArc(rect, 0, 90, true, paint);

            // The middle band fills the gap between the two arcs across the full height.
            canvas.drawRect(height, bounds.top, bounds.right - height, bounds.bottom, paint);
        }

        @Override
        public void setAlpha(int i) {
        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            // Translucent because the corner areas outside the arcs are left unpainted.
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Visual settings for one category. positions are the progress thresholds, and colors has one
     * stop per position. faceDrawables and labels have one entry per band between positions;
     * findLevel picks which label is shown.
     */
    private static class TypeStyle {
        int[] colors;
        float[] positions;
        String[] labels;
        Drawable[] faceDrawables;
        int color;

        static TypeStyle createKewu(Context context) {
            TypeStyle typeStyle = new TypeStyle();
            typeStyle.color = 0xffffa51d;
            typeStyle.positions = new float[]{0, 0.2f, 0.7f, 1f};
            // The two middle stops are blended from the end colours at the fractions given by
            // positions[1] and positions[2], 0.2 and 0.7.
            typeStyle.colors = new int[]{0xffffe956, AppUtils.blendColor(0xffffe956, 0xffff9900, typeStyle.positions[1]), AppUtils.blendColor(0xffffe956, 0xffff9900, typeStyle.positions[2]), 0xffff9900};
            typeStyle.faceDrawables = new Drawable[]{context.getResources().getDrawable(R.drawable.ic_face_kewu1),
                    context.getResources().getDrawable(R.drawable.ic_face_kewu2),
                    context.getResources().getDrawable(R.drawable.ic_face_kewu3)};
            // Labels run from the lowest band to the highest.
            typeStyle.labels = new String[]{"注意", "警惕", "高度警惕"};
            return typeStyle;
        }

        static TypeStyle createXindong(Context context) {
            TypeStyle typeStyle = new TypeStyle();
            typeStyle.color = 0xffff4c5e;
            typeStyle.positions = new float[]{0, 0.2f, 0.7f, 1f};
            typeStyle.colors = new int[]{0xffff7583, AppUtils.blendColor(0xffff7583, 0xffff132a, typeStyle.positions[1]), AppUtils.blendColor(0xffff7583, 0xffff132a,  typeStyle.positions[2]), 0xffff132a};
            typeStyle.faceDrawables = new Drawable[]{context.getResources().getDrawable(R.drawable.ic_face_xindong1),
                    context.getResources().getDrawable(R.drawable.ic_face_xindong2),
                    context.getResources().getDrawable(R.drawable.ic_face_xindong3)};
            typeStyle.labels = new String[]{"不足", "心动", "怦然心动"};
            return typeStyle;
        }

        static TypeStyle createBiyao(Context context) {
            TypeStyle typeStyle = new TypeStyle();
            typeStyle.color = 0xff47d9d2;
            typeStyle.positions = new float[]{0, 0.2f, 0.7f, 1f};
            typeStyle.colors = new int[]{0xff69f3ec, AppUtils.blendColor(0xff69f3ec, 0xff00d4e2, typeStyle.positions[1]), AppUtils.blendColor(0xff69f3ec, 0xff00d4e2,  typeStyle.positions[2]), 0xff00d4e2};
            typeStyle.faceDrawables = new Drawable[]{context.getResources().getDrawable(R.drawable.ic_face_biyao1),
                    context.getResources().getDrawable(R.drawable.ic_face_biyao2),
                    context.getResources().getDrawable(R.drawable.ic_face_biyao3)};
            typeStyle.labels = new String[]{"低", "标准", "高"};
            return typeStyle;
        }
    }

    /**
     * Writes the snapshot as a quality-100 JPEG to a fixed cache file, overwritten on each share,
     * then recycles the bitmap. It then passes a file Uri to PublishCommentActivity. Any exception
     * is logged and reported as a failed publish.
     */
    private void share() {
        try {
            Bitmap bitmap = captureShareBitmap();
            File tempFile = new File(getContext().getCacheDir(), "analyse_share.jpg");
            FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
            // Recycling is done only after compress has finished writing the pixels.
            bitmap.recycle();

            ArrayList<Uri> imageUris = new ArrayList<>(1);
            imageUris.add(Uri.fromFile(new File(tempFile.getAbsolutePath())));

            Intent intent = PublishCommentActivity.createIntent(getContext(), activityId, "发表动态", imageUris, false);
            startActivity(intent);
        } catch (Exception e) {
            messageLogger.d("do share failed!", e);
            ToastUtil.makeText(getContext(), "发布失败！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Needs a laid-out view because it uses measured heights and widths. A width of 0 makes
     * Bitmap.createBitmap throw, and share catches that. The expand arrows are made transparent
     * while drawing and made visible again afterwards.
     */
    Bitmap captureShareBitmap() {
        View vShareHeader = ViewFinder.findView(rootView, R.id.share_header);
        View vShareTail = ViewFinder.findView(rootView, R.id.share_tail);

        View vChartContainer = ViewFinder.findView(rootView, R.id.chart_container);
        View vItemKewu = ViewFinder.findView(rootView, R.id.item_result_kewu);
        View vItemXindong = ViewFinder.findView(rootView, R.id.item_result_xindong);
        View vItemBiyao = ViewFinder.findView(rootView, R.id.item_result_biyao);

        View vItemKewuHeader = ViewFinder.findView(vItemKewu, R.id.type_item_header_container);
        View vItemXindongHeader = ViewFinder.findView(vItemXindong, R.id.type_item_header_container);
        View vItemBiyaoHeader = ViewFinder.findView(vItemBiyao, R.id.type_item_header_container);

        // remove arrow
        ViewFinder.findView(vItemKewu, R.id.expand_arrow).setAlpha(0f);
        ViewFinder.findView(vItemXindong, R.id.expand_arrow).setAlpha(0f);
        ViewFinder.findView(vItemBiyao, R.id.expand_arrow).setAlpha(0f);

        // All three item headers are assumed to share the first one's height. Example: header 100,
        // chart 600, item headers 80 each and tail 120 give 1060 pixels.
        int height = vItemKewuHeader.getHeight() * 3 + vChartContainer.getHeight() + vShareHeader.getHeight() + vShareTail.getHeight();
        int screenHeight = getResources().getDisplayMetrics().heightPixels;

        // The image is at least one screen tall; with the example above on a 1920-pixel screen it
        // becomes 1920 pixels.
        int bitmapHeight = Math.max(height, screenHeight);

        Bitmap bitmap = Bitmap.createBitmap(vItemKewuHeader.getWidth(), bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        // Saves the origin so the tail can later be placed relative to the bitmap top rather than
        // after the stacked sections.
        canvas.save();

        vShareHeader.draw(canvas);

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) vChartContainer.getLayoutParams();
        // The chart is shifted by its left margin so it keeps its on-screen indent; the margin is
        // undone on the next translate.
        canvas.translate(lp.leftMargin, vShareHeader.getHeight());
        vChartContainer.draw(canvas);

        canvas.translate(-lp.leftMargin, vChartContainer.getHeight());
        // Item headers are stacked in the order second, first, third category. Only the headers
        // are drawn; expanded details are not included.
        vItemXindongHeader.draw(canvas);
        canvas.translate(0, vItemXindongHeader.getHeight());
        vItemKewuHeader.draw(canvas);
        canvas.translate(0, vItemKewuHeader.getHeight());
        vItemBiyaoHeader.draw(canvas);
        canvas.translate(0, vItemBiyaoHeader.getHeight());
        
        canvas.restore();

        // The tail sits at the bottom of the bitmap, so any padding up to screen height falls
        // between the items and the tail. In the example the tail starts at y = 1800.
        canvas.translate(0, bitmapHeight - vShareTail.getHeight());
        vShareTail.draw(canvas);


        // add arrows
        ViewFinder.findView(vItemKewu, R.id.expand_arrow).setAlpha(1f);
        ViewFinder.findView(vItemXindong, R.id.expand_arrow).setAlpha(1f);
        ViewFinder.findView(vItemBiyao, R.id.expand_arrow).setAlpha(1f);

        return bitmap;
    }
}
