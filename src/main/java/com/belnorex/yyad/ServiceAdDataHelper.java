/*
 * Holds, in one shared instance, the service page tree and each page's ads as loaded from the ad
 * service. loadServiceAdData with an empty id fetches the page tree, and a successful fetch
 * replaces all page lists; with a page id it fetches that page's ads. Each outcome is published as
 * a local broadcast, after which receivers read the public lists and getAdData from the instance.
 * getNearbyPage and isPositionPageId translate tab and sub-tab indices into page ids against the
 * current tree. Requests go to the domain set in AdManager.init, and its context also sends the
 * broadcasts.
 */
package com.belnorex.yyad;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.belnorex.yyad.addata.AdData;
import com.belnorex.yyad.model.ApiResponse;
import com.belnorex.yyad.utils.JsonRequestTask;
import com.belnorex.yyad.utils.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data of the service (discover) pages: the parent pages shown as tabs, each with its sub pages,
 * and the ads of each page. Every load ends with a local broadcast ACTION_LOAD_SERVICE_AD_EVENT
 * carrying PARAM_EVENT_STATUS (0 loaded, 1 failed, 2 empty) and PARAM_PAGE_ID (empty for the
 * page list itself).
 */
public class ServiceAdDataHelper {
    public static final String ACTION_LOAD_SERVICE_AD_EVENT = "ACTION_LOAD_SERVICE_AD_EVENT";
    public static final String PARAM_EVENT_STATUS = "PARAM_EVENT_STATUS";
    public static final String PARAM_PAGE_ID = "PARAM_PAGE_ID";

    /**
     * Created by the first getInstance call and then kept; the synchronized getter stops two
     * threads from making two.
     */
    private static ServiceAdDataHelper sInstance;

    /**
     * Parallel lists: index i of each describes the same tab, in the order the service sent the
     * pages.
     */
    public final List<String> mParentPageId = new ArrayList<>();
    public final List<String> mParentPageTitle = new ArrayList<>();
    /** Sub page ids by parent page id, in order. */
    public final Map<String, SparseArray<String>> mSubPageId = new HashMap<>();
    /** Sub page titles by parent page id, in order. */
    public final Map<String, List<String>> mSubPageTitle = new HashMap<>();
    /** Red-dot message by parent page id, for the host's tab badge. */
    public final Map<String, String> mRedDotMsg = new HashMap<>();
    /**
     * Ads by page id, kept across reloads of the page tree; a failed load leaves a page's earlier
     * ads in place.
     */
    private final Map<String, List<AdData>> adData = new HashMap<>();

    public static synchronized ServiceAdDataHelper getInstance() {
        if (sInstance == null) {
            sInstance = new ServiceAdDataHelper();
        }
        return sInstance;
    }

    public static class PagePosition {
        public int parentIndex;
        public int childIndex;
        public String pageId;
    }

    public boolean hasData() {
        return !mParentPageId.isEmpty();
    }

    public List<AdData> getAdData(String pageId) {
        return pageId == null ? null : adData.get(pageId);
    }

    /** The page id at a tab and sub page; a parent without sub pages is itself the page. */
    private String pageIdAt(int parentIndex, int childIndex) {
        if (parentIndex < 0 || parentIndex >= mParentPageId.size()) {
            return null;
        }
        String parentId = mParentPageId.get(parentIndex);
        // A parent either has no entry here or a non-empty one, since setPages stores sub pages
        // only when the list has items.
        SparseArray<String> subs = mSubPageId.get(parentId);
        if (subs == null || subs.size() == 0) {
            return parentId;
        }
        // Sub page keys are 0..n-1 in insertion order, so valueAt(childIndex) is the childIndex-th
        // sub page; an index outside that range gives null.
        return childIndex >= 0 && childIndex < subs.size() ? subs.valueAt(childIndex) : null;
    }

    public boolean isPositionPageId(int parentIndex, int childIndex, String pageId) {
        // TextUtils.equals counts two nulls as equal, so an index with no page matches a null
        // pageId.
        return TextUtils.equals(pageIdAt(parentIndex, childIndex), pageId);
    }

    /**
     * The existing page nearest to the asked one: indices past the end come back to the last
     * page, negative ones to the first. A parent without sub pages has child index -1. Null when
     * there are no pages.
     */
    public PagePosition getNearbyPage(int parentIndex, int childIndex) {
        if (mParentPageId.isEmpty()) {
            return null;
        }
        PagePosition position = new PagePosition();
        // Clamps into range: with 3 tabs, parentIndex 5 becomes 2 and -1 becomes 0. The child
        // index is clamped the same way against that tab's sub pages, so 4 with 2 sub pages
        // becomes 1.
        position.parentIndex = Math.max(0, Math.min(parentIndex, mParentPageId.size() - 1));
        SparseArray<String> subs = mSubPageId.get(mParentPageId.get(position.parentIndex));
        if (subs == null || subs.size() == 0) {
            position.childIndex = -1;
        } else {
            position.childIndex = Math.max(0, Math.min(childIndex, subs.size() - 1));
        }
        // With childIndex -1, pageIdAt still returns the parent id, because its empty-subs check
        // comes before the range check.
        position.pageId = pageIdAt(position.parentIndex, position.childIndex);
        return position;
    }

