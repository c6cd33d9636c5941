/*
 * Bottom sheet for picking a fund account from a list, with optional add and setup entries and an
 * empty-state view. The host calls setFundAccounts, which fills the adapter and picks an initial
 * account: the given one, else the id saved from the last tap, else the first account. Most
 * selection changes are reported to the listener. A tap also saves the fund id in user prefs and
 * closes the dialog. The list height is capped at a dimension resource after show and after each
 * non-empty fill.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.event.RefreshEvent2;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.fundAccount.FundAccountTypeActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.StringUtils;
import com.lormevio.accounting.util.UserPrefs;
import com.skin.core.SkinManager;

import java.util.ArrayList;
import java.util.List;

public class FundAccountDialog extends BaseBottomDialog implements View.OnClickListener{

    /**
     * Called with the picked account, or with null when a lookup finds no match or a position is
     * out of range.
     */
    public interface OnFundAccountSelectListener{
        void onFundAccountSelected(FundAccount fundAccount);
    }

    private OnFundAccountSelectListener listener;
    private RecyclerView fundList;
    private FundAccountAdapter adapter;
    private View rootView;
    private int maxHeight;
    /**
     * When true, setFundAccounts with no current account restores the last saved pick if nothing
     * is already selected.
     */
    private boolean autoSelectLast=true;
    /**
     * Writes into the layout's own title TextView instead of the window title; a layout without
     * that view is skipped silently.
     */
    @Override
    public void setTitle(CharSequence title) {
        TextView memberTitle=(TextView)findViewById(R.id.member_pick_title);
        if(memberTitle!=null){
            memberTitle.setText(title);
        }
    }

    public void setAutoSelectLast(boolean autoSelect){
        autoSelectLast=autoSelect;
    }

    @Override
    public void show() {
        super.show();
        // Runs after super.show so the posted measurement sees the attached view.
        adjustHeight();
    }

    public FundAccountDialog(Context context,OnFundAccountSelectListener listener) {
        super(context);
        setContentView(R.layout.view_fund_account_dialog);
        maxHeight = context.getResources().getDimensionPixelSize(R.dimen.bottom_dialog_max_height);
        this.listener=listener;
        rootView=findViewById(R.id.dialog_view);
        fundList=(RecyclerView) findViewById(R.id.fund_list);
        fundList.setLayoutManager(new LinearLayoutManager(context));
        // A tap records the choice and then closes the dialog.
        adapter=new FundAccountAdapter(context, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemChosen(position);
                dismiss();
            }
        });
        fundList.setAdapter(adapter);
        // Draws a divider along the top edge of each visible row, spanning the list's inner width.
        fundList.addItemDecoration(new RecyclerView.ItemDecoration() {
            /**
             * Creates and initializes the paint style.
             */
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

                final int childCount = parent.getChildCount();
                // The colour is read from the skin on every draw, so a skin change shows on the
                // next redraw.
                paint.setColor(SkinManager.getInstance().getResourceManager().getColor("skin_color_divider"));
                for (int i = 0; i < childCount; i++) {
                    final View child = parent.getChildAt(i);
                    c.drawLine(parent.getPaddingLeft(),
                            child.getTop(),
                            parent.getWidth() - parent.getPaddingRight(),
                            child.getTop(), paint);
                }
            }
        });

        findViewById(R.id.fund_close).setOnClickListener(this);
        findViewById(R.id.fund_setup_layout).setOnClickListener(this);
        findViewById(R.id.fund_add_layout).setOnClickListener(this);
    }

    /**
     * Only toggles visibility; the click handler stays attached while the view is hidden.
     */
    public void setAddVisible(boolean visible){
        findViewById(R.id.fund_add_layout).setVisibility(visible?View.VISIBLE:View.GONE);
    }

    public void setSetupVisible(boolean visible){
        findViewById(R.id.fund_setup_layout).setVisibility(visible?View.VISIBLE:View.GONE);
    }

    /**
     * Matches by fund id. The finally block reports the adapter's selection on every path: a null
     * argument reports null, and a miss resets the index to -1 and reports null. Example: accounts
     * A, B, C and an argument carrying B's id set index 1, return true and report B.
     */
    public boolean selectFundAccount(FundAccount fundAccount){
        try {
            if(fundAccount==null){
                adapter.setSelectedPosition(-1);
                return false;
            }else{
                // getItemCount equals the account count here, since this adapter has no extra
                // rows.
                for(int i=0;i<adapter.getItemCount();i++){
                    FundAccount accountToCheck=adapter.getAccounts().get(i);
                    if(accountToCheck.getFundId().equals(fundAccount.getFundId())){
                        adapter.setSelectedPosition(i);
                        return true;
                    }
                }
                adapter.setSelectedPosition(-1);
                return false;
            }
        }finally {
            if (listener != null) {
                listener.onFundAccountSelected(adapter.getSelectedAccount());
            }
        }
    }

    /**
     * Same search as selectFundAccount but without calling the listener, so it only moves the
     * check mark.
     */
    public boolean selectFundAccountSilently(FundAccount fundAccount){
        if(fundAccount==null){
            adapter.setSelectedPosition(-1);
            return false;
        }else{
            for(int i=0;i<adapter.getItemCount();i++){
                FundAccount accountToCheck=adapter.getAccounts().get(i);
                if(accountToCheck.getFundId().equals(fundAccount.getFundId())){
                    adapter.setSelectedPosition(i);
                    return true;
                }
            }
            adapter.setSelectedPosition(-1);
            return false;
        }
    }

    /**
     * No bounds check: an out-of-range position leaves nothing checked and reports null.
     */
    public void selectPosition(int position){
        adapter.setSelectedPosition(position);
        if (listener != null) {
            listener.onFundAccountSelected(adapter.getSelectedAccount());
        }
    }

    /**
     * Counts the adapter's accounts, which keep the last non-empty list even after an empty fill.
     */
    public int getCount(){
        return adapter.getAccounts().size();
    }


    public FundAccount getSelectedAccount(){
        return adapter.getSelectedAccount();
    }

    private void openFundTypeActivity() {
        getContext().startActivity(FundAccountTypeActivity.createIntentForDefault(getContext(),null));
    }

    /**
     * Posts a refresh event on the app event bus; the dialog stays open.
     */
    private void postSetupEvent() {
        JZApp.getEBus().post(new RefreshEvent2(0, null));
    }

    /**
     * The saved id lets a later setFundAccounts with no current account restore this pick; a null
     * account, as from an invalid position, is not saved.
     */
    private void onItemChosen(int position){
        adapter.setSelectedPosition(position);
        FundAccount account = adapter.getSelectedAccount();
        if (listener != null) {
            listener.onFundAccountSelected(account);
        }
        if (account != null) {
            UserPrefs.putString(getContext(),"SP_KEY_LAST_CHOOSE_FUND_ID",account.getFundId());
        }
    }

    /**
     * Only ever shrinks: a root taller than maxHeight is clamped, while a shorter one keeps its
     * current params, including a height fixed by an earlier clamp.
     */
    private void adjustHeight() {
        rootView.post(new Runnable() {
            @Override
            public void run() {
                if (rootView.getHeight() > maxHeight) {
                    ViewGroup.LayoutParams params = rootView.getLayoutParams();
                    params.height = maxHeight;
                    rootView.setLayoutParams(params);
                }
            }
        });
    }

    /**
     * The adapter must hold the new list before any lookup. setAccounts does not reset the
     * selected index, so an index left from a previous fill skips the auto-restore branch. Example
     * with accounts A, B, C, no current account, autoSelectLast on and nothing selected: a saved
     * id matching C selects index 2 and reports C; an empty saved id falls back to A's id; a saved
     * id not in the list selects nothing and reports null.
     */
    public void setFundAccounts(List<FundAccount> fundAccountList,FundAccount currentAccount){
        if(fundAccountList!=null&&fundAccountList.size()!=0){
            fundList.setVisibility(View.VISIBLE);
            findViewById(R.id.fund_empty).setVisibility(View.GONE);
            adapter.setAccounts(fundAccountList);
            if(currentAccount!=null){
                selectFundAccount(currentAccount);
            }else if(autoSelectLast&&adapter.getSelectedPosition()==-1){
                String lastFundId=UserPrefs.getString(getContext(),"SP_KEY_LAST_CHOOSE_FUND_ID");
                if(TextUtils.isEmpty(lastFundId)){
                    lastFundId=fundAccountList.get(0).getFundId();
                }
                // An account built from the id alone is enough, since the lookup compares only
                // fund ids.
                selectFundAccount(new FundAccount(lastFundId));
            }
            adjustHeight();
        }else{
            fundList.setVisibility(View.GONE);
            findViewById(R.id.fund_empty).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.fund_close:
                dismiss();
                break;
            // Add and setup open another screen or post an event without dismissing.
            case R.id.fund_add_layout:
                openFundTypeActivity();
                EventTracker.onEvent(getContext(), "addRecord_add_fund_account", "记一笔-添加账户");
                break;
            case R.id.fund_setup_layout:
                postSetupEvent();
                EventTracker.onEvent(getContext(), "setup_fund_bill_type", "记一笔-账户设置");
                break;
        }
    }

    /**
     * Holds its own copy of the accounts and one selected index, and forwards row taps as adapter
     * positions.
     */
    private static class FundAccountAdapter extends RecyclerView.Adapter {

        /**
         * -1 means no row is checked; replacing the accounts does not clear it.
         */
        private int selectedIndex = -1;
        private List<FundAccount> accounts = new ArrayList<>();
        private AdapterView.OnItemClickListener listener;
        private Context context;

        public FundAccountAdapter(Context context, AdapterView.OnItemClickListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public void setAccounts(List<FundAccount> accounts) {
            this.accounts.clear();
            if (accounts != null) {
                this.accounts.addAll(accounts);
            }
            notifyDataSetChanged();
        }

        public List<FundAccount> getAccounts() {
            return accounts;
        }

        /**
         * Redraws every row so the previous check mark disappears.
         */
        public void setSelectedPosition(int pos) {
            selectedIndex = pos;
            notifyDataSetChanged();
        }

        public int getSelectedPosition() {
            return selectedIndex;
        }

        public FundAccount getSelectedAccount() {
            if (selectedIndex >= 0 && selectedIndex < accounts.size()) {
                return accounts.get(selectedIndex);
            } else {
                return null;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemView(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemView((FundAccountViewHolder) holder, position);
        }

        public FundAccountViewHolder createItemView(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.list_fund_account_picker, parent, false);
            final FundAccountViewHolder holder = new FundAccountViewHolder(itemView);

            // The position is read at click time, so it stays correct after list changes; the
            // AdapterView argument is always null.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(null, v, holder.getAdapterPosition(), holder.getItemId());
                    }
                }
            });

            return holder;
        }

        @Override
        public int getItemCount() {
            return accounts.size();
        }

        public void bindItemView(FundAccountViewHolder holder, int position) {
            FundAccount account = accounts.get(position);
            holder.nameText.setText(account.getAccountName());
            // Without a colour icon name, the plain icon name prefixed with color_ is used.
            if (StringUtils.isEmpty(account.getColorIcon())) {
                holder.logoImage.setImageName("color_" + account.getIcon());
            } else {
                holder.logoImage.setImageName(account.getColorIcon());
            }
            // Set on every bind because holders are recycled between selected and unselected rows.
            holder.checkIcon.setVisibility(position == selectedIndex ? View.VISIBLE : View.GONE);
        }

        static class FundAccountViewHolder extends RecyclerView.ViewHolder {

            TextView nameText;
            ImageView checkIcon;
            JZImageView logoImage;

            public FundAccountViewHolder(View itemView) {
                super(itemView);
                nameText = (TextView) itemView.findViewById(R.id.fund_name);
                checkIcon = (ImageView) itemView.findViewById(R.id.fund_check);
                logoImage = (JZImageView) itemView.findViewById(R.id.fund_logo);
            }

        }

    }
}
