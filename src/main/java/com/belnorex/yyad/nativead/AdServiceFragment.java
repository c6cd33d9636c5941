/*
 * Shows a tabbed screen of service ad pages that are fed by the shared ServiceAdDataHelper.
 * onCreateView wires up the tabs, the outer ViewPager and pull-to-refresh, registers a local
 * broadcast receiver, starts a full data request and starts a loading watchdog. Results arrive
 * only as ACTION_LOAD_SERVICE_AD_EVENT broadcasts. An event with an empty page id concerns the
 * whole page list and rebuilds the adapter; an event with a page id concerns one sub page and only
 * closes the dialog when it matches what is on screen. savedPageIndex and pendingPosition carry
 * the outer and inner positions across a refresh so that selectPage can restore them.
 */
package com.belnorex.yyad.nativead;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.belnorex.yyad.AdManager;
import com.belnorex.yyad.AdUtils;
import com.belnorex.yyad.R;
import com.belnorex.yyad.ServiceAdDataHelper;
import com.belnorex.yyad.adview.AdPagerView;
import com.belnorex.yyad.inner.ServicePagerAdapter;
import com.belnorex.yyad.utils.ToastCompat;
import com.belnorex.yyad.widget.RefreshLayout;

import java.util.List;

public class AdServiceFragment extends BaseFragment {

	/**
	 * Shared helper that issues the loads and holds the parallel lists read in updatePagerData:
	 * titles, page ids, sub page ids and sub page titles.
	 */
	private ServiceAdDataHelper dataHelper = ServiceAdDataHelper.getInstance();
	private TabLayout tabLayout;
	private ViewPager pager;
	private ServicePagerAdapter pagerAdapter;
	private BroadcastReceiver receiver;
	private View rootView;
	private RefreshLayout refreshLayout;

	/**
	 * Time of the last error-view tap that actually refreshed, compared with refreshIntervalMs.
	 */
	private long lastRefreshTime;
	/**
	 * Outer tab index saved when a pull refresh starts, so the full-load broadcast can return to
	 * it; it is set to -1 once used.
	 */
	private int savedPageIndex;
	/**
	 * Inner pager index to restore, passed to getNearbyPage; selectPage resets it to -1 after one
	 * use.
	 */
	private int pendingPosition;
	/**
	 * 5 * 1000 ms: error-view taps closer together than this are ignored.
	 */
	private long refreshIntervalMs = 5 * 1000;
	/**
	 * Kept so onDestroyView can remove the 10-second deadline.
	 */
	private Runnable noDataTimer;

	/**
	 * Polls every 500 ms. While the fragment is visible and there is no data, it keeps the dialog
	 * up; once data exists it dismisses the dialog and stops. While hidden, it only reschedules
	 * and leaves the dialog alone.
	 */
	Runnable loadingChecker = new Runnable() {
		@Override
		public void run() {
			boolean isVisible = getUserVisibleHint();
			if (isVisible) {
				boolean hasData = dataHelper.hasData();
				if (hasData) {
					dismissDialog();
					// Removes any other queued copy of this runnable, so polling ends here.
					rootView.removeCallbacks(this);
					return;
				} else {
					showDialog();
				}
			}
			// Reached both when the fragment is hidden and when data is still missing.
			rootView.postDelayed(this, 500);
		}
	};

	/**
	 * Runs only when the network is connected: the poll starts at once, and after 10 s the
	 * deadline stops it, closes the dialog and toasts no_data_hint if the fragment is visible and
	 * still has no data. When offline, neither is posted.
	 */
	private void startLoadingTimer() {
		boolean isNetConnected = AdUtils.isNetworkConnected(AdManager.getContext());
		if (isNetConnected) {
			rootView.post(loadingChecker);
			rootView.postDelayed(noDataTimer = new Runnable() {
				@Override
				public void run() {
					dismissDialog();
					rootView.removeCallbacks(loadingChecker);
					loadingChecker = null;
					boolean isVisible = getUserVisibleHint();
					if (isVisible && dataHelper.hasData() == false) {
						Toast.makeText(getContext(), R.string.no_data_hint, Toast.LENGTH_SHORT).show();
					}
				}
			}, 10 * 1000);
		}
	}

