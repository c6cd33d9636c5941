/*
 * Lets the user choose one or more default members for a book passed in through the intent, then
 * saves that choice back onto the book. onCreate first runs initViews, which reads the book, draws
 * its name and icon, and seeds the adapter's selection from the book's comma-separated defMember.
 * It then runs loadMembers, which fills the adapter with the user's members. The adapter's
 * selectedMemberIds list is the state shared by row taps, rendering and saving. The save button
 * joins that list back into a string and persists the book, asking for confirmation first when
 * more than one member is selected.
 */
package com.lormevio.accounting.jz.member;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BaseRecyclerAdapter;
import com.lormevio.accounting.adapter.BaseViewHolder;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.dialog.ConfirmDialog;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.TextAvatarDrawable;
import com.lormevio.accounting.util.ToastUtil;
import com.skin.core.SkinManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SetDefaultMemberActivity extends BaseActivity {
    private BooksType book;
    private MemberSelectAdapter memberAdapter;

    /**
     * createIntent writes the book under this key and initViews reads it back, so both go through
     * this one constant.
     */
    private static final String EXTRA_BOOK = "PARAM_BOOK";

    /**
     * The cast picks the Parcelable overload of putExtra, so getParcelableExtra in initViews can
     * rebuild the book; a BooksType that were not Parcelable would throw ClassCastException here.
     */
    public static Intent createIntent(Context context, BooksType book) {
        Intent intent = new Intent(context, SetDefaultMemberActivity.class);
        intent.putExtra(EXTRA_BOOK, (Parcelable) book);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_default_member);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        initViews();
        loadMembers();
    }

    /**
     * Queries the members of the current user and hands the list to the adapter on the thread
     * chosen by workerSThreadChange; the subscription is passed to addDisposable.
     */
    private void loadMembers() {

        // Members are loaded after initViews has created memberAdapter; running this first
        // would hit a null adapter in the callback.
        Disposable disposable = DataManager.getInstance().getMemberService().queryMembers(this, JZApp.getCurrentUserId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<Member>>() {
                    @Override
                    public void accept(List<Member> members) throws Exception {
                        memberAdapter.setData(members, false);
                    }
                });

        addDisposable(disposable);
    }

    private void initViews() {
        book = getIntent().getParcelableExtra(EXTRA_BOOK);
        // Without a book there is nothing to edit, so the screen closes. onCreate still calls
        // loadMembers afterwards, which then uses a null adapter.
        if (book == null) {
            showToast("查询账本为空");
            finish();
            return;
        }
        TextView bookName = (TextView) findViewById(R.id.books_name);
        JZImageView bookIcon = (JZImageView) findViewById(R.id.account_books);

        bookName.setText(book.getName());
        // parentType indexes the bookParentIcon array, and any value outside it falls back to the
        // first icon, e.g. parentType 7 with a five-entry array uses icons[0].
        int parentType = book.getParentType();
        String bookIconStr;
        String[] icons = getResources().getStringArray(R.array.bookParentIcon);
        if (parentType < 0 || parentType >= icons.length) {
            bookIconStr = icons[0];
        } else {
            bookIconStr = icons[parentType];
        }

        // The icon color starts as the secondary text color; a book color may hold several
        // comma-separated values and only the first is used, e.g. "#FF0000,#00FF00" gives red.
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse.
        int iconColor = ContextCompat.getColor(this, R.color.skin_color_text_second);
        String color = book.getColor();
        if (!TextUtils.isEmpty(color)) {
            if (color.contains(",")) {
                String[] colorArray = color.split(",");
                iconColor = Color.parseColor(colorArray[0]);
            } else {
                iconColor = Color.parseColor(color);
            }
        }

        memberAdapter = new MemberSelectAdapter(this);

        String defMember = book.getDefMember();
        if (TextUtils.isEmpty(defMember)) {
            // fall back to the current user's own member
            defMember = JZApp.getCurrentUserId() + "-0";
        }

        // Splitting seeds the selection, e.g. "u1-0,u1-2" selects two members; this runs before
        // loadMembers supplies rows, so the first bind already shows the check marks.
        memberAdapter.selectedMemberIds.addAll(Arrays.asList(defMember.split(",")));

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_member);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(memberAdapter);

        // Row taps go to toggleMember, which keeps at least one member selected.
        memberAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<Member>() {
            @Override
            public void onItemClick(Member item, int position) {
                memberAdapter.toggleMember(item.getMemberId(), position);
            }
        });

        bookIcon.setImageState(new JZImageView.ImageStateBuilder()
                .setImage(bookIconStr)
                .setImageColor(iconColor)
        );

        // Saving more than one default member needs the user's confirmation first, while a single
        // member is saved at once.
        findViewById(R.id.btn_set_def).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (memberAdapter.selectedMemberIds.size() > 1) {
                    confirmMultipleMembers();
                } else {
                    saveDefaultMember();
                }
            }
        });

    }

    private void confirmMultipleMembers() {
        ConfirmDialog confirmDialog = new ConfirmDialog(this);
        confirmDialog.setMessage("选择多个默认成员后，则下次日常账本记账的成员默认为多成员记账哦！");
        confirmDialog.setNegativeButton("取消", null);
        // Only the positive button saves; the negative button has no listener and leaves the
        // selection unsaved.
        confirmDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveDefaultMember();
                dialog.dismiss();
            }
        });
        confirmDialog.show();
    }

    /**
     * Joins the ids with commas and drops the trailing one, e.g. ["a","b"] gives "a,b". This needs
     * at least one selected id, or substring gets -1; the seeded default and toggleMember keep the
     * list non-empty.
     */
    private void saveDefaultMember() {
        StringBuffer sb = new StringBuffer();
        for (String m : memberAdapter.selectedMemberIds) {
            sb.append(m);
            sb.append(",");
        }
        book.setDefMember(sb.substring(0, sb.length() - 1));

        DataManager dataManager = DataManager.getInstance();
        Disposable disposable = dataManager.getBooksTypeService().saveBooksType(this, book, 1)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Pair<BooksType, Integer>>() {
                    @Override
                    public void accept(Pair<BooksType, Integer> booksTypeIntegerPair) throws Exception {
                        // A positive count in the result pair counts as success; zero or less
                        // shows nothing and keeps the screen open.
                        if (booksTypeIntegerPair.second > 0) {
                            String currentBooksId = JZApp.getCurrentUser().getBooksType().getBooksId();
                            // When the saved book is the current user's active book, the in-memory
                            // user gets the updated copy so its defMember matches what was saved.
                            if (currentBooksId.equals(book.getBooksId())) {
                                JZApp.getCurrentUser().setBooksType(book);
                            }
                            showToast("保存成功");
                            // RESULT_OK tells the launching screen the default changed before this
                            // one closes.
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On error the screen stays open with the unsaved selection, so the user
                        // can press save again.
                        showToast("保存失败, 请重试");
                        logger.d("addOrModifyUserBooksType failed", throwable);
                    }
                });

        addDisposable(disposable);
    }


    /**
     * Holds both the member rows and the selection; the activity reads and writes
     * selectedMemberIds directly instead of going through methods.
     */
    private static class MemberSelectAdapter extends BaseRecyclerAdapter<Member> {
        /**
         * Insertion order is kept, so the ids are saved in the order they were seeded or tapped.
         */
        private List<String> selectedMemberIds = new ArrayList<>();

        public MemberSelectAdapter(Context context) {
            super(context);
        }

        @Override
        public int getItemLayoutId(int viewType) {
            return R.layout.view_member_select;
        }

        @Override
        public void bindItem(BaseViewHolder viewHolder, Member item, int position) {
            viewHolder.setText(R.id.member_name, item.getName());
            // The check icon comes from whether the member's id is in the selection, so a
            // notifyItemChanged after toggling redraws it.
            viewHolder.setImageResource(R.id.iv_select,
                    selectedMemberIds.contains(item.getMemberId()) ? R.drawable.ic_book_edit_sel : R.drawable.ic_book_edit_nol);
            // The stroke and tint default to the skin's primary text color; a member with its own
            // color string overrides it.
            int color = SkinManager.getInstance().getSkinResources().getColor("skin_color_text_primary");
            if (!TextUtils.isEmpty(item.getColor())) {
                color = Color.parseColor(item.getColor());
            }
            JZImageView imageView = (JZImageView) viewHolder.findView(R.id.member_icon);
            imageView.setImageDrawable(new TextAvatarDrawable(item.getName(), Color.BLACK));
            imageView.setStroke(color);
            imageView.setImageColor(color);
        }

        /**
         * Adds an unselected id or removes a selected one, but refuses to remove the last selected
         * id and shows a toast instead. Only the tapped row is redrawn.
         */
        public void toggleMember(String id, int position) {
            if (selectedMemberIds.contains(id)) {
                if (selectedMemberIds.size() == 1) {
                    ToastUtil.makeText(context, "默认成员不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                selectedMemberIds.remove(id);
            } else {
                selectedMemberIds.add(id);
            }
            notifyItemChanged(position);
        }
    }
}