    /** Loads the page list (pageId empty) or the ads of one page. */
    public void loadServiceAdData(final String pageId) {
        if (TextUtils.isEmpty(pageId)) {
            loadPages();
        } else {
            loadPageAds(pageId);
        }
    }

    private void loadPages() {
        Map<String, Object> params = new HashMap<>();
        params.put("adPos", AdManager.getServiceAdPos());
        new JsonRequestTask<ApiResponse<List<Map<String, Object>>>>(
                new TypeToken<ApiResponse<List<Map<String, Object>>>>() {
                }.getType(), AdManager.getDomain() + "/api/service/queryPages", params) {
            @Override
            protected void onPostExecute(ApiResponse<List<Map<String, Object>>> response) {
                if (response == null || !response.isSuccess()) {
                    notifyLoaded(1, null);
                    return;
                }
                setPages(response.getData());
                // Status 2 means the call succeeded but listed no pages; setPages has still
                // emptied the lists.
                notifyLoaded(mParentPageId.isEmpty() ? 2 : 0, null);
            }

            @Override
            protected void onError(Throwable e) {
                AdManager.logE("load service pages failed", e);
                notifyLoaded(1, null);
            }
        }.execute();
    }

    @SuppressWarnings("unchecked")
    private void setPages(List<Map<String, Object>> pages) {
        // Everything is cleared before the null check, so a successful answer without data leaves
        // the helper with no pages.
        mParentPageId.clear();
        mParentPageTitle.clear();
        mSubPageId.clear();
        mSubPageTitle.clear();
        mRedDotMsg.clear();
        if (pages == null) {
            return;
        }
        for (Map<String, Object> page : pages) {
            // String.valueOf turns a missing key into the text "null", so every page still gets an
            // id and a title entry and the lists stay parallel.
            String id = String.valueOf(page.get("pageId"));
            mParentPageId.add(id);
            mParentPageTitle.add(String.valueOf(page.get("title")));
            if (page.get("redDot") != null) {
                mRedDotMsg.put(id, String.valueOf(page.get("redDot")));
            }
            Object subPages = page.get("subPages");
            if (subPages instanceof List && !((List<?>) subPages).isEmpty()) {
                SparseArray<String> ids = new SparseArray<>();
                List<String> titles = new ArrayList<>();
                for (Object sub : (List<Object>) subPages) {
                    Map<String, Object> subPage = (Map<String, Object>) sub;
                    // Keys come from the current size, giving 0, 1, 2 ... in list order.
                    ids.put(ids.size(), String.valueOf(subPage.get("pageId")));
                    titles.add(String.valueOf(subPage.get("title")));
                }
                mSubPageId.put(id, ids);
                mSubPageTitle.put(id, titles);
            }
        }
    }

    private void loadPageAds(final String pageId) {
        Map<String, Object> params = new HashMap<>();
        params.put("pageId", pageId);
        new JsonRequestTask<ApiResponse<List<Map<String, Object>>>>(
                new TypeToken<ApiResponse<List<Map<String, Object>>>>() {
                }.getType(), AdManager.getDomain() + "/api/service/queryPageAds", params) {
            @Override
            protected void onPostExecute(ApiResponse<List<Map<String, Object>>> response) {
                if (response == null || !response.isSuccess()) {
                    notifyLoaded(1, pageId);
                    return;
                }
                List<AdData> ads = AdManager.toAdList(response.getData());
                // A null list is stored too, so getAdData then returns null for this page, just as
                // for a page never loaded.
                adData.put(pageId, ads);
                notifyLoaded(ads == null || ads.isEmpty() ? 2 : 0, pageId);
            }

            @Override
            protected void onError(Throwable e) {
                AdManager.logE("load service page ads failed, pageId=" + pageId, e);
                notifyLoaded(1, pageId);
            }
        }.execute();
    }

    /**
     * Events for the page list carry a null page id extra. The context comes from AdManager, so
     * AdManager.init must have run before any load finishes.
     */
    private void notifyLoaded(int status, String pageId) {
        Intent intent = new Intent(ACTION_LOAD_SERVICE_AD_EVENT);
        intent.putExtra(PARAM_EVENT_STATUS, status);
        intent.putExtra(PARAM_PAGE_ID, pageId);
        LocalBroadcastManager.getInstance(AdManager.getContext()).sendBroadcast(intent);
    }
}