	/**
	 * Called from onPageSelected and after a full load. Only the fragment at index gets a true
	 * visible hint. Its inner pager then either moves to the child index from getNearbyPage or,
	 * when no move is needed, loads that page's data if none is cached. Example: with childIndex 3
	 * and the inner pager on 0, it calls setCurrentItem(3) and does not load here. If the pager is
	 * already on 3 and getAdData(pageId) is null, it calls loadServiceAdData(pageId).
	 */
	private void selectPage(int index) {
		if (pagerAdapter == null) {
			return;
		}
		ServiceAdDataHelper.PagePosition nearbyPage = dataHelper.getNearbyPage(index, pendingPosition);
		// The saved inner position is used once; later swipes pass -1.
		pendingPosition = -1;
		for (int i = 0; i < pagerAdapter.getCount(); i++) {
			ServicePagerFragment fragment = (ServicePagerFragment) pagerAdapter.getItem(i);
			fragment.setUserVisibleHint(i == index);
		}
		ServicePagerFragment pagerFragment = (ServicePagerFragment) pagerAdapter.getItem(index);
		ViewPager pagerView = pagerFragment.getPagerView();
		if (pagerView != null) {
			// Moving the inner pager takes priority; the load happens only in the else branch.
			if (nearbyPage.childIndex != -1 && pagerView.getCurrentItem() != nearbyPage.childIndex) {
				pagerView.setCurrentItem(nearbyPage.childIndex);
			} else if (dataHelper.getAdData(nearbyPage.pageId) == null) {
				dataHelper.loadServiceAdData(nearbyPage.pageId);
			}
		}
	}

	/**
	 * The dialog appears only when the fragment is visible and showLoading is true. The request
	 * itself is always made.
	 */
	private void requestData(boolean showLoading) {
		if (this.getUserVisibleHint()) {
			if (showLoading) {
				showDialog();
			}
		}
		// A null page id asks for the full page list, and the broadcast answers it with an empty
		// pageId.
		String requestPageId = null;
		dataHelper.loadServiceAdData(requestPageId);
	}

