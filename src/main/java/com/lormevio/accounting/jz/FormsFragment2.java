/*
 * Drives a statistics screen that shows expense, income and balance totals for a chosen date
 * range, books, members and bill categories, drawn as either a pie chart or a curve chart. Loading
 * runs as a chain. reloadFormData checks whether the current user has any bills and switches to
 * the sample database when there are none. loadFilterData then loads the selectable books, members
 * and categories in parallel. Next, loadDateRange finds the earliest matching bill, and
 * setStartDate can end in loadChartData, which queries totals and chart data. Queries share one
 * CompositeDisposable that cancelPendingRequests replaces, and filter choices live in fields
 * restored from and saved to the user's UserExtra.
 */
package com.lormevio.accounting.jz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.PopupWindow;
import android.widget.TextView;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.BuildFlags;
import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.Form2CurveAdapter;
import com.lormevio.accounting.adapter.FormPieAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.service.BillDataSource;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.data.CurveListResult;
import com.lormevio.accounting.data.FormBillType;
import com.lormevio.accounting.data.FormItemData;
import com.lormevio.accounting.data.FormMember;
import com.lormevio.accounting.data.FormStatItem;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.SampleDB;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.dialog.FormsShareDialog;
import com.lormevio.accounting.event.AccountBookChangedEvent;
import com.lormevio.accounting.event.BillChangedEvent;
import com.lormevio.accounting.event.BookActionEvent;
import com.lormevio.accounting.event.BookSwitchEvent;
import com.lormevio.accounting.event.DataChangedEvent2;
import com.lormevio.accounting.event.Status;
import com.lormevio.accounting.event.UserState;
import com.lormevio.accounting.jz.CurveDataBuilder.CurveData;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.util.ShareImageUtils;
import com.lormevio.accounting.util.UserPrefs;
import com.lormevio.accounting.jz.setup.DataExportSegmentPickActivity;
import com.lormevio.accounting.jz.shareBook.SharePreviewActivity;
import com.lormevio.accounting.ui.CardServiceTipPopup;
import com.lormevio.accounting.ui.FormCurveView2;
import com.lormevio.accounting.ui.FormMonthPickerView;
import com.lormevio.accounting.ui.FormPieView;
import com.lormevio.accounting.ui.MultiSelectPopup;
import com.belnorex.yyad.AdView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class FormsFragment2 extends BaseStateFragment implements View.OnClickListener {
    /**
     * 默认统计起始时间 2016.1.1
     */
    private Date defaultStartDate = new Date(1451577600000L);
    /**
     * Start of the range currently charted; loadChartData returns early while it is null. The
     * month picker, the custom range screen and the initial default set it, each time together
     * with endDate.
     */
    private Date startDate = defaultStartDate;
    /**
     * End of the charted range, initially the moment the fragment is created; a month or year pick
     * moves it to the last day of that month or year.
     */
    private Date endDate = new Date();

    //默认统计选中的账本、成员、类别
    private ArrayList<AccountBook> selectedBooks = new ArrayList<>(3);
    /**
     * Member filter. When it is empty, loadChartData and loadDateRange query with allMembers
     * instead. More than one selected member is what makes the by-type/by-member tabs appear in
     * updateStFilterVisibility.
     */
    private ArrayList<FormMember> selectedMembers = new ArrayList<>(3);
    /**
     * Selected income and expense categories. When every cached category of a side is selected,
     * loadChartData passes null for that side instead of a list.
     */
    private List<FormBillType> selectedBillIn = new ArrayList<>();
    private List<FormBillType> selectedBillOut = new ArrayList<>();

    //统计类型：0支出 1收入 2结余
    private int formType = 0;
    //默认显示饼图
    private boolean showPieView = true;
    //按类型统计(否则按成员)
    private boolean groupByType = true;
    //统计周期(日,周,月,年)
    private int cycleType = 1;

    //当前用户(或演示)可选的账本列表
    private List<AccountBook> allBooks = new ArrayList<>();
    //当前用户(或演示)可选的成员列表
    private List<FormMember> allMembers = new ArrayList<>();

    //缓存的收入类型列表
    private List<FormBillType> billInTypes = new ArrayList<>();
    //缓存的支出类型列表
    private List<FormBillType> billOutTypes = new ArrayList<>();

    //是否当前是演示数据
    private boolean useSampleData;
    //是否分享的时候隐藏数据
    private int moneyDisplayMode = 0;
    //支出，收入，结余
    private double[] totals = new double[3];
    //请求任务
    private CompositeDisposable requestTasks;
    //startActivityForResult 请求码
    private static final int REQUEST_DATE_PICK = 34, REQUEST_FILTER = 39;

    //基础的控件
    private View rootView, curveHeader, pieHeader;
    /**
     * List that hosts whichever adapter is active; its content is captured as the header image
     * when sharing.
     */
    private RecyclerView formList;
    //弹出对话框显示的控件
    private MultiSelectPopup filterDialog;
    /**
     * True while a range chosen in DataExportSegmentPickActivity is in force; the month picker is
     * then hidden, and the range title and its delete button are shown in its place.
     */
    private boolean customDateRange;
    /**
     * Last month picker choice as year and 1-based month. The listener stores month + 1, so a
     * whole-year pick (month -1) stores 0 and an all-time pick stores year -1. The pair is handed
     * to the share image drawing.
     */
    private int[] pickedYearMonth = new int[2];
    /**
     * Formatted custom range, built only in updateDateRangeViews and passed on to the share image.
     */
    private String timeRangeText;
    //显示大类类型(仅饼图用)
    private boolean showParentCategory;
    //当前用户 categoryFlag 是否为1(仅饼图用)
    private boolean categoryFlagOn;
    //是否选中全部类别
    private boolean billTypesInitialized;

    //曲线和饼图基础Adapter
    private FormPieAdapter pieAdapter;
    /**
     * Both adapters live as long as the fragment; switchPieCurve only swaps which one the list
     * shows, so each keeps its header view and its last data.
     */
    private Form2CurveAdapter curveAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_forms2;
    }

    /**
     * Binds the views, routes every clickable control to onClick, subscribes to the event bus and
     * starts the first load. The pie/curve choice is read from the current user's UserExtra before
     * the first adapter is attached.
     */
    @Override
    protected void initContentView(View contentView, @Nullable Bundle savedInstanceState) {
        rootView = contentView.findViewById(R.id.rootView);
        customDateRange = false;
        showPieView = JZApp.getCurrentUser().getUserExtra().isFormShowPieView();

        formList = ViewFinder.find(rootView, R.id.form_list);
        curveHeader = ViewFinder.find(rootView, R.id.form_curve_header);
        pieHeader = ViewFinder.find(rootView, R.id.form_pie_header);
        // The two header views come from the layout as children of the list; they are detached
        // here before being handed to the adapters' constructors.
        formList.removeView(pieHeader);
        formList.removeView(curveHeader);
        pieAdapter = new FormPieAdapter(getContext(), pieHeader);
        curveAdapter = new Form2CurveAdapter(getContext(), curveHeader);
        // The saved chart style picks the first adapter; the sel_line and sel_pie cases in onClick
        // change it later through switchPieCurve.
        formList.setAdapter(showPieView ? pieAdapter : curveAdapter);

        ViewFinder.find(rootView, R.id.form_type_out).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.form_type_in).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.form_type_all).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.form_books).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.form_members).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.form_date_range_sel).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.ll_form_filter).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.form_date_range_title).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.form_date_range_del).setOnClickListener(this);

        // After the removal above the header controls are no longer under rootView, so they are
        // looked up from the header views themselves.
        ViewFinder.find(pieHeader, R.id.ic_share).setOnClickListener(this);
        ViewFinder.find(pieHeader, R.id.form_pie_st_type).setOnClickListener(this);
        ViewFinder.find(pieHeader, R.id.form_pie_st_member).setOnClickListener(this);
        ViewFinder.find(pieHeader, R.id.iv_exchange).setOnClickListener(this);
        ViewFinder.find(pieHeader, R.id.form_pie_total_money_desc).setOnClickListener(this);
        ViewFinder.find(pieHeader, R.id.sel_line).setOnClickListener(this);
        ViewFinder.find(curveHeader, R.id.form_curve_st_type).setOnClickListener(this);
        ViewFinder.find(curveHeader, R.id.form_curve_st_member).setOnClickListener(this);
        ViewFinder.find(curveHeader, R.id.form_curve_cycle_day).setOnClickListener(this);
        ViewFinder.find(curveHeader, R.id.form_curve_cycle_week).setOnClickListener(this);
        ViewFinder.find(curveHeader, R.id.form_curve_cycle_month).setOnClickListener(this);
        ViewFinder.find(curveHeader, R.id.form_curve_cycle_year).setOnClickListener(this);
        ViewFinder.find(curveHeader, R.id.sel_pie).setOnClickListener(this);

        ViewFinder.find(rootView, R.id.take_account).setOnClickListener(this);

        // A missing arguments bundle counts as false, which hides the title and the first divider.
        boolean useCustomToolbar = getArguments() != null && getArguments().getBoolean("useCustomToolbar");
        ViewFinder.find(rootView, R.id.title).setVisibility(useCustomToolbar ? View.VISIBLE : View.GONE);
        ViewFinder.find(rootView, R.id.form_div1).setVisibility(useCustomToolbar ? View.VISIBLE : View.GONE);

        ((FormMonthPickerView) ViewFinder.find(rootView, R.id.form_date_range)).setListener(new FormMonthPickerView.OnMonthPickedListener() {
            // Receives a 0-based month, or -1 for a whole year, and year -1 for all time. It
            // leaves custom-range mode, recomputes startDate and endDate, and reloads the chart.
            @Override
            public void onMonthPicked(int year, int month) {
                customDateRange = false;
                pickedYearMonth[0] = year;
                pickedYearMonth[1] = 1 + month;
                EventTracker.track(JZApp.getAppContext(), "form_date_picked", "报表-点击时间轴");
                // Calendar.set(year, month, day) leaves the time-of-day fields at the current
                // clock time, so both bounds carry the time of the pick rather than midnight.
                Calendar c = Calendar.getInstance();
                // Year -1 means all time. The range then runs from defaultStartDate, which
                // loadDateRange sets to the earliest matching bill, up to now.
                if (year == -1) {
                    //全部时间
                    startDate = defaultStartDate;
                    endDate = new Date();
                } else if (month == -1) {
                    //整年
                    c.set(year, 0, 1);
                    startDate = c.getTime();
                    // Adding one year and going back one day lands on the last day of the picked
                    // year. For example, the first day of year Y plus a year is the first day of
                    // Y+1, and one day less is the last day of Y.
                    c.add(Calendar.YEAR, 1);
                    c.add(Calendar.DATE, -1);
                    endDate = c.getTime();
                } else {
                    c.set(year, month, 1);
                    startDate = c.getTime();
                    // The same step for a single month: its first day, plus one month, minus one
                    // day gives its last day. A 30-day month therefore ends 29 days after the
                    // start.
                    c.add(Calendar.MONTH, 1);
                    c.add(Calendar.DATE, -1);
                    endDate = c.getTime();
                }
                // The cycle tabs must be clamped before loading, because the curve query in
                // loadChartData reads cycleType.
                updateCycleTabs();
                loadChartData();
            }
        });

        // The saved book and member filters are restored before the headers are drawn, so the
        // labels show them from the start. reloadFormData also creates requestTasks, which every
        // later query is added to.
        restoreFilters(JZApp.getCurrentUser().getUserExtra());
        refreshHeaders();
        reloadFormData();
        // Event bus listener that keeps the report current. Bill changes and refreshing data
        // changes restart the whole chain. Book changes only reload the filter lists, and they are
        // ignored in sample mode. A user state change either restores that user's saved filters or
        // compares category flags. A Status event reloads filters only while the category flag is
        // on.
        addDisposable(JZApp.getEBus().toObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        if (o instanceof BillChangedEvent) {
                            if (rootView != null) {
                                reloadFormData();
                            }
                        } else if (o instanceof DataChangedEvent2) {
                            if (rootView != null && ((DataChangedEvent2) o).refresh) {
                                reloadFormData();
                            }
                        } else if (o instanceof AccountBookChangedEvent) {
                            if (!useSampleData) {
                                if (rootView != null) {
                                    loadFilterData();
                                }
                            }
                        } else if (o instanceof BookActionEvent) {
                            if (!useSampleData) {
                                // Only book actions with a code of 2 or less refresh the filters.
                                if (rootView != null && ((BookActionEvent) o).action <= 2) {
                                    //刷新筛选器
                                    loadFilterData();
                                }
                            }
                        } else if (o instanceof BookSwitchEvent) {
                            if (!useSampleData) {
                                if (rootView != null) {
                                    loadFilterData();
                                }
                            }
                        } else if (o instanceof UserState) {
                            // An enabled user state clears the category selections, so the next
                            // category load, which refills empty selections, selects every
                            // category of the new user.
                            if (((UserState) o).isEnabled()) {
                                restoreFilters(JZApp.getCurrentUser().getUserExtra());
                                selectedBillIn.clear();
                                selectedBillOut.clear();
                                updateBooksText();
                                updateMembersText();
                                reloadFormData();
                            } else {
                                User user = ((UserState) o).user;
                                // Filters reload only when the user's category flag no longer
                                // matches the one cached by the last pie load.
                                if (categoryFlagOn != (user.getCategoryFlag() == 1)) {
                                    loadFilterData();
                                }
                            }
                        } else if (o instanceof Status) {
                            if (categoryFlagOn) {
                                loadFilterData();
                            }
                        }
                    }
                }));
    }

    /**
     * Moves the title container down by the given top padding. It does nothing before the views
     * exist.
     */
    @Override
    public void setContentPaddingTop(int padding) {
        if (rootView != null) {
            View title = ViewFinder.find(rootView, R.id.title_container);
            title.setPadding(title.getPaddingLeft(), padding,
                    title.getPaddingRight(), title.getPaddingBottom());
        }
    }

    /**
     * Recolours the type tabs and moves the indicator with bgWork set to true, so the curve's
     * visible lines are left as they are.
     */
    @Override
    protected void onLazyLoad() {
        super.onLazyLoad();
        if (rootView != null) {
            updateTypeTabs(true);
        }
    }

    /**
     * Start of the load chain. It asks for the current user's earliest bill date. With no date the
     * fragment switches to the sample database and restores the filters saved there. With a date
     * it leaves sample mode if needed and restores the user's own filters. Every path ends in
     * loadFilterData.
     */
    private void reloadFormData() {
        // Disposes any queries still running from an earlier load so their results cannot
        // overwrite this one.
        cancelPendingRequests();
        BillDataSource ds = DataManager.getInstance().getBillDataSource();
        requestTasks.add(ds.queryEarliestDate(getContext(), false, JZApp.getCurrentUserId(), true)
                .compose(JZApp.<Optional<Date>>workerSIOThreadChange())
                .subscribe(new Consumer<Optional<Date>>() {
                    @Override
                    public void accept(Optional<Date> oldest) throws Exception {
                        if (oldest.orNull() == null) {
                            //切换到示例模式
                            if (!useSampleData) {
                                // The switch and the filter restore happen only on the transition
                                // into sample mode; later reloads keep the filters already chosen.
                                useSampleData = true;
                                UserExtra sampleUserExtra = SampleDB.getInstance(getContext())
                                        .getUserExtraDao()
                                        .queryForId("81f31c02-c888-4e70-8c81-62fd0da56859");
                                // A missing sample row falls back to a new UserExtra with the same
                                // id, so restoreFilters still has an object to read its defaults
                                // from.
                                if (sampleUserExtra == null) {
                                    sampleUserExtra = new UserExtra("81f31c02-c888-4e70-8c81-62fd0da56859");
                                    Log.e("---", "Sample Db读取UserExtra失败，数据库没升级还是userId配置错误？？？");
                                }
                                restoreFilters(sampleUserExtra);
                            }
                            loadFilterData();
                        } else {
                            // Leaving sample mode clears the category selections, so
                            // loadFilterData selects all of the user's categories.
                            if (useSampleData) {
                                useSampleData = false;
                                selectedBillIn.clear();
                                selectedBillOut.clear();
                                restoreFilters(JZApp.getCurrentUser().getUserExtra());
                                loadFilterData();
                            } else {
                                loadFilterData();
                            }
                        }
                    }
                }));
    }

    /**
     * Records the earliest date and moves the month picker's first month to it. loadChartData runs
     * here only when setStartMonth returns false; when it returns true, this method starts no
     * chart load.
     */
    private void setStartDate(Date date) {
        // defaultStartDate also feeds the all-time pick and the custom range screen, so it is
        // replaced before the picker is moved.
        defaultStartDate = date;
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        //设置日历起始显示时间
        boolean changed = ((FormMonthPickerView) ViewFinder.find(rootView, R.id.form_date_range))
                .setStartMonth(c.get(Calendar.YEAR), c.get(Calendar.MONTH));
        if (!changed) {
            loadChartData();
        }
    }

    /**
     * Disposes the current composite and always installs a new one, so callers can add to
     * requestTasks right after. In RxJava, anything added to a disposed CompositeDisposable is
     * disposed at once, so a disposed composite is not reused.
     */
    private void cancelPendingRequests() {
        if (requestTasks != null && !requestTasks.isDisposed()) {
            requestTasks.dispose();
        }
        requestTasks = new CompositeDisposable();
    }

    /**
     * 加载筛选数据
     */
    private void loadFilterData() {
        // Begins a new batch, dropping anything left from reloadFormData or an earlier filter
        // load.
        cancelPendingRequests();
        BillDataSource ds = DataManager.getInstance().getBillDataSource();
        // Sample queries use the fixed sample user id; all others use the signed-in user's id.
        final String userId = useSampleData ? "81f31c02-c888-4e70-8c81-62fd0da56859"
                : JZApp.getCurrentUser().getUserId();
        //账本、成员、类别的数据都加载完成之后再继续
        final AtomicInteger atNum = new AtomicInteger(0);

        // The sample markers on both headers show whether the charts are drawn from sample data.
        if (useSampleData) {
            ViewFinder.find(curveHeader, R.id.sample_data_curve_mark).setVisibility(View.VISIBLE);
            ViewFinder.find(pieHeader, R.id.sample_data_pie_mark).setVisibility(View.VISIBLE);
        } else {
            ViewFinder.find(curveHeader, R.id.sample_data_curve_mark).setVisibility(View.GONE);
            ViewFinder.find(pieHeader, R.id.sample_data_pie_mark).setVisibility(View.GONE);
        }

        // Each of the three callbacks below calls this once. Only the third call, from whichever
        // query finishes last, shows the hints and goes on to loadDateRange. The counter belongs
        // to this batch alone.
        final Runnable loadLater = new Runnable() {
            @Override
            public void run() {
                if (atNum.incrementAndGet() >= 3) {
                    //可能需要弹出对应的TipsPopup
                    showHintsIfNeeded();
                    loadDateRange();
                }
            }
        };

        //可选账本
        requestTasks.add(ds.getFormBooks(getContext(), useSampleData, userId)
                .compose(JZApp.<List<AccountBook>>workerSThreadChange())
                .subscribe(new Consumer<List<AccountBook>>() {
                    @Override
                    public void accept(List<AccountBook> accountBooks) throws Exception {
                        // allBooks is refilled in place, while selectedBooks is rebuilt. Each
                        // saved selection is matched by equals against the loaded list and
                        // replaced by the loaded instance, so books that no longer exist drop out.
                        // For example, saved [A, C] with loaded [A, B] keeps only A.
                        allBooks.clear();
                        allBooks.addAll(accountBooks);
                        ArrayList<AccountBook> tmp = new ArrayList<>(selectedBooks.size());
                        for (int i = 0; i < selectedBooks.size(); i++) {
                            int inx = accountBooks.indexOf(selectedBooks.get(i));
                            if (inx >= 0) {
                                tmp.add(accountBooks.get(inx));
                            }
                        }
                        selectedBooks = tmp;
                        // When nothing is left selected, a real user gets every book, saved to
                        // UserExtra. With no books at all, the saved list is cleared and
                        // restoreBooks falls back to the UserExtra's default book.
                        if (selectedBooks.size() == 0) {
                            //用户数据需要清空筛选，演示则随意默认
                            if (!useSampleData) {
                                UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
                                if (allBooks.size() > 0) {
                                    //使用全部账本
                                    selectedBooks.addAll(allBooks);
                                    userExtra.setFormBooks(selectedBooks);
                                } else {
                                    //使用默认账本
                                    userExtra.setFormBooks(null);
                                    restoreBooks(userExtra);
                                }
                                saveUserExtra(false, userExtra);
                            } else {
                                //演示，使用日常账本
                                selectedBooks.add(new BooksType("81f31c02-c888-4e70-8c81-62fd0da56859",
                                        "日常账本", 0, "", 0));
                            }
                        }
                        // With an empty book query, the selection itself becomes the choice list,
                        // so the selector still has the selected book to show.
                        if (allBooks.size() == 0) {
                            allBooks.addAll(selectedBooks);
                        }
                        updateBooksText();
                        loadLater.run();
                    }
                }));

        //可选成员
        requestTasks.add(ds.getFormMembers(getContext(), useSampleData, userId)
                .compose(JZApp.<List<FormMember>>workerSThreadChange())
                .subscribe(new Consumer<List<FormMember>>() {
                    @Override
                    public void accept(List<FormMember> formMembers) throws Exception {
                        // Same reconciliation as for books: selections are matched by equals and
                        // swapped for the loaded instances, and members that vanished are dropped.
                        allMembers.clear();
                        allMembers.addAll(formMembers);
                        ArrayList<FormMember> tmp = new ArrayList<>(selectedMembers.size());
                        for (int i = 0; i < selectedMembers.size(); i++) {
                            int inx = formMembers.indexOf(selectedMembers.get(i));
                            if (inx >= 0) {
                                tmp.add(formMembers.get(inx));
                            }
                        }
                        selectedMembers = tmp;
                        // When no member is left, a real user gets all members saved, or the
                        // single default member built by restoreMembers. Sample mode gets one
                        // fixed member.
                        if (selectedMembers.size() == 0) {
                            //用户数据需要清空筛选，演示则随意默认
                            if (!useSampleData) {
                                UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
                                if (allMembers.size() > 0) {
                                    //使用全部成员
                                    selectedMembers.addAll(allMembers);
                                    userExtra.setFormMembers(selectedMembers);
                                } else {
                                    //使用默认成员
                                    userExtra.setFormMembers(null);
                                    restoreMembers(userExtra);
                                }
                                saveUserExtra(false, userExtra);
                            } else {
                                //演示，使用默认成员
                                selectedMembers.add(new FormMember("81f31c02-c888-4e70-8c81-62fd0da56859",
                                        true,
                                        "我",
                                        "#fffc7a60"));
                            }
                        }
                        if (allMembers.size() == 0) {
                            allMembers.addAll(selectedMembers);
                        }
                        updateMembersText();
                        loadLater.run();
                    }
                }));

        //可选类型
        requestTasks.add(ds.getFormBillTypes(getContext(), useSampleData, userId)
                .compose(JZApp.<List<FormBillType>>workerSThreadChange())
                .subscribe(new Consumer<List<FormBillType>>() {
                    @Override
                    public void accept(List<FormBillType> formBillTypes) throws Exception {
                        // Categories are split by billType: 0 goes to the income cache and any
                        // other value to the expense cache.
                        billInTypes.clear();
                        billOutTypes.clear();
                        for (FormBillType t : formBillTypes) {
                            if (t.billType == 0) {
                                billInTypes.add(t);
                            } else {
                                billOutTypes.add(t);
                            }
                        }
                        // The selection is reset to every category when the all-selected flag is
                        // set or when nothing is selected yet, so newly added categories join an
                        // all-selected choice. A partial pick from the filter screen is otherwise
                        // kept. Setting the flag here makes the first load count as all.
                        if (billTypesInitialized ||
                                selectedBillIn.size() == 0 && selectedBillOut.size() == 0) {
                            billTypesInitialized = true;
                            selectedBillIn.clear();
                            selectedBillOut.clear();
                            selectedBillIn.addAll(billInTypes);
                            selectedBillOut.addAll(billOutTypes);
                        }
                        loadLater.run();
                    }
                }));
    }

    /**
     * True only when this fragment is resumed and visible and both pagers above it show the
     * report: the ancestor with id fragment_pager on page 1 and the one with id pager on page 0.
     * The walk stops at the pager ancestor, so fragment_pager is only found below it. If either
     * pager is missing, the result is false.
     */
    private boolean isFormPageVisible() {
        if (!isResumed() || !isVisible()) {
            return false;
        }
        ViewPager fp = null, mp = null;
        ViewParent group = rootView.getParent();
        //找出报表fragment所在的ViewPager,可能没有
        while (group instanceof ViewGroup) {
            View v = (View) group;
            if (v instanceof ViewPager) {
                if (v.getId() == R.id.fragment_pager) {
                    fp = (ViewPager) v;
                } else if (v.getId() == R.id.pager) {
                    mp = (ViewPager) v;
                    break;
                }
            }
            group = group.getParent();
        }
        if (mp == null || fp == null) {
            messageLogger.d("this code need update!!!", new RuntimeException());
            return false;
        }
        return fp.getCurrentItem() == 1 && mp.getCurrentItem() == 0;
    }

    /**
     * Queues up to three one-time tips and shows them one after another. Each queued Runnable
     * removes itself from the list, shows its popup and sets its preference key. The popup's
     * dismiss listener then runs whatever is now first, so the tips come in the order time,
     * filter, chart switch. Nothing is shown unless the report page is on screen.
     */
    private void showHintsIfNeeded() {
        if (!isFormPageVisible()) {
            return;
        }
        final List<Runnable> hints = new ArrayList<>(3);
        //时间筛选提示
        if (!UserPrefs.getBoolean(getContext(), "SP_FORM2_TIME_HINT", false)) {
            hints.add(new Runnable() {
                @Override
                public void run() {
                    hints.remove(this);
                    showDateHint(hints);
                    UserPrefs.putBoolean(getContext(), "SP_FORM2_TIME_HINT", true);
                }
            });
        }
        //分类筛选提示
        if (!UserPrefs.getBoolean(getContext(), "SP_FORM2_FILTER_HINT", false)) {
            hints.add(new Runnable() {
                @Override
                public void run() {
                    hints.remove(this);
                    showFilterHint(hints);
                    UserPrefs.putBoolean(getContext(), "SP_FORM2_FILTER_HINT", true);
                }
            });
        }
        //切换图表提示(仅当切换按钮可见时提示)
        if (!UserPrefs.getBoolean(getContext(), "SP_FORM2_CURVE_HINT", false)) {
            View pieExchange = ViewFinder.find(pieHeader, R.id.ll_form_exchange);
            View curveExchange = ViewFinder.find(curveHeader, R.id.ll_form_exchange1);
            // The chart-switch tip is queued only when one of the switch controls is visible,
            // since the tip points at that control.
            if (pieExchange.getVisibility() == View.VISIBLE || curveExchange.getVisibility() == View.VISIBLE) {
                hints.add(new Runnable() {
                    @Override
                    public void run() {
                        hints.remove(this);
                        showExchangeHint(hints);
                        UserPrefs.putBoolean(getContext(), "SP_FORM2_CURVE_HINT", true);
                    }
                });
            }
        }
        if (hints.size() > 0) {
            // Walks up from the root view and closes the first ancestor with id drawer_layout, so
            // an open drawer does not sit over the tips.
            ViewParent vp = (ViewParent) rootView;
            while ((vp = vp.getParent()) != null) {
                if (vp instanceof View) {
                    if (((View) vp).getId() == R.id.drawer_layout) {
                        ((DrawerLayout) vp).closeDrawers();
                        break;
                    }
                }
            }
            // Only the first tip starts here; the rest follow from the dismiss listeners.
            hints.get(0).run();
        }
    }

    /**
     * Shows the date tip anchored to the custom range button and, when it closes, starts the next
     * queued tip if one is left.
     */
    private void showDateHint(final List<Runnable> hints) {
        View anchor = ViewFinder.find(rootView, R.id.form_date_range_sel);
        new CardServiceTipPopup(getContext(), "自定义筛选时间在这里哦", 0).show(anchor, 0, 0, 3)
                .setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        if (hints != null && hints.size() > 0) {
                            hints.get(0).run();
                        }
                    }
                });
    }

    /**
     * Shows the filter tip anchored to the filter button, then hands over to the next queued tip
     * on dismiss.
     */
    private void showFilterHint(final List<Runnable> hints) {
        View anchor = ViewFinder.find(rootView, R.id.ll_form_filter);
        new CardServiceTipPopup(getContext(), "筛选账本、成员和类别在这里哦", 0)
                .show(anchor, 0, 0, 5)
                .setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        if (hints != null && hints.size() > 0) {
                            hints.get(0).run();
                        }
                    }
                });
    }

    /**
     * Shows the chart-switch tip anchored to the pie header's switch control; it is the last in
     * the queue, so its dismiss usually finds the list empty.
     */
    private void showExchangeHint(final List<Runnable> hints) {
        View anchor = ViewFinder.find(pieHeader, R.id.ll_form_exchange);
        new CardServiceTipPopup(getContext(), "这里切换报表样式", 0)
                .show(anchor, 0, 0, 17)
                .setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        if (hints != null && hints.size() > 0) {
                            hints.get(0).run();
                        }
                    }
                });
    }

    /**
     * 读取筛选条件下最早的数据时间作为起始时间，
     * 如果为空则使用当前时间
     */
    private void loadDateRange() {
        // Queries the earliest bill date that matches the current books, members and categories
        // and passes it to setStartDate, which can lead to loadChartData. Empty book or member
        // selections are replaced by the full lists. It does not cancel earlier work, so it joins
        // whatever batch requestTasks holds.
        BillDataSource ds = DataManager.getInstance().getBillDataSource();
        final List<AccountBook> books1 = new ArrayList<>(selectedBooks.size() == 0 ? allBooks : selectedBooks);
        final List<FormMember> members1 = new ArrayList<>(selectedMembers.size() == 0 ? allMembers : selectedMembers);
        // The sample flag and the user id are copied, so the callback judges the result by the
        // mode that was queried even if useSampleData changes before it returns.
        final boolean sample = useSampleData;
        final String userId = sample ? "81f31c02-c888-4e70-8c81-62fd0da56859"
                : JZApp.getCurrentUserId();
        final List<FormBillType> in = selectedBillIn.size() <= 0
                && selectedBillIn.size() == billInTypes.size() ? null : new ArrayList<>(selectedBillIn);
        final List<FormBillType> out = selectedBillOut.size() > 0
                || selectedBillOut.size() != billOutTypes.size() ? new ArrayList<>(selectedBillOut) : null;
        requestTasks.add(ds.queryFormEarliestDate(getContext(), sample, userId, books1, members1, in, out)
                .compose(JZApp.<Optional<Date>>workerSIOThreadChange())
                .subscribe(new Consumer<Optional<Date>>() {
                    @Override
                    public void accept(Optional<Date> oldest) throws Exception {
                        // A sample query with no bills leaves sample mode and restarts filter
                        // loading with the user's own data.
                        if (sample) {
                            //示例数据没有流水时退回用户数据
                            if (!oldest.isPresent()) {
                                messageLogger.d("sample.db 没有流水？？？是不是搞错UserId了");
                                useSampleData = false;
                                loadFilterData();
                                return;
                            }
                            defaultStartDate = oldest.get();
                        } else if (!oldest.isPresent()) {
                            // Real data without matching bills starts the range at the present
                            // moment.
                            defaultStartDate = new Date();
                        } else {
                            defaultStartDate = oldest.get();
                        }
                        //触发日期刷新
                        setStartDate(defaultStartDate);
                    }
                }));
    }

    /**
     * Restores the book and member selections from the given UserExtra; categories are not part of
     * it.
     */
    private void restoreFilters(UserExtra userExtra) {
        restoreBooks(userExtra);
        restoreMembers(userExtra);
    }

    /**
     * 从UserExtra里面恢复保存的账本信息
     */
    private void restoreBooks(UserExtra userExtra) {
        // Replaces the book selection with the saved list. Without a saved list, a real user with
        // loaded books gets all of them; sample mode or an empty book list gets the UserExtra's
        // current account book instead.
        selectedBooks.clear();
        ArrayList<AccountBook> books = userExtra.getFormBooks();
        if (books == null || books.size() == 0) {
            if (!useSampleData && allBooks != null && allBooks.size() > 0) {
                selectedBooks.addAll(allBooks);
            } else {
                selectedBooks.add(userExtra.getAccountBook());
            }
        } else {
            selectedBooks.addAll(books);
        }
    }

    /**
     * 从UserExtra里面恢复保存的成员信息
     */
    private void restoreMembers(UserExtra userExtra) {
        // Mirrors restoreBooks: the saved members, otherwise all loaded members for a real user,
        // otherwise one member built from the UserExtra's user id with a fixed name and colour.
        selectedMembers.clear();
        ArrayList<FormMember> books = userExtra.getFormMembers();
        if (books == null || books.size() == 0) {
            if (!useSampleData && allMembers != null && allMembers.size() > 0) {
                selectedMembers.addAll(allMembers);
            } else {
                selectedMembers.add(new FormMember(userExtra.getUserId(),
                        true, "我", "ffffa223"));
            }
        } else {
            selectedMembers.addAll(books);
        }
    }

    /**
     * Shows the adapter that matches showPieView, rewinding the pie animation to 0 first when
     * switching to the pie. It saves the choice for a real user and reloads the chart in the new
     * style.
     */
    private void switchPieCurve() {
        RecyclerView list = ViewFinder.find(rootView, R.id.form_list);
        if (showPieView) {
            ((FormPieView) ViewFinder.find(pieHeader, R.id.form_pie_view)).setAnimProgress(0);
        }
        list.setAdapter(showPieView ? pieAdapter : curveAdapter);
        list.getAdapter().notifyDataSetChanged();
        if (!useSampleData) {
            UserExtra ue = JZApp.getCurrentUser().getUserExtra();
            ue.setFormShowPieView(showPieView);
            saveUserExtra(false, ue);
        }
        loadChartData();
    }

    /**
     * Issues the totals query and then one pie or curve query for the current filters. Every
     * filter is copied into final locals first, so the callbacks draw with the values that were
     * queried even if fields change before the results come back. It returns early if the start
     * date or a selection list is null.
     */
    private void loadChartData() {
        if (startDate == null || selectedBooks == null || selectedMembers == null) {
            return;
        }
        final ArrayList<AccountBook> books = new ArrayList<>(selectedBooks.size() == 0 ? allBooks : selectedBooks);
        final ArrayList<FormMember> members = new ArrayList<>(selectedMembers.size() == 0 ? allMembers : selectedMembers);
        final Date start = startDate, end = endDate;
        final int type = formType;
        final boolean group = groupByType;
        final int cycle = cycleType;
        final String userId = useSampleData ? "81f31c02-c888-4e70-8c81-62fd0da56859"
                : JZApp.getCurrentUserId();
        final boolean sample = useSampleData;
        if (showPieView) {
            // categoryFlagOn is refreshed only for the pie, the only chart where parent categories
            // apply.
            categoryFlagOn = JZApp.getCurrentUser().getCategoryFlag() == 1;
        }
        BillDataSource ds = DataManager.getInstance().getBillDataSource();
        // in and out are assigned after their declaration, so they are not effectively final; the
        // pie callbacks reach them through the final copies temp1 and temp2.
        List<FormBillType> in = null, out = null;
        // A side stays null when all its categories are selected. For example, with 12 cached
        // expense categories, 12 selected gives null and 11 selected gives a list of 11.
        if (selectedBillIn.size() < billInTypes.size()) {
            in = new ArrayList<>(selectedBillIn);
        }
        if (selectedBillOut.size() < billOutTypes.size()) {
            out = new ArrayList<>(selectedBillOut);
        }
        //useSample, userId, books,  members,  billIn,  billOut,  start, end
        requestTasks.add(ds.getFormTotals(getContext(), sample,
                userId, books, members, in, out, start, end)
                .compose(JZApp.<double[]>workerSThreadChange())
                .subscribe(new Consumer<double[]>() {
                    @Override
                    public void accept(double[] summary) throws Exception {
                        // The summary array is indexed expense, income, balance, the same order as
                        // formType.
                        totals = summary;
                        updateTotalsText(); //支出，收入，结余
                    }
                }));

        if (showPieView) {
            // The parent-category query is used only when the category flag is on, parent view is
            // requested, the tab is not balance, the data is the user's own and grouping is by
            // type. Every other case uses the ordinary pie query.
            if (!categoryFlagOn || !showParentCategory || type == 2 || sample || !group) {
                //普通饼图统计
                final String userId2 = userId;
                final List<FormBillType> temp1 = in, temp2 = out;
                requestTasks.add(ds.getPieStats(getContext(), sample, userId, books, members, in, out,
                                start, end, type, group)
                        .compose(JZApp.<List<FormStatItem>>workerSThreadChange())
                        .subscribe(new Consumer<List<FormStatItem>>() {
                            @Override
                            public void accept(List<FormStatItem> formStatItems) throws Exception {
                                FormPieView pv = ViewFinder.find(pieHeader, R.id.form_pie_view);
                                AdView adView = ViewFinder.find(pieHeader, R.id.ad_form_total); //总数字广告的显示､隐藏
                                boolean hasData = formStatItems.size() > 0;
                                // Balance grouped by type folds the items into two slices. Money
                                // with billType 0 adds to income and everything else to expense.
                                // In this mode the adapter gets an empty item list.
                                if (hasData && group && type == 2) {
                                    //结余按类型统计，汇总总收入、总支出
                                    double in = 0, out = 0;
                                    for (FormStatItem i : formStatItems) {
                                        if (i.getBillType() == 0) {
                                            in += i.getMoney();
                                        } else {
                                            out += i.getMoney();
                                        }
                                    }
                                    List<FormItemData> items = new ArrayList<>(2);
                                    items.add(new FormStatItem(0, "总收入", in, "ic_zhuanru", -900028));
                                    items.add(new FormStatItem(1, "总支出", out, "ic_zhuanchu", -12868790));
                                    pv.setData(items, true);
                                    pieAdapter.setDataWithMode(sample,
                                            userId2,
                                            books,
                                            members,
                                            start,
                                            end,
                                            type,
                                            true,
                                            new ArrayList<FormStatItem>(0));
                                    pieAdapter.setBillTypes(temp1, temp2);
                                    adView.setShowAd(true);
                                } else if (hasData && type == 2) {
                                    //结余按成员统计
                                    adView.setShowAd(false);
                                    // Balance grouped by member also folds into two slices,
                                    // summing each member's income and expense, while the adapter
                                    // keeps the per-member items for its rows.
                                    double in = 0, out = 0;
                                    for (FormStatItem i : formStatItems) {
                                        in += i.getIncome();
                                        out += i.getExpense();
                                    }
                                    List<FormItemData> items = new ArrayList<>(2);
                                    items.add(new FormStatItem(0, "总收入", in, "ic_zhuanru", -900028));
                                    items.add(new FormStatItem(1, "总支出", out, "ic_zhuanchu", -12868790));
                                    pv.setData(items, true);
                                    pieAdapter.setDataWithMode(sample,
                                            userId2,
                                            books,
                                            members,
                                            start,
                                            end,
                                            type,
                                            false,
                                            formStatItems);
                                    pieAdapter.setBillTypes(temp1, temp2);
                                } else {
                                    adView.setShowAd(false);  //隐藏广告
                                    List<FormItemData> items = new ArrayList<>(formStatItems.size());
                                    items.addAll(formStatItems);
                                    pv.setData(items, true);     //饼状图添加
                                    pieAdapter.setDataWithMode(sample,
                                            userId2,
                                            books,
                                            members,
                                            start,
                                            end,
                                            type,
                                            group,
                                            formStatItems);
                                    pieAdapter.setBillTypes(temp1, temp2);
                                }
                                // The member header appears only for balance grouped by member.
                                // Otherwise the bottom divider copies the by-type tab's
                                // visibility, so it hides whenever the grouping tabs are hidden.
                                if (hasData && !group && type == 2) {
                                    //结余按成员统计时显示成员表头
                                    ViewFinder.find(pieHeader, R.id.form_pie_total_member_header).setVisibility(View.VISIBLE);
                                    ViewFinder.find(pieHeader, R.id.form_pie_bottom_div).setVisibility(View.GONE);
                                } else {
                                    ViewFinder.find(pieHeader, R.id.form_pie_total_member_header).setVisibility(View.GONE);
                                    ViewFinder.find(pieHeader, R.id.form_pie_bottom_div).setVisibility(ViewFinder.find(pieHeader,
                                            R.id.form_pie_st_type).getVisibility());
                                }
                                // A non-empty result shows the list; an empty one swaps in the
                                // empty view and the record button.
                                if (hasData) {
                                    //切换显示
                                    ViewFinder.find(rootView, R.id.empty_list).setVisibility(View.GONE);
                                    ViewFinder.find(rootView, R.id.take_account).setVisibility(View.GONE);
                                    ViewFinder.find(rootView, R.id.form_list).setVisibility(View.VISIBLE);
                                } else {
                                    //可能需要显示列表为空的界面
                                    ViewFinder.find(rootView, R.id.empty_list).setVisibility(View.VISIBLE);
                                    ViewFinder.find(rootView, R.id.take_account).setVisibility(View.VISIBLE);
                                    ViewFinder.find(rootView, R.id.form_list).setVisibility(View.GONE);
                                }
                            }
                        }));
            } else {
                //按大类统计
                final String userId2 = userId;
                final List<FormBillType> temp1 = in, temp2 = out;
                // The parent-category query takes no sample flag, since this branch only runs on
                // the user's own data.
                requestTasks.add(ds.getParentTypeStats(getContext(), userId, books, members, in, out,
                                start, end, type)
                        .compose(JZApp.<List<FormStatItem>>workerSThreadChange())
                        .subscribe(new Consumer<List<FormStatItem>>() {
                            @Override
                            public void accept(List<FormStatItem> formStatItems) throws Exception {
                                FormPieView pv = ViewFinder.find(pieHeader, R.id.form_pie_view);
                                AdView adView = ViewFinder.find(pieHeader, R.id.ad_form_total); //总数字广告的显示､隐藏
                                boolean hasData = formStatItems.size() > 0;
                                // The parent-category view always hides the total ad and the
                                // member header.
                                adView.setShowAd(false);
                                List<FormItemData> items = new ArrayList<>(formStatItems.size());
                                items.addAll(formStatItems);
                                pv.setData(items, true);     //饼状图添加
                                pieAdapter.setData(userId2, books, members, start, end, type, formStatItems);
                                pieAdapter.setBillTypes(temp1, temp2);
                                View subtype = ViewFinder.find(pieHeader, R.id.form_pie_total_member_header);
                                subtype.setVisibility(View.GONE);
                                ViewFinder.find(pieHeader, R.id.form_pie_bottom_div).setVisibility(ViewFinder.find(pieHeader,
                                        R.id.form_pie_st_type).getVisibility());
                                if (hasData) {
                                    //切换显示
                                    ViewFinder.find(rootView, R.id.empty_list).setVisibility(View.GONE);
                                    ViewFinder.find(rootView, R.id.take_account).setVisibility(View.GONE);
                                    ViewFinder.find(rootView, R.id.form_list).setVisibility(View.VISIBLE);
                                } else {
                                    //可能需要显示列表为空的界面
                                    ViewFinder.find(rootView, R.id.empty_list).setVisibility(View.VISIBLE);
                                    ViewFinder.find(rootView, R.id.take_account).setVisibility(View.VISIBLE);
                                    ViewFinder.find(rootView, R.id.form_list).setVisibility(View.GONE);
                                }
                            }
                        }));
            }
        } else {
            //曲线报表
            final String finalUserId = userId;
            // Curve query whose result CurveDataBuilder turns into legends, points, x-axis labels
            // and list rows in the map step; an absent result means there is nothing to draw.
            requestTasks.add(ds.getCurveList(getContext(), sample, userId, books, members, in, out, start, end, group, cycle, type)
                    .map(new Function<CurveListResult, Optional<CurveData>>() {
                        @Override
                        public Optional<CurveData> apply(CurveListResult bills) throws Exception {
                            return CurveDataBuilder.buildCurveData(bills, group, start, end, cycle, members, type);
                        }
                    })
                    .compose(JZApp.<Optional<CurveData>>workerSThreadChange())
                    .subscribe(new Consumer<Optional<CurveData>>() {
                        @Override
                        public void accept(Optional<CurveData> result) throws Exception {
                            if (!result.isPresent()) {
                                //可能需要显示列表为空的界面
                                ViewFinder.find(rootView, R.id.empty_list).setVisibility(View.VISIBLE);
                                ViewFinder.find(rootView, R.id.take_account).setVisibility(View.VISIBLE);
                                ViewFinder.find(rootView, R.id.form_list).setVisibility(View.GONE);
                            } else {
                                ViewFinder.find(rootView, R.id.empty_list).setVisibility(View.GONE);
                                ViewFinder.find(rootView, R.id.take_account).setVisibility(View.GONE);
                                ViewFinder.find(rootView, R.id.form_list).setVisibility(View.VISIBLE);
                                FormCurveView2 fv2 = ViewFinder.find(curveHeader, R.id.form_curve_view);
                                CurveData data = result.get();
                                //保留曲线上次的显示状态
                                applyLineTypeVisibility(fv2, data.legends);
                                // The view's current line states were copied into the new legends
                                // on the line above, before setLineTypes replaces them.
                                fv2.setLineTypes(data.legends);
                                fv2.setLineDatas(data.points, data.periodCount);
                                fv2.setXAxis(data.xLabels);
                                curveAdapter.update(finalUserId, sample, books, members, start, end,
                                        type, group, cycle, data.records, data.groupedItems);
                            }
                        }
                    }));
        }
    }

    /**
     * Writes the three tab totals and, for the pie, the header total and its label. Mode 2 masks
     * every amount with asterisks. The parent/child toggle icon and its label appear under the
     * same condition that onClick uses to allow toggling.
     */
    private void updateTotalsText() {
        TextView out = ViewFinder.find(rootView, R.id.form_type_out_money);
        TextView in = ViewFinder.find(rootView, R.id.form_type_in_money);
        TextView all = ViewFinder.find(rootView, R.id.form_type_all_money);
        if (moneyDisplayMode == 2) {
            out.setText("*****");
            in.setText("*****");
            all.setText("*****");
        } else {
            out.setText(AppUtils.formatMoneyGrouped(totals[0]));
            in.setText(AppUtils.formatMoneyGrouped(totals[1]));
            all.setText(AppUtils.formatMoneyGrouped(totals[2]));
        }

        if (showPieView) {
            boolean showIt = categoryFlagOn && groupByType && formType != 2 && !useSampleData;
            ViewFinder.find(pieHeader, R.id.iv_exchange).setVisibility(showIt ? View.VISIBLE : View.GONE);
            TextView pieTotalMoney = ViewFinder.find(pieHeader, R.id.form_pie_total_money);
            TextView pieTotalDesc = ViewFinder.find(pieHeader, R.id.form_pie_total_money_desc);
            String desc = null, money = null;
            if (formType == 0) {
                money = AppUtils.formatMoneyGrouped(totals[0]);
                desc = "总支出";
                if (showIt) {
                    desc = showParentCategory ? "支出大类" : "支出小类";
                }
            } else if (formType == 1) {
                money = AppUtils.formatMoneyGrouped(totals[1]);
                desc = "总收入";
                if (showIt) {
                    desc = showParentCategory ? "收入大类" : "收入小类";
                }
            } else if (formType == 2) {
                // Balance has no parent/child split, so its label stays fixed.
                money = AppUtils.formatMoneyGrouped(totals[2]);
                desc = "总结余";
            }
            pieTotalDesc.setText(desc);
            pieTotalMoney.setText(moneyDisplayMode == 2 ? "*****" : money);
        }
    }

    /**
     * 从FormCurveView2中获取之前的显示状态，保持已显示的线
     */
    private void applyLineTypeVisibility(FormCurveView2 fv2, List<FormCurveView2.LineType> btns) {
        // Only turns lines on: a line type the view reports as visible is marked visible in the
        // new list, while null or false leaves the new line's own state.
        for (FormCurveView2.LineType b : btns) {
            //从fv2里面获取对应的值
            Boolean v = fv2.isLineTypeVisible(b.name);
            if (v != null && v) {
                b.setVisible(true);
            }
        }
    }

    /**
     * Redraws the type tabs (including the curve line sync), both filter labels, the grouping tabs
     * and the date range views from the current fields; it loads nothing.
     */
    private void refreshHeaders() {
        updateTypeTabs(false);
        updateBooksText();
        updateMembersText();
        updateStFilterVisibility();
        updateDateRangeViews();
    }

    /**
     * 更新统计周期Tab
     * 以startDate，endDate时间轴起止区间为准，
     * 当前周期超过区间支持的最大周期时，切换成支持的最大统计周期
     */
    private void updateCycleTabs() {
        // Clamps cycleType to what the current range allows, then shows that many cycle tabs and
        // highlights the chosen one. It does nothing until both bounds are set.
        if (startDate == null || endDate == null) {
            return;
        }
        TextView[] tvs = new TextView[]{
                ViewFinder.find(curveHeader, R.id.form_curve_cycle_day),
                ViewFinder.find(curveHeader, R.id.form_curve_cycle_week),
                ViewFinder.find(curveHeader, R.id.form_curve_cycle_month),
                ViewFinder.find(curveHeader, R.id.form_curve_cycle_year)
        };
        //起始日历，结束日历
        Calendar sc = Calendar.getInstance();
        Calendar ec = Calendar.getInstance();
        sc.setTime(startDate);
        ec.setTime(endDate);
        // maxCycle is the coarsest cycle offered: 4 (year) across years, 3 (month) across months,
        // and within one month 2 (week), unless the range fits inside one week, which allows only
        // 1 (day).
        int maxCycle;
        //时间跨度最大多少
        if (sc.get(Calendar.YEAR) != ec.get(Calendar.YEAR)) {
            maxCycle = 4;
        } else if (sc.get(Calendar.MONTH) != ec.get(Calendar.MONTH)) {
            maxCycle = 3;
        } else if ((ec.getTimeInMillis() - sc.getTimeInMillis()) / (1000L * 3600 * 24) < 7) {
            // A span under seven days can still cross a week boundary. DAY_OF_WEEK runs from
            // Sunday 1 to Saturday 7, and (d + 5) % 7 maps it to Monday 0 through Sunday 6. For
            // example, a Friday gives 4 and the following Tuesday gives 1; the end index is
            // smaller, so the range crosses a week and week stays available.
            int startWeekDay = (sc.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            int endWeekDay = (ec.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            maxCycle = endWeekDay >= startWeekDay ? 1 : 2;
        } else {
            maxCycle = 2;
        }

        // A cycle too coarse for the range drops to the largest allowed one, so year on a range
        // inside one month becomes week.
        if (cycleType > maxCycle) {
            cycleType = maxCycle;
        }

        //设置显示的标题
        TextView curveTitle1 = ViewFinder.find(curveHeader, R.id.form_curve_list_title_1);
        // cycleType is 1-based, so it indexes the tab array at cycleType - 1.
        curveTitle1.setText(tvs[cycleType - 1].getText());

        // The chosen tab uses the skin's third text colour and the others use its primary text
        // colour.
        int selectedColor = com.skin.core.SkinManager.getInstance().getSkinResources().getColor("skin_color_text_third");
        int primaryColor = com.skin.core.SkinManager.getInstance().getSkinResources().getColor("skin_color_text_primary");
        for (int i = 0; i < tvs.length; i++) {
            // Only the first maxCycle tabs are shown, and with maxCycle 1 none are, since a single
            // choice needs no tab.
            tvs[i].setVisibility(i < maxCycle && maxCycle != 1 ? View.VISIBLE : View.GONE);
            tvs[i].setTextColor(i == cycleType - 1 ? selectedColor : primaryColor);
        }
    }

    /**
     * 未选或全选显示"全部账本",
     * 选一个显示账本名,
     * 其余显示"X个账本"
     */
    private void updateBooksText() {
        // The label is picked from the selection size, checking a single book first.
        TextView tv = ViewFinder.find(rootView, R.id.form_books);
        if (selectedBooks.size() == 1) {
            tv.setText(selectedBooks.get(0).getName());
        } else if (selectedBooks.size() == 0 || selectedBooks.size() == allBooks.size()) {
            // A selection the same size as allBooks counts as all books.
            tv.setText("全部账本");
        } else {
            tv.setText(String.format(Locale.getDefault(), "%d个账本", selectedBooks.size()));
        }
    }

    /**
     * 未选或全选显示"全部成员",
     * 选一个显示成员名,
     * 其余显示"X个成员"
     */
    private void updateMembersText() {
        // Same rules as the book label: one name, all, or a count.
        TextView tv = ViewFinder.find(rootView, R.id.form_members);
        if (selectedMembers.size() == 1) {
            tv.setText(selectedMembers.get(0).name);
        } else if (selectedMembers.size() == 0 || selectedMembers.size() == allMembers.size()) {
            tv.setText("全部成员");
        } else {
            tv.setText(String.format(Locale.getDefault(), "%d个成员", selectedMembers.size()));
        }
    }

    /**
     * 更新类型的Text显示，并且动态更新indicator的位置
     */
    private void updateTypeTabs(boolean bgWork) {
        // Each of the three tabs has a money text and a description; the tab at index formType is
        // coloured as selected.
        TextView[] tvs = new TextView[]{
                ViewFinder.find(rootView, R.id.form_type_out_money),
                ViewFinder.find(rootView, R.id.form_type_in_money),
                ViewFinder.find(rootView, R.id.form_type_all_money),
        };
        TextView[] descs = new TextView[]{
                ViewFinder.find(rootView, R.id.form_type_out_desc),
                ViewFinder.find(rootView, R.id.form_type_in_desc),
                ViewFinder.find(rootView, R.id.form_type_all_desc),
        };

        com.skin.core.SkinResources skin = com.skin.core.SkinManager.getInstance().getSkinResources();
        int selectedColor = skin.getColor("skin_color_text_third");
        int primaryColor = skin.getColor("skin_color_text_primary");
        int secondaryColor = skin.getColor("skin_color_text_second");

        //设置显示色
        for (int i = 0; i < tvs.length; i++) {
            if (i == formType) {
                tvs[i].setTextColor(selectedColor);
                descs[i].setTextColor(selectedColor);
            } else {
                tvs[i].setTextColor(primaryColor);
                descs[i].setTextColor(secondaryColor);
            }
        }
        View indicator = ViewFinder.find(rootView, R.id.form_type_indicator);
        // The indicator slides by its own width per index, so formType 2 shifts it by two widths.
        indicator.animate().translationX(indicator.getWidth() * formType).start();
        //按类型统计时同步曲线显示的线
        if (!bgWork && groupByType) {
            // When grouping by type, the curve view is told which line types belong to the chosen
            // tab; onLazyLoad skips this step by passing true.
            FormCurveView2 fv = ViewFinder.find(curveHeader, R.id.form_curve_view);
            fv.setLineTypeVisible(CurveDataBuilder.categoryFlags(formType));
        }
    }


    /**
     * Each click updates a field, redraws the controls that depend on it and reloads the chart, or
     * opens a popup or screen whose result comes back later.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.form_type_out:
                //切换类型
                formType = 0;
                updateTypeTabs(false);
                loadChartData();
                break;

            case R.id.form_type_in:
                formType = 1;
                updateTypeTabs(false);
                loadChartData();
                break;

            case R.id.form_type_all:
                formType = 2;
                updateTypeTabs(false);
                loadChartData();
                break;

            case R.id.form_books:
                //账本
                showBookSelector();
                break;

            case R.id.form_members:
                //成员
                showMemberSelector();
                break;

            case R.id.form_date_range_sel:
                EventTracker.track(JZApp.getAppContext(), "form_date_custom", "报表-编辑饼图时间");
                //自定义时间范围
                Intent intent = DataExportSegmentPickActivity.getStartIntent(getContext(), defaultStartDate.getTime(), -1L,
                        "自定义时间", selectedBooks, selectedMembers);
                // The custom range screen opens with defaultStartDate, the earliest bill date, and
                // -1 as its end argument; its result comes back in onActivityResult under
                // REQUEST_DATE_PICK.
                startActivityForResult(intent, REQUEST_DATE_PICK);
                break;

            case R.id.form_date_range_title:
                startActivityForResult(DataExportSegmentPickActivity.getStartIntent(getContext(), defaultStartDate.getTime(), -1L,
                        "自定义时间", selectedBooks, selectedMembers), REQUEST_DATE_PICK);
                break;

            case R.id.form_date_range_del:
                EventTracker.track(JZApp.getAppContext(), "form_date_custom_delete", "报表-删除自定义饼图时间");
                // Leaving custom mode shows the month picker again and resets it; startDate and
                // endDate are not changed in this case itself.
                customDateRange = false;
                updateDateRangeViews();
                ((FormMonthPickerView) ViewFinder.find(rootView, R.id.form_date_range)).reset();
                break;

            case R.id.form_curve_st_type:
            case R.id.form_pie_st_type:
                // A click on the grouping tab that is already active does nothing, so no redundant
                // reload starts.
                if (!groupByType) {
                    groupByType = true;
                    updateStFilterVisibility();
                    loadChartData();
                }
                break;

            case R.id.form_curve_st_member:
            case R.id.form_pie_st_member:
                if (groupByType) {
                    groupByType = false;
                    updateStFilterVisibility();
                    loadChartData();
                }
                break;

            case R.id.form_curve_cycle_day:
                // Each cycle click goes through updateCycleTabs, which may clamp the choice to
                // what the range allows before the chart loads.
                cycleType = 1;
                updateCycleTabs();
                loadChartData();
                break;

            case R.id.form_curve_cycle_week:
                cycleType = 2;
                updateCycleTabs();
                loadChartData();
                break;

            case R.id.form_curve_cycle_month:
                cycleType = 3;
                updateCycleTabs();
                loadChartData();
                break;

            case R.id.form_curve_cycle_year:
                cycleType = 4;
                updateCycleTabs();
                loadChartData();
                break;

            case R.id.ll_form_filter:
                //弹出筛选对话框
                EventTracker.track(context, "reporyform_select_show", "报表-点击筛选");
                // The filter screen receives both the selections and the full lists. Its result is
                // handled under REQUEST_FILTER, and the window stays dimmed until then.
                intent = FormFilterActivity.getStartIntent(getContext()
                        , selectedBooks
                        , allBooks
                        , selectedMembers
                        , allMembers
                        , selectedBillIn
                        , billInTypes
                        , selectedBillOut
                        , billOutTypes);
                startActivityForResult(intent, REQUEST_FILTER);
                setWindowAlpha(0.4f);
                break;

            case R.id.iv_exchange:
            case R.id.form_pie_total_money_desc:
                EventTracker.track(context, "reporyform_skip_sub", "reporyform_skip_sub");
                //大类小类切换
                boolean enabled = categoryFlagOn && groupByType && formType != 2 && !useSampleData;
                // This is the same condition as the toggle icon's visibility in updateTotalsText,
                // so a tap on the label does nothing while the icon is hidden.
                if (enabled) {
                    showParentCategory = !showParentCategory;
                    //加载数据
                    loadChartData();
                }
                break;

            case R.id.sel_line:
                //切换曲线图
                showPieView = false;
                switchPieCurve();
                break;

            case R.id.sel_pie:
                //切换饼状图
                showPieView = true;
                switchPieCurve();
                break;

            // Opens the record screen with no charge id.
            case R.id.take_account:
                //去记录
                startActivity(AddRecordActivity.createWithChargeId(JZApp.getAppContext(),
                        (String) null));
                break;

            case R.id.ic_share:
                EventTracker.track(getContext(), "forms_share", "报表-分享报表");
                showShareDialog();
                break;

        }
    }

    /**
     * Both share options set moneyDisplayMode before the capture: 1 keeps the amounts and 2 masks
     * them.
     */
    private void showShareDialog() {
        new FormsShareDialog(getContext(), new FormsShareDialog.OnShareOptionListener() {
            @Override
            public void onShareOptionSelected(int i) {
                switch (i) {
                    case R.id.btn_show_money:
                        EventTracker.track(getContext(), "forms_show_money", "报表分享-显示金额");
                        moneyDisplayMode = 1;
                        shareFormImage();
                        break;
                    case R.id.btn_hide_money:
                        EventTracker.track(getContext(), "forms_hide_money", "报表分享-隐藏金额");
                        moneyDisplayMode = 2;
                        shareFormImage();
                        break;
                }
            }
        }).show();
    }

    /**
     * Applies the chosen display mode to the views, then captures the list so the image shows that
     * mode. The composed card is saved as a file and the preview screen is opened with its path.
     * On success or error the mode returns to 0 and the views are refreshed.
     */
    private void shareFormImage() {
        refreshAfterShare();
        // The capture follows refreshAfterShare, so the hidden share icon, the hidden grouping
        // tabs and any masked amounts are what gets drawn.
        final Bitmap header = ShareImageUtils.captureRecyclerView(formList, 0);
        Single.create(new SingleOnSubscribe<String>() {
            @Override
            public void subscribe(SingleEmitter<String> emitter) throws Exception {
                Bitmap formsImage = ShareImageUtils.drawReportCard((BaseActivity) getActivity(),
                        header,
                        rootView.findViewById(R.id.form_types),       //标题和指示器
                        rootView.findViewById(R.id.form_type_indicator),
                        formType, customDateRange, pickedYearMonth, timeRangeText);
                String path = ShareImageUtils.saveBitmap(getContext(), "camera/forms_pie.jpg", formsImage);
                Intent intent = SharePreviewActivity.createIntent(getContext(), path);
                getContext().startActivity(intent);
                emitter.onSuccess(path);
            }
        })
                .compose(JZApp.<String>workerSIOThreadChange())
                .subscribe(new SingleObserver<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Kept with the fragment's other disposables through addDisposable.
                        addDisposable(d);
                    }

                    @Override
                    public void onSuccess(String s) {
                        moneyDisplayMode = 0;
                        refreshAfterShare();
                    }

                    @Override
                    public void onError(Throwable e) {
                        messageLogger.d("forms share failed", e);
                        moneyDisplayMode = 0;
                        refreshAfterShare();
                    }
                });
    }

    /**
     * Pushes moneyDisplayMode into the header controls, the totals and the pie adapter; it runs
     * both before the capture and after the mode is reset to 0.
     */
    private void refreshAfterShare() {
        updateStFilterVisibility();
        updateTotalsText();
        if (pieAdapter != null) {
            pieAdapter.setPrivacyMode(moneyDisplayMode);
        }
    }

    /**
     * Shows the by-type/by-member tabs only outside share mode and with more than one selected
     * member, giving the active tab the selected colour and white text. The share icon also needs
     * BuildFlags.trackingEnabled and mode 0.
     */
    private void updateStFilterVisibility() {
        TextView curveByType = ViewFinder.find(curveHeader, R.id.form_curve_st_type);
        TextView curveByMember = ViewFinder.find(curveHeader, R.id.form_curve_st_member);
        TextView pieByType = ViewFinder.find(pieHeader, R.id.form_pie_st_type);
        TextView pieByMember = ViewFinder.find(pieHeader, R.id.form_pie_st_member);
        View pieDivider = ViewFinder.find(pieHeader, R.id.st_div);

        ViewFinder.find(pieHeader, R.id.ic_share).setVisibility(BuildFlags.trackingEnabled &&
                moneyDisplayMode == 0 ? View.VISIBLE : View.GONE);
        if (moneyDisplayMode != 0 || selectedMembers == null || selectedMembers.size() <= 1) {
            curveByType.setVisibility(View.GONE);
            curveByMember.setVisibility(View.GONE);
            pieByType.setVisibility(View.GONE);
            pieByMember.setVisibility(View.GONE);
            pieDivider.setVisibility(View.GONE);
            //成员只有一个时，去除之前记忆的筛选方式
            if (moneyDisplayMode == 0) {
                // Only outside share mode does a single-member selection reset grouping to
                // by-type; hiding the tabs for a capture leaves the user's grouping as it was.
                groupByType = true;
            }
            return;
        }
        curveByType.setVisibility(View.VISIBLE);
        curveByMember.setVisibility(View.VISIBLE);
        pieByType.setVisibility(View.VISIBLE);
        pieByMember.setVisibility(View.VISIBLE);
        pieDivider.setVisibility(View.VISIBLE);

        //主题颜色
        com.skin.core.SkinResources skin = com.skin.core.SkinManager.getInstance().getSkinResources();
        int selectedColor = skin.getColor("skin_color_text_third");
        int dividerColor = skin.getColor("skin_color_divider");
        int textColor = skin.getColor("skin_color_text_primary");

        if (groupByType) {
            curveByType.getBackground().setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
            pieByType.getBackground().setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
            curveByType.setTextColor(Color.WHITE);
            pieByType.setTextColor(Color.WHITE);
            curveByMember.getBackground().setColorFilter(dividerColor, PorterDuff.Mode.SRC_IN);
            pieByMember.getBackground().setColorFilter(dividerColor, PorterDuff.Mode.SRC_IN);
            curveByMember.setTextColor(textColor);
            pieByMember.setTextColor(textColor);
        } else {
            curveByMember.getBackground().setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
            pieByMember.getBackground().setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
            curveByMember.setTextColor(Color.WHITE);
            pieByMember.setTextColor(Color.WHITE);
            curveByType.getBackground().setColorFilter(dividerColor, PorterDuff.Mode.SRC_IN);
            pieByType.getBackground().setColorFilter(dividerColor, PorterDuff.Mode.SRC_IN);
            curveByType.setTextColor(textColor);
            pieByType.setTextColor(textColor);
        }
    }

    /**
     * Handles the two screens opened from onClick: a custom date range and the combined filter.
     * Both paths end in a reload, directly for dates and through loadDateRange for filters.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_DATE_PICK) {
            // Missing extras fall back to defaultStartDate and the current time.
            long start = data.getLongExtra("RESULT_START_DATE", defaultStartDate.getTime());
            long end = data.getLongExtra("RESULT_END_DATE", System.currentTimeMillis());
            startDate = new Date(start);
            endDate = new Date(end);
            customDateRange = true;
            updateDateRangeViews();
            updateCycleTabs();
            loadChartData();
        } else if (requestCode == REQUEST_FILTER) {
            // The dimming applied when the filter screen opened is undone for any result code,
            // cancel included.
            setWindowAlpha(1.0f);
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<AccountBook> books = data.getParcelableArrayListExtra("PARAM_BOOKS");
                // An empty or missing book or member result keeps the current selection.
                if (books != null && books.size() > 0) {
                    selectedBooks = books;
                }
                ArrayList<FormMember> members = data.getParcelableArrayListExtra("PARAM_MEMBERS");
                if (members != null && members.size() > 0) {
                    selectedMembers = members;
                }
                if (!useSampleData) {
                    UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
                    userExtra.setFormBooks(books);
                    userExtra.setFormMembers(members);
                    saveUserExtra(false, userExtra);
                }
                ArrayList<FormBillType> in = data.getParcelableArrayListExtra("PARAM_BILL_IN");
                // Category results replace the selection whenever they are present, even when
                // empty.
                if (in != null) {
                    selectedBillIn = in;
                }
                ArrayList<FormBillType> out = data.getParcelableArrayListExtra("PARAM_BILL_OUT");
                if (out != null) {
                    selectedBillOut = out;
                }
                // The all-categories flag from the filter screen decides whether the next category
                // load reselects everything.
                billTypesInitialized = data.getBooleanExtra("PARAM_BILL_ALL", false);
                updateStFilterVisibility();
                updateBooksText();
                updateMembersText();
                // Restarts from loadDateRange, so the earliest date and then the chart follow the
                // new filters.
                loadDateRange();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 自定义时间筛选时隐藏月份选择器，
     * 显示并记录当前筛选的时间区段
     */
    private void updateDateRangeViews() {
        if (!customDateRange) {
            ViewFinder.find(rootView, R.id.form_date_range).setVisibility(View.VISIBLE);
            ViewFinder.find(rootView, R.id.form_date_range_title).setVisibility(View.GONE);
            ViewFinder.find(rootView, R.id.form_date_range_del).setVisibility(View.GONE);
        } else {
            // INVISIBLE keeps the picker's layout space while the title and the delete button are
            // shown.
            ViewFinder.find(rootView, R.id.form_date_range).setVisibility(View.INVISIBLE);
            ViewFinder.find(rootView, R.id.form_date_range_title).setVisibility(View.VISIBLE);
            ViewFinder.find(rootView, R.id.form_date_range_del).setVisibility(View.VISIBLE);
            TextView tv = ViewFinder.find(rootView, R.id.form_date_range_title);
            final DateFormat format = DateUtils.getDateFormat();
            // The same text is reused as timeRangeText in the share image.
            timeRangeText = format.format(startDate) + " ~ " + format.format(endDate);
            tv.setText(timeRangeText);
        }
    }

    /**
     * Shows a multi-select popup of all books with the current ones ticked. Ticked indices map
     * back through a copy of allBooks taken when the popup opens, so a filter reload while it is
     * open cannot shift them. BooksType instances get the normal icon and other books the shared
     * one.
     */
    private void showBookSelector() {
        if (filterDialog == null) {
            filterDialog = new MultiSelectPopup(getContext());
        }
        //打开账本选中窗口
        final List<AccountBook> books = new ArrayList<>(allBooks);
        List<MultiSelectPopup.Item> items = new ArrayList<>(allBooks.size());
        Set<Integer> selIndexs = new HashSet<>();
        int iconColor = com.skin.core.SkinManager.getInstance().getSkinResources().getColor("skin_color_text_second");
        for (int i = 0, s = allBooks.size(); i < s; i++) {
            AccountBook book = allBooks.get(i);
            String iconName;
            if (book instanceof BooksType) {
                iconName = "ic_books_normal";
            } else {
                iconName = "ic_books_share";
            }
            MultiSelectPopup.Item item = new MultiSelectPopup.Item(iconName, book.getName(), iconColor);
            items.add(item);
            if (selectedBooks.contains(book)) {
                selIndexs.add(i);
            }
        }
        View anchor = ViewFinder.find(rootView, R.id.form_books);
        View anchor2 = ViewFinder.find(rootView, R.id.form_books_arrow);
        filterDialog.show(anchor, anchor2, items, selIndexs, new MultiSelectPopup.OnSelectListener() {
            @Override
            public void onSelected(Set<Integer> selIndexs) {
                ArrayList<AccountBook> selected = new ArrayList<>();
                for (int i = 0; i < books.size(); i++) {
                    if (selIndexs.contains(i)) {
                        selected.add(books.get(i));
                    }
                }
                selectedBooks = selected;
                // An empty choice restores defaults for a real user, but the empty list is what
                // gets saved, and restoreBooks later reads that as no saved choice.
                if (selectedBooks.size() == 0 && !useSampleData) {
                    //用户数据需要清空筛选，演示则随意默认
                    restoreBooks(JZApp.getCurrentUser().getUserExtra());
                }
                if (!useSampleData) {
                    //确定选中
                    UserExtra ue = JZApp.getCurrentUser().getUserExtra();
                    ue.setFormBooks(selected);
                    saveUserExtra(false, ue);
                }
                updateBooksText();
                // Reloads through loadDateRange so the start date follows the new books.
                loadDateRange();
            }
        });
    }

    /**
     * Same flow as the book popup, with no icon and each member's own colour. It also refreshes
     * the grouping tabs, because their visibility depends on how many members are selected.
     */
    private void showMemberSelector() {
        if (filterDialog == null) {
            filterDialog = new MultiSelectPopup(getContext());
        }
        //打开成员选中窗口
        final List<FormMember> members = new ArrayList<>(allMembers);
        List<MultiSelectPopup.Item> items = new ArrayList<>(allMembers.size());
        Set<Integer> selIndexs = new HashSet<>();
        for (int i = 0, s = allMembers.size(); i < s; i++) {
            FormMember member = allMembers.get(i);
            String iconName = null;
            MultiSelectPopup.Item item = new MultiSelectPopup.Item(iconName, member.name, member.color);
            items.add(item);
            if (selectedMembers.contains(member)) {
                selIndexs.add(i);
            }
        }
        View anchor = ViewFinder.find(rootView, R.id.form_members);
        View anchor2 = ViewFinder.find(rootView, R.id.form_members_arrow);
        filterDialog.show(anchor, anchor2, items, selIndexs, new MultiSelectPopup.OnSelectListener() {
            @Override
            public void onSelected(Set<Integer> selIndexs) {
                ArrayList<FormMember> selected = new ArrayList<>();
                for (int i = 0; i < members.size(); i++) {
                    if (selIndexs.contains(i)) {
                        selected.add(members.get(i));
                    }
                }
                selectedMembers = selected;
                if (selectedMembers.size() == 0 && !useSampleData) {
                    //用户数据需要清空筛选，演示则随意默认
                    restoreMembers(JZApp.getCurrentUser().getUserExtra());
                }
                if (!useSampleData) {
                    //确定选中
                    UserExtra ue = JZApp.getCurrentUser().getUserExtra();
                    ue.setFormMembers(selected);
                    saveUserExtra(false, ue);
                }
                updateMembersText();
                updateStFilterVisibility();
                loadDateRange();
            }
        });
    }

    /**
     * Persists the UserExtra, through the sample database's DAO when sample is true and otherwise
     * through the user extra service. The returned count is not used; the subscription is only
     * kept with the fragment's disposables.
     */
    private void saveUserExtra(boolean sample, final UserExtra extra) {
        if (sample) {
            addDisposable(Single.create(new SingleOnSubscribe<Integer>() {
                @Override
                public void subscribe(SingleEmitter<Integer> emitter) throws Exception {
                    emitter.onSuccess(SampleDB.getInstance(getContext()).getUserExtraDao().update(extra));
                }
            })
                    .compose(JZApp.<Integer>workerSThreadChange())
                    .subscribe());
        } else {
            addDisposable(DataManager.getInstance()
                    .getUserExtraService().updateUserExtra(getContext(), extra)
                    .compose(JZApp.<Integer>workerSThreadChange())
                    .subscribe());
        }
    }

    /**
     * Disposing the query batch here stops pending callbacks from writing into views that no
     * longer belong to a live layout.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cancelPendingRequests();
    }
}
