/*
 * Defines three bottom-tab layouts and what happens when a tab is picked. A caller gets a layout
 * from a factory method, builds the tabs from getTabs and passes the chosen position back to
 * onTabSelected. The switch cases in each subclass must therefore follow the order getTabs
 * returns. Shared helpers build each single tab's FragmentInfo with its key, title and icon names,
 * and some layouts wrap two of them in one FragmentInfo built from a list and a key.
 */
package com.lormevio.accounting.jz;

import android.content.Context;

import com.lormevio.accounting.data.FragmentInfo;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.UserPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class TabConfig {
    public static TabConfig createServiceConfig() {
        return new ServiceTabConfig();
    }

    public static TabConfig createFormConfig() {
        return new FormTabConfig();
    }

    public static TabConfig createGroupedConfig() {
        return new GroupedTabConfig();
    }

    /**
     * Four top-level tabs: a combined account and form entry, then fund, service and mine.
     */
    public static final class ServiceTabConfig extends TabConfig {

        @Override
        public List<FragmentInfo> getTabs() {
            // Returns a growable ArrayList, whereas the other layouts use Arrays.asList, whose
            // lists are fixed size.
            final List<FragmentInfo> fragmentInfos = new ArrayList<>(4);
            fragmentInfos.add(accountFormTab());
            fragmentInfos.add(fundTab());
            fragmentInfos.add(serviceTab());
            fragmentInfos.add(mineTab());
            return fragmentInfos;
        }

        public FragmentInfo accountFormTab() {
            // Wraps the account and form tabs under one key with the account tab's title and
            // icons, the same pairing GroupedTabConfig builds inline.
            FragmentInfo accountFormInfo = new FragmentInfo(Arrays.asList(accountTab(), formTab()), "account_form");
            accountFormInfo.setTitle("记账");
            accountFormInfo.setNormalIcon("skin_tab_account_nor");
            accountFormInfo.setSelectedIcon("skin_tab_account_sel");
            return accountFormInfo;
        }

        @Override
        public void onTabSelected(Context context, int tabIndex) {
            // Indices follow getTabs: 0 account/form, 1 fund, 2 service, 3 mine; any other index
            // does nothing.
            switch (tabIndex) {
                case 0:
                    EventTracker.onEvent(context, "tab_account", "首页-记账");
                    break;
                case 1:
                    EventTracker.onEvent(context, "tab_fund", "首页-资金");
                    break;
                case 2:
                    EventTracker.onEvent(context, "tab_service", "首页-服务");
                    // Records in preferences that the service tab was opened.
                    UserPrefs.putBoolean(context, "SP_SERVICE_DOT_CLICK", true);
                    break;
                case 3:
                    EventTracker.onEvent(context, "tab_more", "首页-更多");
                    // Copies the value stored under SP_TEMP_LAST_HEAD_ID into SP_LAST_HEAD_ID each
                    // time the last tab is picked.
                    UserPrefs.putString(context, "SP_LAST_HEAD_ID", UserPrefs.getString(context, "SP_TEMP_LAST_HEAD_ID"));
                    break;
            }
        }
    }

    public static final class FormTabConfig extends TabConfig {

        @Override
        public List<FragmentInfo> getTabs() {
            // Four flat tabs, with the form page as its own tab at index 1.
            return Arrays.asList(accountTab(), formTab(), fundTab(), mineTab());
        }

        @Override
        public void onTabSelected(Context context, int tabIndex) {
            switch (tabIndex) {
                case 0:
                    EventTracker.onEvent(context, "tab_account", "首页-记账");
                    break;
                case 1:
                    EventTracker.onEvent(context, "tab_form", "首页-报表");
                    break;
                case 2:
                    EventTracker.onEvent(context, "tab_fund", "首页-资金");
                    break;
                case 3:
                    EventTracker.onEvent(context, "tab_more", "首页-更多");
                    UserPrefs.putString(context, "SP_LAST_HEAD_ID", UserPrefs.getString(context, "SP_TEMP_LAST_HEAD_ID"));
                    break;
            }
        }
    }

    /**
     * Three entries: account and form combined, fund, and service and mine combined under the mine
     * title and icons.
     */
    public static final class GroupedTabConfig extends TabConfig {

        @Override
        public List<FragmentInfo> getTabs() {
            final FragmentInfo accountFormInfo = new FragmentInfo(Arrays.asList(accountTab(), formTab()), "account_form");
            accountFormInfo.setTitle("记账");
            accountFormInfo.setNormalIcon("skin_tab_account_nor");
            accountFormInfo.setSelectedIcon("skin_tab_account_sel");

            final FragmentInfo serviceMineInfo = new FragmentInfo(Arrays.asList(serviceTab(), mineTab()), "service_mine");
            serviceMineInfo.setTitle("我的");
            serviceMineInfo.setNormalIcon("skin_tab_mine_nor");
            serviceMineInfo.setSelectedIcon("skin_tab_mine_sel");

            return Arrays.asList(accountFormInfo, fundTab(), serviceMineInfo);
        }

        /**
         * Picking a tab in this layout records no event and writes no preference.
         */
        @Override
        public void onTabSelected(Context context, int tabIndex) {

        }
    }

    /**
     * Each helper builds a new FragmentInfo per call, so layouts never share tab instances.
     */
    FragmentInfo accountTab() {
        FragmentInfo tabInfo = new FragmentInfo(AccountFragment.class, null, "account");
        tabInfo.setTitle("记账");
        tabInfo.setNormalIcon("skin_tab_account_nor");
        tabInfo.setSelectedIcon("skin_tab_account_sel");
        return tabInfo;
    }

    FragmentInfo formTab() {
        FragmentInfo formInfo = new FragmentInfo(FormsFragment2.class, null, "form");
        formInfo.setTitle("报表");
        formInfo.setNormalIcon("skin_tab_form_nor2");
        formInfo.setSelectedIcon("skin_tab_form_sel2");
        // The form tab also carries an alternate icon pair, the plain names without the 2 suffix.
        formInfo.setAltNormalIcon("skin_tab_form_nor");
        formInfo.setAltSelectedIcon("skin_tab_form_sel");
        return formInfo;
    }

    FragmentInfo fundTab() {
        FragmentInfo fundInfo = new FragmentInfo(FundFragment.class, null, "fund");
        fundInfo.setTitle("资产");
        fundInfo.setNormalIcon("skin_tab_funds_nor");
        fundInfo.setSelectedIcon("skin_tab_funds_sel");
        return fundInfo;
    }

    /**
     * The service tab's title differs from its key, and it reuses the form tab's alternate icon
     * names.
     */
    FragmentInfo serviceTab() {
        FragmentInfo serviceInfo = new FragmentInfo(ServiceFragment.class, null, "service");
        serviceInfo.setTitle("发现");
        serviceInfo.setNormalIcon("skin_tab_form_nor");
        serviceInfo.setSelectedIcon("skin_tab_form_sel");
        return serviceInfo;
    }

    FragmentInfo mineTab() {
        FragmentInfo mineInfo = new FragmentInfo(MineFragment.class, null, "mine");
        mineInfo.setTitle("我的");
        mineInfo.setNormalIcon("skin_tab_mine_nor");
        mineInfo.setSelectedIcon("skin_tab_mine_sel");
        return mineInfo;
    }

    public abstract List<FragmentInfo> getTabs();

    /**
     * index is the position in the list from getTabs of the same instance.
     */
    public abstract void onTabSelected(Context context, int index);
}