	/**
	 * Requires rootView to be inflated already. The tab layout and pager are looked up only when
	 * they are still null.
	 */
	private void setupViews() {
		if (rootView != null) {
			if (tabLayout == null) {
				tabLayout = (TabLayout) rootView.findViewById(R.id.service_title);
			}
			if (pager == null) {
				pager = (ViewPager) rootView.findViewById(R.id.service_pager);
			}
			tabLayout.setupWithViewPager(pager);
			pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					selectPage(position);
				}
			});
			// Throttles retries from the error view. Example: taps at 0 ms and 3000 ms refresh
			// once, and a tap at 5000 ms refreshes again.
			final View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					long currentTimeMillis = System.currentTimeMillis();
					if (currentTimeMillis - lastRefreshTime >= refreshIntervalMs) {
						lastRefreshTime = currentTimeMillis;
						refreshData();
					}
				}
			};
			rootView.findViewById(R.id.service_error).setOnClickListener(listener);
			refreshLayout = (RefreshLayout) rootView.findViewById(R.id.swap_refresh);
			// Lets the refresh gesture start only when the visible content cannot scroll further
			// up. It returns false before any adapter exists.
			refreshLayout.setOnChildScrollUpCallback(new RefreshLayout.OnChildScrollUpCallback() {
				@Override
				public boolean canChildScrollUp(@NonNull RefreshLayout refreshLayout, @Nullable View child) {
					if (pagerAdapter == null) {
						return false;
					}
					ServicePagerFragment pagerFragment;
					boolean canScrollUpEx;
					pagerFragment = (ServicePagerFragment) pagerAdapter.getItem(pager.getCurrentItem());
					ViewPager pagerView = pagerFragment.getPagerView();
					int type = pagerFragment.getShowType();
					// show type 1: ask the ad view shown in the inner pager, else the fragment's own scrolling view
					if (type == 1 && pagerView != null && pagerView.getAdapter() != null) {
						AdPagerView.AdPagerAdapter adPagerAdapter = (AdPagerView.AdPagerAdapter) pagerView.getAdapter();
						canScrollUpEx = adPagerAdapter.getAdView(pagerView.getCurrentItem()).canScrollVertically(-1);
					} else {
						canScrollUpEx = pagerFragment.getScrollableView().canScrollVertically(-1);
					}
					return canScrollUpEx;
				}
			});
			// Offline, it stops the spinner at once. Online, it saves the outer and inner
			// positions for the receiver to restore, then refreshes without the dialog because the
			// spinner already shows progress.
			refreshLayout.setOnRefreshListener(new RefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					AdManager.getModuleAdapter().recordEvent(getContext(), "discover_refresh", "发现--下拉加载", null, null);
					Context context = getContext();
					if (!AdUtils.isNetworkConnected(context)) {
						ToastCompat.makeText(context, "", Toast.LENGTH_SHORT).show();
						refreshLayout.setRefreshing(false);
					} else {
						savedPageIndex = pager.getCurrentItem();
						if (pagerAdapter != null) {
							ServicePagerFragment pagerFragment = (ServicePagerFragment) pagerAdapter.getItem(pager.getCurrentItem());
							ViewPager pagerView = pagerFragment.getPagerView();
							if (pagerView != null) {
								pendingPosition = pagerView.getCurrentItem();
							}
						}
						refreshData(false);
					}
				}
			});
		}
	}

	/**
	 * Status 0 shows the pager. Status 1 hides the pager and shows the error view. Other non-zero
	 * values, such as 2 from updatePagerData, keep the pager visible. Any non-zero status replaces
	 * the tabs with one blank tab and, if the fragment is visible, shows a toast: timeout_hint for
	 * 1 when online, network_not_connected for 1 when offline, and no_data_hint for the rest.
	 */
	private void showLoadResult(int status) {

		if (rootView != null) {
			if (status != 0) {
				tabLayout.removeAllTabs();
				tabLayout.addTab(tabLayout.newTab().setText(""));
			}
			boolean isError = status == 1;

			View pagerView = rootView.findViewById(R.id.service_pager);
			pagerView.setVisibility(isError ? View.GONE : View.VISIBLE);

			View errorView = rootView.findViewById(R.id.service_error);
			errorView.setVisibility(isError ? View.VISIBLE : View.GONE);

			boolean isVisible = getUserVisibleHint();

			if (status != 0 && isVisible) {
				Context context = getContext();
				int messageRes = R.string.network_not_connected;
				if (isError) {
					if (AdUtils.isNetworkConnected(context)) {
						messageRes = R.string.timeout_hint;
					}
				} else {
					messageRes = R.string.no_data_hint;
				}
				Toast.makeText(context, messageRes, Toast.LENGTH_SHORT).show();
			}

			updateTabStyle();
		}
	}

	/**
	 * Registered through LocalBroadcastManager and unregistered in onDestroyView. A missing status
	 * extra reads as 0, which counts as success.
	 */
	private void registerReceiver() {
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (ServiceAdDataHelper.ACTION_LOAD_SERVICE_AD_EVENT.equals(action)) {
					int status = intent.getIntExtra(ServiceAdDataHelper.PARAM_EVENT_STATUS, 0);
					String pageId = intent.getStringExtra(ServiceAdDataHelper.PARAM_PAGE_ID);
					// The pull spinner stops on every load event, whatever its status.
					refreshLayout.setRefreshing(false);
					if (status == 0) {
						// Full-list success rebuilds the adapter, then restores the position. If
						// the outer pager is not on parentIndex, setCurrentItem triggers
						// onPageSelected and so selectPage. Otherwise selectPage is called
						// directly, because selecting the current index fires no page change.
						if (TextUtils.isEmpty(pageId)) {
							updatePagerData();
							ServiceAdDataHelper.PagePosition nearbyPage = dataHelper.getNearbyPage(savedPageIndex, pendingPosition);
							if (nearbyPage != null) {
								// Hands the child index to selectPage through pendingPosition, and
								// marks the saved outer index as used.
								savedPageIndex = -1;
								pendingPosition = nearbyPage.childIndex;
								if (pager.getCurrentItem() != nearbyPage.parentIndex) {
									pager.setCurrentItem(nearbyPage.parentIndex);
								} else {
									selectPage(nearbyPage.parentIndex);
								}
							}
						} else {
							// A sub page load closes the dialog only when its page id matches the
							// outer and inner positions now shown; loads for other pages leave the
							// dialog open.
							boolean userVisibleHint = getUserVisibleHint();
							if (userVisibleHint) {
								if (pagerAdapter == null) {
									dismissDialog();
								} else {
									ServicePagerFragment pagerFragment = (ServicePagerFragment) pagerAdapter.getItem(pager.getCurrentItem());
									int currentItem = pager.getCurrentItem();
									ViewPager pagerView = pagerFragment.getPagerView();
									if (pagerView != null) {
										int currentItem2 = pagerView.getCurrentItem();
										boolean isEqual = dataHelper.isPositionPageId(currentItem, currentItem2, pageId);
										if (isEqual) {
											dismissDialog();
										}
									}
								}
							}
						}
					} else if (TextUtils.isEmpty(pageId)) {
						// Only full-list failures change the UI; sub page failures are ignored
						// here.
						dismissDialog();
						showLoadResult(status);
					}
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ServiceAdDataHelper.ACTION_LOAD_SERVICE_AD_EVENT);

		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
		manager.registerReceiver(receiver, intentFilter);
	}

	/**
	 * Builds one ServicePagerFragment per parent title and reads mParentPageId by the same index,
	 * so both lists must match in size and order. A page's show type is the number of its sub page
	 * ids, and a page with exactly one gets the sub page titles. If the activity is null, it
	 * returns after showLoadResult(0) and skips updateTabStyle.
	 */
	private void updatePagerData() {
		List<String> mParentPageTitle = dataHelper.mParentPageTitle;
		if (!mParentPageTitle.isEmpty()) {
			showLoadResult(0);
			String[] pageClassNames = new String[mParentPageTitle.size()];
			for (int i = 0; i < mParentPageTitle.size(); i++) {
				pageClassNames[i] = ServicePagerFragment.class.getName();
			}
			AppCompatActivity activity = (AppCompatActivity) getActivity();
			if (activity == null) {
				return;
			}
			FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
			pagerAdapter = new ServicePagerAdapter(supportFragmentManager, activity, pageClassNames, mParentPageTitle);
			pager.setAdapter(pagerAdapter);
			// Starts on the first tab; the receiver moves to the saved position after this
			// returns.
			pager.setCurrentItem(0);
			List<String> parentPageIds = dataHelper.mParentPageId;

			for (int i = 0; i < pagerAdapter.getCount(); i++) {
				ServicePagerFragment servicePagerFragment = (ServicePagerFragment) pagerAdapter.getItem(i);
				int selectedIndex = pager.getCurrentItem();
				boolean isSelect = i == selectedIndex;
				servicePagerFragment.setUserVisibleHint(isSelect);
				servicePagerFragment.setParentPageId(parentPageIds.get(i));
				SparseArray<String> array = dataHelper.mSubPageId.get(parentPageIds.get(i));
				if (array != null) {
					servicePagerFragment.setShowType(array.size());
				}
				if (servicePagerFragment.getShowType() == 1) {
					servicePagerFragment.updatePagerTitle(dataHelper.mSubPageTitle.get(parentPageIds.get(i)));
				}
			}
		} else {
			// An empty title list gives status 2: the pager stays visible, one blank tab is shown
			// and no_data_hint is toasted.
			showLoadResult(2);
		}
		updateTabStyle();
	}

	/**
	 * With fewer than two tabs, the indicator is 0 px and transparent, and selected text uses the
	 * normal color. With two or more, the indicator is 1 dp and accent colored, and every tab
	 * after the first gets a left margin: 78 dp with exactly two tabs, 45 dp otherwise. Example:
	 * with three tabs, tabs 1 and 2 each get 45 dp.
	 */
	private void updateTabStyle() {
		Context context = getContext();
		if (context != null) {
			boolean singleTab = tabLayout.getTabCount() < 2;
			int accentColor = ContextCompat.getColor(context, R.color.text_third);
			int normalColor = ContextCompat.getColor(context, R.color.text_primary);
			int transparentColor = ContextCompat.getColor(context, R.color.transparent);
			int height = singleTab ? 0 : AdUtils.dip2px(getContext(), 1);
			tabLayout.setSelectedTabIndicatorHeight(height);

			int selectedTabIndicatorColor = singleTab ? transparentColor : accentColor;
			tabLayout.setSelectedTabIndicatorColor(selectedTabIndicatorColor);

			int selectedTextColor = singleTab ? normalColor : accentColor;
			tabLayout.setTabTextColors(normalColor, selectedTextColor);

			float dp = tabLayout.getTabCount() == 2 ? 78 : 45;

			if (tabLayout.getTabCount() >= 2) {
				for (int i = 0; i < tabLayout.getTabCount(); i++) {
					if (i == 0) {
						continue;
					}
					// Takes the tab views from the TabLayout's first child, the strip holding one
					// view per tab.
					ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
					View tabView = tabStrip.getChildAt(i);

					ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) tabView.getLayoutParams();
					marginLayoutParams.setMargins(AdUtils.dip2px(getContext(), dp), 0, 0, 0);
					tabView.requestLayout();
				}
			}
		}
	}

	/**
	 * Below API 23 there is no runtime request. Only the read permission is checked; if it is
	 * missing, both read and write are requested with code 34, which onRequestPermissionsResult
	 * handles.
	 */
	private void requestStoragePermission() {
		if (Build.VERSION.SDK_INT < 23) {
			return;
		}
		Context context = getContext();
		String[] permissions = new String[]{
				Manifest.permission.READ_EXTERNAL_STORAGE
		};
		int permissionState = ContextCompat.checkSelfPermission(context, permissions[0]);
		boolean isPermGranted = permissionState == PackageManager.PERMISSION_GRANTED;
		if (!isPermGranted) {
			permissions = new String[]{
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE
			};
			Activity activity = getActivity();
			int requestCode = 34;
			ActivityCompat.requestPermissions(activity, permissions, requestCode);
		}
	}

	/**
	 * setupViews needs rootView. The receiver is registered before requestData, so the result
	 * broadcast of that request can be received.
	 */
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = LayoutInflater.from(getContext()).inflate(R.layout.ad_fragment_service, container, false);
		setupViews();
		registerReceiver();
		requestData(true);
		requestStoragePermission();
		startLoadingTimer();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		// Removes the receiver and both pending runnables so none of them runs after the view is
		// gone.
		if (rootView != null && receiver != null) {
			LocalBroadcastManager manager = LocalBroadcastManager.getInstance(rootView.getContext());
			manager.unregisterReceiver(receiver);
			rootView.removeCallbacks(loadingChecker);
			rootView.removeCallbacks(noDataTimer);
		}
		super.onDestroyView();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// A grant of the first requested permission triggers a full refresh with the dialog; other
		// request codes go to the superclass.
		if (requestCode == 34) {
			if (grantResults.length > 0) {
				boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (granted) {
					refreshData();
				}
			}
			return;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	protected void refreshData() {
		refreshData(true);
	}

	protected void refreshData(boolean showLoading) {
		requestData(showLoading);
	}

	/**
	 * Needs rootView, so it can be called only after onCreateView. Padding is applied in a posted
	 * runnable: top padding equals the status bar height when padded, and zero otherwise. The
	 * background color is set at once.
	 */
	protected void updateInsets(boolean isStatusBarPadded, boolean isTransparent) {
		final View titleLayout = rootView.findViewById(R.id.title_layout);
		if (isStatusBarPadded) {
			titleLayout.post(new Runnable() {
				@Override
				public void run() {
					int statusBarHeight = AdUtils.getStatusBarHeight(getContext());
					titleLayout.setPadding(0, statusBarHeight, 0, 0);
				}
			});
		} else {
			titleLayout.post(new Runnable() {
				@Override
				public void run() {
					titleLayout.setPadding(0, 0, 0, 0);
				}
			});
		}
		int colorId = isTransparent ? R.color.transparent : R.color.white;
		int color = ContextCompat.getColor(getContext(), colorId);
		titleLayout.setBackgroundColor(color);
	}

}
