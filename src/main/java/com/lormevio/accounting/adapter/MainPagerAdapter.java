/*
 * Drives the main ViewPager and its bottom tab row from the FragmentInfo list of a TabConfig.
 * Pages are fragments known by tag: getItem makes a plain fragment or a GroupFragment, and
 * getItemPosition maps a live fragment back to its page by tag so pages survive reordering.
 * reloadPages builds the tab row and notifyPagesChanged recolors it, which the adapter runs itself
 * on every page selection as the pager's listener. GroupFragment switches between its children
 * inside one page with show and hide, keeping the chosen index and its container id across
 * recreation.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.data.FragmentInfo;
import com.lormevio.accounting.jz.TabConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen's pages and bottom tabs, both taken from a {@link TabConfig}. Each page's
 * fragment is found again by its tag; a grouped tab shows its children in a {@link GroupFragment}
 * with a switch row on top.
 */
public class MainPagerAdapter extends TagFragmentPagerAdapter implements ViewPager.OnPageChangeListener {

    private final Context context;
    private final ViewPager pager;
    private final LinearLayout pagerTitles;
    private TabConfig tabConfig;
    /**
     * Starts empty, so the pager sees zero pages until setTabConfig runs.
     */
    private List<FragmentInfo> fragmentInfos = new ArrayList<>();

    public MainPagerAdapter(Context context, FragmentManager fm, ViewPager pager, LinearLayout pagerTitles) {
        super(fm);
        this.context = context;
        this.pager = pager;
        this.pagerTitles = pagerTitles;
        // Registered here so tab colors follow swipes as well as taps.
        pager.addOnPageChangeListener(this);
    }

    public TabConfig getTabConfig() {
        return tabConfig;
    }

    /**
     * Replaces the pages with the config's tabs. Pages whose tag is no longer listed are dropped.
     */
    public void setTabConfig(TabConfig tabConfig) {
        this.tabConfig = tabConfig;
        // A copy, so later changes to the config's list reach the pager only through another
        // setTabConfig.
        this.fragmentInfos = new ArrayList<>(tabConfig.getTabs());
        // Makes the pager ask getItemPosition for each live fragment, dropping those whose tag is
        // gone, before the tab row is rebuilt for the new list.
        notifyDataSetChanged();
        reloadPages();
    }

    public List<FragmentInfo> getFragmentInfos() {
        return fragmentInfos;
    }

    @Override
    public int getCount() {
        return fragmentInfos.size();
    }

    @Override
    public Fragment getItem(int position) {
        FragmentInfo info = fragmentInfos.get(position);
        // Grouped tabs get a GroupFragment built from their children instead of a fragment of
        // their own class.
        if (info.grouped) {
            return GroupFragment.newInstance(info.children);
        }
        // The fragment is made from its class name with the tab's args.
        return Fragment.instantiate(context, info.fragmentClass.getName(), info.args);
    }

    @Override
    public String getItemTag(int position) {
        return fragmentInfos.get(position).tag;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Matching by tag keeps a fragment with its tab when tabs move: if [home, chart] becomes
        // [chart, home], the fragment tagged home gets 1; an unlisted tag gives POSITION_NONE and
        // the pager removes that fragment.
        String tag = ((Fragment) object).getTag();
        for (int i = 0; i < fragmentInfos.size(); i++) {
            if (fragmentInfos.get(i).tag.equals(tag)) {
                return i;
            }
        }
        return PagerAdapter.POSITION_NONE;
    }

    /**
     * Shows the child page at childIndex inside the grouped tab at position.
     */
    public void selectChild(int position, int childIndex) {
        // Does nothing when the tab's fragment does not exist yet or is not a group. A group
        // without a view stores the index and shows that child once its view is made.
        Fragment fragment = fragmentManager.findFragmentByTag(getItemTag(position));
        if (fragment instanceof GroupFragment) {
            ((GroupFragment) fragment).showChild(childIndex);
        }
    }

