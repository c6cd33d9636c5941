/*
 * Lists the user's account books, each with its parent icon and the names of its default members,
 * and opens SetDefaultMemberActivity for a tapped book. Loading runs two queries in sequence: the
 * user's members are read first and mapped by id into the adapter, then the books are fetched and
 * shown, so rows can turn member ids into names. A successful return from the default-member
 * screen reloads both.
 */
package com.lormevio.accounting.jz.member;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BaseViewHolder;
import com.lormevio.accounting.adapter.BaseRecyclerAdapter;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.JZImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BooksTypeMemberActivity extends BaseActivity {
    /**
     * Request code used to recognize the default-member screen's result in onActivityResult.
     */
    private static final int REQUEST_CODE_SET_DEFAULT = 0x823;
    private BooksTypeAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_books_type_member);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        initList();
        loadBooksTypes();
    }

    private void initList() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_books);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BooksTypeAdapter(this);
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<BooksType>() {
            @Override
            public void onItemClick(BooksType booksType, int position) {
                Intent intent = SetDefaultMemberActivity.createIntent(asContext(), booksType);
                BooksTypeMemberActivity.this.startActivityForResult(intent, REQUEST_CODE_SET_DEFAULT);
            }
        });
        recyclerView.setAdapter(adapter);
    }

    private void loadBooksTypes() {
        final DataManager dataManager = DataManager.getInstance();
        addDisposable(dataManager.getMemberService().queryMembers(this, JZApp.getCurrentUserId())
                .flatMap(new Function<List<Member>, SingleSource<List<BooksType>>>() {
                    @Override
                    public SingleSource<List<BooksType>> apply(List<Member> members) throws Exception {
                        // The map is handed to the adapter before the books arrive, so every row
                        // bound from setData can resolve names.
                        Map<String, Member> memberMap = new HashMap<>(members.size());
                        for (Member member : members) {
                            memberMap.put(member.getMemberId(), member);
                        }
                        adapter.setMemberMap(memberMap);
                        return dataManager.getBooksTypeService().getBooksTypes(asContext(), JZApp.getCurrentUserId());
                    }
                })
                .compose(JZApp.<List<BooksType>>workerSThreadChange())
                .subscribe(new Consumer<List<BooksType>>() {
                    @Override
                    public void accept(List<BooksType> booksTypes) throws Exception {
                        adapter.setData(booksTypes, false);
                    }
                }));
    }

    /**
     * Binds one book row; memberMap stays null until members load, and rows bound before then show
     * no member names.
     */
    private static class BooksTypeAdapter extends BaseRecyclerAdapter<BooksType> {
        private Map<String, Member> memberMap;

        public BooksTypeAdapter(Context context) {
            super(context);
        }

        public void setMemberMap(Map<String, Member> memberMap) {
            this.memberMap = memberMap;
        }

        @Override
        public int getItemLayout(int viewType) {
            return R.layout.view_book_member;
        }

        @Override
        public void convert(BaseViewHolder holder, BooksType booksType, int position) {
            holder.setText(R.id.books_name, booksType.getName());
            JZImageView bookParentIcon = (JZImageView) holder.findView(R.id.account_books);
            // 显示父图标
            int parentType = booksType.getParentType();
            String[] parentIcons = context.getResources().getStringArray(R.array.bookParentIcon);
            // An out-of-range parent type falls back to the first icon instead of indexing past
            // the array.
            if (parentType < 0 || parentType >= parentIcons.length) {
                parentType = 0;
            }
            bookParentIcon.setImageName(parentIcons[parentType]);
            // 显示成员列表
            if (memberMap != null) {
                String defMember = booksType.getDefMember();
                // A book with no stored default uses the current user's id plus "-0" as its only
                // member id.
                if (defMember == null) {
                    defMember = JZApp.getCurrentUserId() + "-0";
                }
                // defMember is a comma-separated id list; ids missing from the map are skipped, so
                // "u-0,u-9" with only "u-0" known lists one name.
                String[] members = defMember.split(",");
                StringBuilder sb = new StringBuilder();
                for (String memberId : members) {
                    Member member = memberMap.get(memberId);
                    if (member != null) {
                        sb.append(member.getName()).append(",");
                    }
                }
                // Removes the trailing comma left by the loop, or shows an empty string when no id
                // matched.
                holder.setText(R.id.members, sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a confirmed change reloads; a cancelled default-member screen leaves the list as
        // is.
        if (requestCode == REQUEST_CODE_SET_DEFAULT
                && resultCode == RESULT_OK) {
            loadBooksTypes();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
