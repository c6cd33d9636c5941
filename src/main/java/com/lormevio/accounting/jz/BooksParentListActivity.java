/*
 * Lists the book categories defined in resources. A tap either returns the chosen category's type
 * value to the caller or starts AddBookTypeActivity with it. newIntent packs the initial type and
 * two flags. readIntentExtras reads them in onCreate and again in onNewIntent, and initViews then
 * builds a new ParentAdapter. Each resource entry is split on '#' into name, icon name and
 * description, and a parallel int array gives the type value for the row at the same position. The
 * screen also closes when a BookActionEvent with action 6 arrives on the app bus.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.event.BookActionEvent;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.EventTracker;

import java.util.ArrayList;
import java.util.List;

public class BooksParentListActivity extends BaseActivity{
    /**
     * Result extra that carries the chosen type value when the screen was opened in change-type
     * mode.
     */
    public static final String RESULT_PARENT_TYPE = "RESULT_PARENT_TYPE";

    public static final String PARAM_IS_SHARE = "PARAM_IS_SHARE";

    public static final String PARAM_IS_MODIFY_TYPE = "PARAM_IS_MODIFY_TYPE";

    /**
     * Private key, so callers must go through newIntent to pass the initial type.
     */
    private static final String PARAM_PARENT_TYPE = "PARAM_PARENT_TYPE";

    /**
     * Set to -1 when no type was passed, which leaves no row preselected.
     */
    private int parentType;
    private boolean isShare;
    private boolean isModifyType;

    public static Intent newIntent(Context context, int parentType, boolean isShare, boolean isModifyType) {
        Intent intent = new Intent(context, BooksParentListActivity.class);
        intent.putExtra(PARAM_PARENT_TYPE, parentType);
        intent.putExtra(PARAM_IS_SHARE, isShare);
        intent.putExtra(PARAM_IS_MODIFY_TYPE, isModifyType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_books_parent_list);
        readIntentExtras(getIntent());
        initViews();

        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if (o instanceof BookActionEvent) {
                    BookActionEvent event = (BookActionEvent) o;
                    // Only this action value closes the screen; every other BookActionEvent is
                    // ignored.
                    if (event.action == 6){
                        finish();
                    }
                }
            }
        }));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        readIntentExtras(intent);
        // Rebuilding the views installs a new adapter, so the preselected row follows the new
        // intent's type.
        initViews();
    }

    private void readIntentExtras(Intent intent) {
        parentType = intent.getIntExtra(PARAM_PARENT_TYPE, -1);
        isShare = intent.getBooleanExtra(PARAM_IS_SHARE, false);
        isModifyType = intent.getBooleanExtra(PARAM_IS_MODIFY_TYPE, false);
    }

    private void initViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        RecyclerView rvParentList = (RecyclerView) findViewById(R.id.rv_book_parent);
        rvParentList.setLayoutManager(new LinearLayoutManager(this));
        rvParentList.setAdapter(new ParentAdapter(this, parentType));
    }

    private class ParentAdapter extends RecyclerView.Adapter {

        /**
         * Each element is one split resource entry. onBindViewHolder reads indexes 0, 1 and 2, so
         * every entry needs at least two '#' separators.
         */
        private List<String[]> items = new ArrayList<>();
        /**
         * Holds a row index, not a type value; -1 means no row is selected.
         */
        private int selectedIndex = -1;
        private BooksParentListActivity activity;
        /**
         * Type values indexed by row position, read from a resource array that parallels
         * booksType.
         */
        private int[] typeValues;

        public ParentAdapter(BooksParentListActivity activity, int parentType) {
            this.activity = activity;
            this.typeValues = activity.getResources().getIntArray(R.array.booksTypeName_short_parentType);
            String[] typeItems = activity.getResources().getStringArray(R.array.booksType);
            List<String[]> items = new ArrayList<>(typeItems.length);
            for (String item : typeItems) {
                items.add(item.split("#"));
            }

            // Maps a type value to its row. With typeValues {0, 3, 5} and parentType 3, the loop
            // stops at index 1. A value not found in the array leaves selectedIndex at -1.
            if (parentType >= 0 && parentType < items.size()) {
                int index = 0;
                for (int type : typeValues) {
                    if (type == parentType) {
                        selectedIndex = index;
                        break;
                    }
                    index++;
                }
            }
            // The local list shadows the field; setItems copies it into the field and refreshes
            // the view.
            setItems(items);
        }

        private void setItems(List<String[]> parentItems) {
            this.items.clear();
            this.items.addAll(parentItems);
            notifyDataSetChanged();
        }

        private int getSelectedTypeValue() {
            // Clamps the index into the array, so -1 reads the first value and any index past the
            // end reads the last. With three values, index 5 reads typeValues[2].
            return typeValues[Math.max(0, Math.min(selectedIndex, typeValues.length - 1))];
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View itemView = LayoutInflater.from(activity).inflate(R.layout.item_book_parent_list, parent, false);
            final ParentViewHolder holder = new ParentViewHolder(itemView);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the position at click time, so the index matches the row the user
                    // touched. If that position is -1, the clamp in getSelectedTypeValue falls
                    // back to the first type value.
                    selectedIndex = holder.getAdapterPosition();
                    notifyDataSetChanged();
                    int typeValue = getSelectedTypeValue();
                    // In change-type mode the value goes back to the caller as an OK result and
                    // this screen closes. Otherwise AddBookTypeActivity starts on top, and this
                    // screen stays open underneath.
                    if (activity.isModifyType){
                        Intent intent = new Intent();
                        intent.putExtra(RESULT_PARENT_TYPE,typeValue);
                        activity.setResult(RESULT_OK,intent);
                        activity.finish();
                    }else {
                        Intent intent = AddBookTypeActivity.newIntent(activity, null, isShare, typeValue, 0);
                        activity.startActivity(intent);
                    }

                    // Analytics run after the navigation, keyed by row index 0 to 5. A row beyond
                    // index 5 sends no event.
                    switch (selectedIndex) {
                        case 0:
                            EventTracker.onEvent(JZApp.getAppContext(), "sb_book_category_richang",
                                    "\u5171\u4eab\u8bb0\u8d26-\u573a\u666f-\u65e5\u5e38");
                            break;
                        case 1:
                            EventTracker.onEvent(JZApp.getAppContext(), "sb_book_category_baobao",
                                    "\u5171\u4eab\u8bb0\u8d26-\u573a\u666f-\u5b9d\u5b9d");
                            break;
                        case 2:
                            EventTracker.onEvent(JZApp.getAppContext(), "sb_book_category_shengyi",
                                    "\u5171\u5171\u4eab\u8bb0\u8d26-\u573a\u666f-\u751f\u610f");
                            break;
                        case 3:
                            EventTracker.onEvent(JZApp.getAppContext(), "sb_book_category_lvxing",
                                    "\u5171\u4eab\u8bb0\u8d26-\u573a\u666f-\u65c5\u884c");
                            break;
                        case 4:
                            EventTracker.onEvent(JZApp.getAppContext(), " sb_book_category_zhuangxiu",
                                    "\u5171\u4eab\u8bb0\u8d26-\u573a\u666f-\u88c5\u4fee");
                            break;
                        case 5:
                            EventTracker.onEvent(JZApp.getAppContext(), "sb_book_category_jiehun",
                                    "\u5171\u4eab\u8bb0\u8d26-\u573a\u666f-\u7ed3\u5a5a");
                            break;
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ParentViewHolder vh = (ParentViewHolder) holder;
            String[] itemData = items.get(position);
            vh.iconView.setImageState(new JZImageView.ImageStateBuilder().imageName(itemData[1]));
            vh.nameView.setText(itemData[0]);
            vh.descView.setText(itemData[2]);
            boolean modifyParentType = activity.isModifyType;
            // The check mark shows only in change-type mode and only on the selected row; in every
            // other case it stays hidden.
            vh.checkedView.setVisibility(modifyParentType ? (selectedIndex == position ? View.VISIBLE : View.GONE) : View.GONE);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Looks up a row's views once per holder, so onBindViewHolder can set them without further
     * findViewById calls.
     */
    private class ParentViewHolder extends RecyclerView.ViewHolder{

        private JZImageView iconView;
        private JZImageView checkedView;
        private JZImageView arrowView;
        private TextView nameView;
        private TextView descView;

        public ParentViewHolder(View itemView) {
            super(itemView);
            iconView = (JZImageView) itemView.findViewById(R.id.iv_parent_icon);
            checkedView = (JZImageView) itemView.findViewById(R.id.parent_checked);
            arrowView = (JZImageView) itemView.findViewById(R.id.sel_arrow);
            nameView = (TextView) itemView.findViewById(R.id.tv_parent_name);
            descView = (TextView) itemView.findViewById(R.id.tv_parent_desc);
        }
    }
}
