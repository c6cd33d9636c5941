/*
 * Shows the current user's members and switches between a normal mode and an edit mode (adapter
 * mode 1), in which the bottom buttons hide and a hint shows. Leaving edit mode through the button
 * or back key posts AccountBookChangedEvent action 4, and an incoming event with action 3 puts the
 * screen into the edit-mode layout. The list reloads whenever the event bus delivers a
 * DataChangedEvent2 or an AccountBookChangedEvent carrying a member, such as the one
 * AddMemberActivity posts after saving.
 */
package com.lormevio.accounting.jz.member;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.MemberAdapter;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.event.AccountBookChangedEvent;
import com.lormevio.accounting.event.DataChangedEvent2;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;

import java.util.List;

public class MemberManageActivity extends BaseActivity implements View.OnClickListener {
    private static final String EXTRA_BOOK = "PARAM_BOOK";
    private AccountBook book;
    private MemberAdapter adapter;
    private Logger log = new Logger();

    public static Intent newIntent(Context context, AccountBook book) {
        Intent intent = new Intent(context, MemberManageActivity.class);
        // The cast picks the Parcelable overload of putExtra for the book.
        intent.putExtra(EXTRA_BOOK, (Parcelable) book);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_manage);
        book = getIntent().getParcelableExtra(EXTRA_BOOK);
        if (book == null) {
            // Without a book extra the current user's book is used.
            book = JZApp.getCurrentUser().getBooksType();
        }
        initViews();
        loadMembers();

        // 注册事件监听
        addDisposable(JZApp.getEBus().toObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        if (o instanceof DataChangedEvent2) {
                            loadMembers();
                        } else if (o instanceof AccountBookChangedEvent) {
                            AccountBookChangedEvent e = (AccountBookChangedEvent) o;
                            // Only events carrying a member reload the list; action-only events
                            // just adjust the layout.
                            if (e.member != null) {
                                loadMembers();
                            }
                            // Action 3 shows the edit-mode label, hides the bottom buttons and
                            // shows the hint.
                            if (e.action == 3) {
                                ((TextView)findViewById(R.id.member_edit)).setText("完成");
                                findViewById(R.id.bottom_btn).setVisibility(View.GONE);
                                findViewById(R.id.hint).setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }));
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        findViewById(R.id.member_edit).setOnClickListener(this);
        findViewById(R.id.btn_add_member).setOnClickListener(this);
        findViewById(R.id.btn_set_def).setOnClickListener(this);
        RecyclerView rv = (RecyclerView) findViewById(R.id.member_list);
        adapter = new MemberAdapter(rv);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        // In edit mode back returns to normal mode first and notifies listeners with action 4;
        // only a second press leaves the screen.
        if (adapter.getMode() == 1) {
            // Mode 0 with position -1 is the normal-mode state used everywhere this screen leaves
            // edit mode.
            adapter.setMode(0, -1);
            JZApp.getEBus().post(new AccountBookChangedEvent(4));
            ((TextView)findViewById(R.id.member_edit)).setText("编辑");
            findViewById(R.id.bottom_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.hint).setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    private void loadMembers() {
        addDisposable(DataManager.getInstance().getMemberService()
                .queryMembers(this, JZApp.getCurrentUser().getUserId())
                .compose(JZApp.<List<Member>>workerSThreadChange())
                .subscribe(new Consumer<List<Member>>() {
                    @Override
                    public void accept(List<Member> members) throws Exception {
                        // Replaces the whole list with the fresh query result.
                        adapter.setData(members, false);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("读取成员列表失败！" + throwable.getMessage());
                        log.error("loadMemberList failed!", throwable);
                    }
                }));
    }

    @Override
    protected void onStop() {
        super.onStop();
        ((TextView)findViewById(R.id.member_edit)).setText("编辑");
        findViewById(R.id.bottom_btn).setVisibility(View.VISIBLE);
        findViewById(R.id.hint).setVisibility(View.GONE);
        adapter.setMode(0, -1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.member_edit:
                TextView textView = (TextView) v;
                // The button toggles: in edit mode it restores the normal layout and posts action
                // 4, otherwise it enters edit mode with no event.
                if (adapter.getMode() == 1) {
                    textView.setText("编辑");
                    findViewById(R.id.bottom_btn).setVisibility(View.VISIBLE);
                    findViewById(R.id.hint).setVisibility(View.GONE);
                    adapter.setMode(0, -1);
                    JZApp.getEBus().post(new AccountBookChangedEvent(4));
                } else {
                    adapter.setMode(1, -1);
                    findViewById(R.id.bottom_btn).setVisibility(View.GONE);
                    findViewById(R.id.hint).setVisibility(View.VISIBLE);
                    textView.setText("完成");
                }
                break;
            case R.id.btn_add_member:
                // Opens the add screen with no member, so AddMemberActivity starts in add mode.
                startActivity(AddMemberActivity.newIntent(this, null));
                break;
            case R.id.btn_set_def:
                startActivity(new Intent(this, BooksTypeMemberActivity.class));
                EventTracker.trackEvent(activity, "member_default_set", "成员管理-设置默认成员");
                break;
        }
    }
}