    /**
     * Rebuilds the tab row, reading titles and icons again (after a skin change, say).
     */
    public void reloadPages() {
        pagerTitles.removeAllViews();
        for (int i = 0; i < fragmentInfos.size(); i++) {
            // Copied to a final local so each click listener keeps its own page.
            final int index = i;
            View tab = createTabView(fragmentInfos.get(i));
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // false jumps to the page without the scroll animation.
                    pager.setCurrentItem(index, false);
                }
            });
            // Width 0 with weight 1 gives every tab an equal share of the row.
            pagerTitles.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        // Colors the new tabs at once instead of waiting for the next page selection.
        notifyPagesChanged();
    }

    /**
     * Brings the tab row in step with the selected page and each page's red dot.
     */
    public void notifyPagesChanged() {
        int current = pager.getCurrentItem();
        // Stops at the shorter of the tab row and the page list, in case their sizes differ.
        for (int i = 0; i < pagerTitles.getChildCount() && i < fragmentInfos.size(); i++) {
            FragmentInfo info = fragmentInfos.get(i);
            View tab = pagerTitles.getChildAt(i);
            boolean selected = i == current;
            // These tags are the ones createTabView puts on the parts of each tab.
            TextView title = tab.findViewWithTag("title");
            ImageView icon = tab.findViewWithTag("icon");
            View dot = tab.findViewWithTag("dot");
            tab.setSelected(selected);
            title.setTextColor(selected ? 0xFFEE4F4F : 0xFF888888);
            // The icon is chosen by state, with the alternate name as fallback; when neither is
            // found the icon is cleared rather than left showing the old state.
            int iconId = findIcon(selected ? info.getSelectedIcon() : info.getNormalIcon(),
                    selected ? info.getAltSelectedIcon() : info.getAltNormalIcon());
            if (iconId != 0) {
                icon.setImageResource(iconId);
            } else {
                icon.setImageDrawable(null);
            }
            dot.setVisibility(info.isDotVisible() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The drawable named name; the alternative name when there is none by that name.
     */
    private int findIcon(String name, String altName) {
        int id = 0;
        if (!TextUtils.isEmpty(name)) {
            // getIdentifier returns 0 for a missing name, which lets the alternate be tried: if
            // name has no drawable but altName does, altName's id is returned, and 0 means neither
            // exists.
            id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        }
        if (id == 0 && !TextUtils.isEmpty(altName)) {
            id = context.getResources().getIdentifier(altName, "drawable", context.getPackageName());
        }
        return id;
    }

    private View createTabView(FragmentInfo info) {
        int iconSize = dp(24);
        FrameLayout tab = new FrameLayout(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        ImageView icon = new ImageView(context);
        icon.setTag("icon");
        content.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));
        TextView title = new TextView(context);
        title.setTag("title");
        title.setText(info.getTitle());
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        content.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        tab.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        View dot = new View(context);
        dot.setTag("dot");
        GradientDrawable dotShape = new GradientDrawable();
        dotShape.setShape(GradientDrawable.OVAL);
        dotShape.setColor(Color.RED);
        dot.setBackground(dotShape);
        // The dot starts at top center and leftMargin shifts it right by half the icon plus 2 dp:
        // at density 2 that is 28 px, putting the 12 px dot's left edge 22 px right of center,
        // over the top-right corner of the 48 px icon.
        FrameLayout.LayoutParams dotLp = new FrameLayout.LayoutParams(dp(6), dp(6), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        dotLp.leftMargin = iconSize / 2 + dp(2);
        dotLp.topMargin = dp(4);
        tab.addView(dot, dotLp);
        return tab;
    }

    private int dp(int value) {
        // Adding 0.5 rounds to the nearest pixel: 6 dp at density 2.75 is 16.5, giving 17.
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Recolors the tabs before the config reacts to the new tab.
        notifyPagesChanged();
        if (tabConfig != null) {
            tabConfig.onTabSelected(context, position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * The page of a grouped tab: a row with the children's titles, and below it the selected
     * child's fragment (each child is found again by its tag).
     */
    public static class GroupFragment extends Fragment {
        /**
         * The three argument lists run in parallel: index i in each belongs to the same child.
         */
        private static final String ARG_CLASSES = "classes";
        private static final String ARG_TAGS = "tags";
        private static final String ARG_TITLES = "titles";
        private static final String STATE_SELECTED = "selected";
        private static final String STATE_CONTAINER = "container_id";

        private LinearLayout switchRow;
        /**
         * Zero until the first view is made; then kept and saved so a view made again gets the
         * same id.
         */
        private int containerId;
        /**
         * Index of the shown child; it is saved in state and outlives the view.
         */
        private int selected;

        static GroupFragment newInstance(List<FragmentInfo> children) {
            ArrayList<String> classes = new ArrayList<>();
            ArrayList<String> tags = new ArrayList<>();
            ArrayList<String> titles = new ArrayList<>();
            for (FragmentInfo child : children) {
                classes.add(child.fragmentClass.getName());
                tags.add(child.tag);
                titles.add(child.getTitle());
            }
            Bundle args = new Bundle();
            args.putStringArrayList(ARG_CLASSES, classes);
            args.putStringArrayList(ARG_TAGS, tags);
            args.putStringArrayList(ARG_TITLES, titles);
            GroupFragment fragment = new GroupFragment();
            // Kept in the arguments, so a fragment recreated by the system still knows its
            // children.
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            if (savedInstanceState != null) {
                selected = savedInstanceState.getInt(STATE_SELECTED);
                // The saved id matters because child fragments restored by the FragmentManager go
                // back into the container with that id.
                containerId = savedInstanceState.getInt(STATE_CONTAINER, containerId);
            }
            Context context = inflater.getContext();
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            switchRow = new LinearLayout(context);
            switchRow.setOrientation(LinearLayout.HORIZONTAL);
            switchRow.setGravity(Gravity.CENTER);
            List<String> titles = getArguments().getStringArrayList(ARG_TITLES);
            for (int i = 0; i < titles.size(); i++) {
                final int index = i;
                TextView title = new TextView(context);
                title.setText(titles.get(i));
                // 8 dp truncated to whole pixels; the sides get twice that.
                int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
                title.setPadding(padding * 2, padding, padding * 2, padding);
                title.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showChild(index);
                    }
                });
                switchRow.addView(title);
            }
            root.addView(switchRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            FrameLayout childContainer = new FrameLayout(context);
            if (containerId == 0) {
                // A fresh id is made once per instance, so a view built again keeps the id the
                // children were added under.
                containerId = View.generateViewId();
            }
            childContainer.setId(containerId);
            // Height 0 with weight 1 gives the container all the height below the switch row.
            root.addView(childContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            return root;
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Runs once the view exists, showing the restored child or, by default, index 0.
            showChild(selected);
        }

        @Override
        public void onSaveInstanceState(@NonNull Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt(STATE_SELECTED, selected);
            outState.putInt(STATE_CONTAINER, containerId);
        }

        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            // Passed on only once the fragment is added; the selected child then gets the group's
            // visibility.
            if (isAdded()) {
                Fragment child = getChildFragmentManager().findFragmentByTag(getArguments().getStringArrayList(ARG_TAGS).get(selected));
                if (child != null) {
                    child.setUserVisibleHint(isVisibleToUser);
                }
            }
        }

        /**
         * Shows the child at index and hides the others; the child is created on first show.
         */
        public void showChild(int index) {
            // Stored before the view check, so a call made before the view exists takes effect in
            // onViewCreated.
            selected = index;
            if (getView() == null) {
                return;
            }
            List<String> classes = getArguments().getStringArrayList(ARG_CLASSES);
            List<String> tags = getArguments().getStringArrayList(ARG_TAGS);
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            // One transaction adds or shows the chosen child and hides the rest; children never
            // chosen are not created.
            for (int i = 0; i < tags.size(); i++) {
                Fragment child = fm.findFragmentByTag(tags.get(i));
                if (i == index) {
                    if (child == null) {
                        child = Fragment.instantiate(getContext(), classes.get(i), null);
                        transaction.add(containerId, child, tags.get(i));
                    } else {
                        transaction.show(child);
                    }
                    // The child takes the group's visibility hint, so a child shown on a page the
                    // user is not viewing is not marked visible.
                    child.setUserVisibleHint(getUserVisibleHint());
                } else if (child != null) {
                    transaction.hide(child);
                    child.setUserVisibleHint(false);
                }
                ((TextView) switchRow.getChildAt(i)).setTextColor(i == index ? 0xFFEE4F4F : 0xFF888888);
            }
            // Commits at once, so the child can be found by tag right after this call; allowing
            // state loss keeps it from throwing once state was saved.
            transaction.commitNowAllowingStateLoss();
        }
    }
}
