/*
 * Two-tab screen: a ViewPager holds an activity fragment at position 0 and a topic fragment at
 * position 1. Tapping a tab label selects its page. Each page change recolours the labels and
 * swaps which indicator is visible. Styling changes only on a selection change, so the first tab's
 * look on opening comes from the layout.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;

import java.util.ArrayList;
import java.util.List;

public class ActivityAndTopicActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvActivity,tvTopic;
    private ViewPager pager;
    private ImageView ivLeftIndicator,ivRightIndicator;

    /**
     * The fragment list is shared with the adapter, which reads this same list instance.
     */
    private List<Fragment> fragments;

    /**
     * The list is filled in initViews; calling that method a second time would add the two
     * fragments again.
     */
    public ActivityAndTopicActivity(){
        fragments = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_and_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        initViews();
        // The two label ids are handled in onClick, which moves the pager to the page the label
        // stands for.
        setClickListeners(new int[]{R.id.tv_activity,R.id.tv_topic});
    }

    private void initViews(){
        tvActivity = (TextView) findViewById(R.id.tv_activity);
        tvTopic = (TextView) findViewById(R.id.tv_topic);
        ivLeftIndicator = (ImageView) findViewById(R.id.iv_left_indicator);
        ivRightIndicator = (ImageView) findViewById(R.id.iv_right_indicator);
        pager = (ViewPager) findViewById(R.id.viewpager);
        fragments.add(new PartActivityFragment());
        fragments.add(new FocusTopicFragment());

        // Pager positions map straight to indexes in fragments: 0 is PartActivityFragment and 1 is
        // FocusTopicFragment.
        TopicPagerAdapter adapter = new TopicPagerAdapter(getSupportFragmentManager(),fragments);
        pager.setAdapter(adapter);

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTabs(position);
            }
        });
    }

    private void updateTabs(int position){
        // Position 0 highlights the left label and indicator. Any other position highlights the
        // right ones.
        if (position == 0){
            tvActivity.setTextColor(ContextCompat.getColor(activity,R.color.red_color_ee4f4f));
            tvTopic.setTextColor(ContextCompat.getColor(activity,R.color.text_primary));
            ivLeftIndicator.setVisibility(View.VISIBLE);
            ivRightIndicator.setVisibility(View.GONE);
        }else{
            tvActivity.setTextColor(ContextCompat.getColor(activity,R.color.text_primary));
            tvTopic.setTextColor(ContextCompat.getColor(activity,R.color.red_color_ee4f4f));
            ivLeftIndicator.setVisibility(View.GONE);
            ivRightIndicator.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean shouldSetBackground() {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_activity:
                pager.setCurrentItem(0);
                break;
            case R.id.tv_topic:
                pager.setCurrentItem(1);
                break;
        }
    }

    /**
     * Getting an item or the count reads the shared list directly, so the page count equals the
     * number of fragments added in initViews.
     */
    public static class TopicPagerAdapter extends FragmentPagerAdapter{

        private List<Fragment> fragments;

        /**
         * Private, so only the enclosing activity creates it.
         */
        private TopicPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
