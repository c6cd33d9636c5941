/*
 * Shows account books as a grid of tiles from the inherited draft list, plus one add tile at the
 * end, and works in two modes. In mode 0 a tap makes that book the user's current book. In mode 1
 * a tap opens an edit, copy, move or delete dialog whose choices go to a BookActionListener.
 * Dragging a tile enters mode 1 through the view holder and marks the order changed. Returning to
 * mode 0 saves the new order through the share-book or book-type service, chosen by shareMode. A
 * book switch loads the record on a worker thread, stores it in the current user's extra data,
 * saves that, and redraws the old and new current tiles.
 */
package com.lormevio.accounting.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.AccountBookDraft;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.event.BookActionEvent;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.ui.GradientBackgroundDrawable;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.util.ToastUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.functions.Consumer;

public class AccountBooksAdapter extends DraggableAdapter implements View.OnClickListener {

    /**
     * View types: each position below data.size() is a book tile, and the single position equal to
     * data.size() is the add tile.
     */
    public static final int TYPE_BOOK = 0;
    public static final int TYPE_ADD = 1;

    @Retention(RetentionPolicy.SOURCE)
    public @interface BookMode {
    }

    /**
     * Receives the choice made in the book dialog; when no listener is set, the dialog stays open
     * and nothing happens.
     */
    public interface BookActionListener {

        void onEditBook(AccountBook book);

        void onCopyBook(AccountBook book);

        void onDeleteBook(AccountBook book);

        void onMoveBook(AccountBook book);
    }

    private Activity activity;
    private Logger logger;
    /**
     * 0 is normal mode, where a tap switches book, and 1 is editing, where a tap opens the dialog
     * and the edit overlay is shown; it starts at 0.
     */
    private @BookMode
    int mode;
    private int veilColor;
    /**
     * Adapter position of the current book's tile. Binding that tile and each finished switch
     * update it, so refreshCurrentBook and the next switch know which tile to redraw.
     */
    private int currentPos;
    /**
     * Set by each accepted drag move and cleared when leaving edit mode, so the order is saved at
     * most once per edit session and only if a tile moved.
     */
    private boolean orderChanged;
    /**
     * Picks share books or book types for loading and saving, shows member counts, and is carried
     * on each posted BookActionEvent.
     */
    private boolean shareMode;
    /**
     * Created on the first showBookDialog call and reused afterwards.
     */
    private Dialog dialog;
    private BookActionListener listener;
    /**
     * The book the open dialog acts on; it is set before the dialog is shown.
     */
    private AccountBook selectedBook;

    public AccountBooksAdapter(RecyclerView recyclerView, Activity activity, boolean shareMode) {
        super(recyclerView);
        logger = new Logger("AccountBooksAdapter");
        mode = 0;
        veilColor = 0x26000000;
        currentPos = 0;

        this.activity = activity;
        this.shareMode = shareMode;
        // Tiles can be dragged to reorder but cannot be swiped away.
        getItemTouchCallback().setSwipeEnable(false);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Refuses a drop onto the add tile so it stays last; with 4 books, a move to position 4
        // returns false.
        if (toPosition >= data.size()) {
            return false;
        }
        // The flag is set before the move is handed on, so the later switch to mode 0 saves the
        // order.
        orderChanged = true;
        super.onItemMove(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onItemDismiss(int position) {

    }

    public @BookMode
    int getMode() {
        return mode;
    }

    public void setMode(@BookMode int mode) {
        // Ignores a repeated mode, so leaving edit mode twice does not save twice.
        if (this.mode != mode) {
            setModeAndRefresh(mode, -1);
        }
    }

    /**
     * changePosition is the tile being dragged; -1 or any out-of-range value refreshes every tile
     * instead.
     */
    public void setModeAndRefresh(@BookMode int mode, int changePosition) {
        this.mode = mode;
        if (mode == 0) { // 从编辑模式变为正常模式
            // The order is saved before the flag is cleared, because saveBooksOrder checks the
            // flag.
            saveBooksOrder();
            orderChanged = false;
            notifyDataSetChanged();
        } else {
            if (changePosition >= 0 && changePosition < data.size()) {
                // Redraws every position except changePosition, the add tile included. With 5
                // books and changePosition 2, positions 0–1 are redrawn, then 3 items from
                // position 3 (positions 3, 4 and 5).
                notifyItemRangeChanged(0, changePosition);
                notifyItemRangeChanged(changePosition + 1, data.size() -
                        changePosition);
            } else {
                notifyDataSetChanged();
            }
            // Code 4 is posted each time the new mode is not 0.
            JZApp.getEBus().post(new BookActionEvent(4, shareMode));
        }
    }

    /**
     * Gives the books orders 1..n in current list order, the first tile getting 1, and hands them
     * to the share or book-type service; does nothing unless a drag move happened.
     */
    private void saveBooksOrder() {
        if (orderChanged) {
            EventTracker.onEvent(getContext(), "account_book_sort", "账本排序");
            if (shareMode) {
                List<ShareBooks> list = new ArrayList<>(data.size());
                int order = 1;
                for (AccountBookDraft book : data) {
                    ShareBooks b = new ShareBooks(book.bookId);
                    b.setOrder(order++);
                    list.add(b);
                }
                saveShareBookOrder(list);
            } else {
                List<BooksType> list = new ArrayList<>(data.size());
                int order = 1;
                for (AccountBookDraft book : data) {
                    BooksType b = new BooksType(book.bookId);
                    // Book-type records carry the current user's id, whereas the share path passes
                    // the user id to the service call.
                    b.setUserId(JZApp.getCurrentUser().getUserId());
                    b.setOrder(order++);
                    list.add(b);
                }
                saveBookTypeOrder(list);
            }

        }
    }

    /**
     * Linear search by book id; returns -1 when no draft matches.
     */
    public int indexOfBook(AccountBook book) {
        int index = -1;
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).bookId.equals(book.getBooksId())) {
                index = i;
                break;
            }
        }
        return index;
    }

    public void updateBook(AccountBook book) {
        int index = indexOfBook(book);
        // A book that is not in the list is ignored.
        if (index >= 0) {
            AccountBookDraft old = data.get(index);
            // Name, color, order, parent type and default member come from the new book; amounts
            // and member count are kept from the old draft.
            AccountBookDraft draft = new AccountBookDraft(book.getBooksId(),
                    book.isShareBook(), book.getName(), book.getColor(), book.getOrder(),
                    old.initialAmount, old.currentAmount, old.memberCount, book.getParentType(),
                    book.getDefMember());
            data.set(index, draft);
            notifyItemChanged(index);
        }
    }

    public void addBook(AccountBook book) {
        // A new draft starts with zero amounts and one member, and its order is data.size() read
        // before the add, which equals its new index.
        data.add(new AccountBookDraft(book.getBooksId(), book.isShareBook(), book.getName(), book
                .getColor
                        (), data.size(), 0, 0, 1, book.getParentType(), book.getDefMember()));
        // The new book takes the add tile's old position, and the add tile moves down by one.
        notifyItemInserted(data.size() - 1);
    }

    /**
     * Tapping the current book only posts code 5. Any other valid position loads that book by id
     * on a worker thread and sets it as the current share book or book type. The user extra is
     * then saved and the tiles redrawn. Invalid positions are only logged.
     */
    public void switchBookAt(int pos) {
        if (pos >= 0 && pos < data.size()) {
            final AccountBookDraft book = data.get(pos);
            final UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
            if (userExtra.getAccountBook().getBooksId().equals(book.bookId)) {
                JZApp.getEBus().post(new BookActionEvent(5, shareMode));
            } else {
                if (shareMode) {
                    DataManager.getInstance().getShareBooksService().getShareBooks(getContext(), book.bookId).compose(JZApp
                            .workerSThreadChange()).subscribe(new Consumer<Optional<ShareBooks>>() {
                        @Override
                        public void accept(Optional<ShareBooks> books) throws Exception {
                            userExtra.setCurSharebook(books.get());
                            // false is passed on as the switch event's notifyUser flag.
                            saveCurrentBooksType(false);
                            refreshSwitchedBooks(pos);
                        }
                    });
                } else {
                    DataManager.getInstance().getBooksTypeService().getBooksTypeById(getContext(), book.bookId).compose(JZApp
                            .workerSThreadChange()).subscribe(new Consumer<Optional<BooksType>>() {
                        @Override
                        public void accept(Optional<BooksType> booksType) throws Exception {
                            userExtra.setCurBooksType(booksType.get());
                            saveCurrentBooksType(false);
                            refreshSwitchedBooks(pos);
                        }
                    });
                }
            }
        } else {
            logger.error("setCurrentBooksTypePos with invalidate pos! ->" + pos);
        }
    }

    // currentPos still points at the old current book here, so both the old and the new tile
    // are redrawn once the new current book is set, and currentPos then moves to the new tile.
    private void refreshSwitchedBooks(int pos) {
        notifyItemChanged(currentPos);
        notifyItemChanged(pos);
        currentPos = pos;
    }

    /**
     * Returns true if bookId is already current or is found in the list. The switch itself
     * finishes later through switchBookAt, so true does not mean it is done.
     */
    public boolean switchBookById(String bookId) {
        boolean find = false;
        UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
        if (!userExtra.getAccountBook().getBooksId().equals(bookId)) {
            // pos counts loop iterations, so it equals the index of the matching draft.
            int pos = 0;
            for (AccountBookDraft book : data) {
                if (book.bookId.equals(bookId)) {
                    find = true;
                    EventTracker.onEvent(JZApp.getAppContext(), "change_account_book", "切换账本");
                    switchBookAt(pos);
                    break;
                }
                pos++;
            }
        } else {
            find = true;
        }
        return find;
    }

    /**
     * Redraws whichever tile currentPos last pointed to.
     */
    public void refreshCurrentBook() {
        notifyItemChanged(currentPos);
    }

    /**
     * Saves the user extra holding the new current book in the background, and only logs the
     * result. The switch event with code 2 is posted at once, without waiting for the save.
     */
    private void saveCurrentBooksType(boolean notifyUser) {
        DataManager.getInstance().getUserExtraService().updateUserExtra(getContext(), JZApp
                .getCurrentUser().getUserExtra()).compose(JZApp
                .workerSThreadChange()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer result) throws Exception {
                logger.debug("saveCurrentBooksType ok");
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable error) throws Exception {
                logger.debug("saveCurrentBooksType failed !", error);
            }
        });
        JZApp.getEBus().post(new BookActionEvent(null, 2, shareMode,
                notifyUser));
    }

    /**
     * Same search as indexOfBook; returns false, with no notification, when the book is absent.
     */
    public boolean removeBook(AccountBook book) {
        int index = -1;
        int size = data.size();
        for (int i = 0; i < size; i++) {
            if (data.get(i).bookId.equals(book.getBooksId())) {
                index = i;
                break;
            }
        }
        boolean ok = false;
        if (index != -1) {
            data.remove(index);
            notifyItemRemoved(index);
            ok = true;
        }
        return ok;
    }

    @Override
    public long getItemId(int position) {
        // The add tile gets Long.MAX_VALUE, and each book gets its draft's hashCode widened to
        // long.
        return position >= data.size() ? Long.MAX_VALUE :
                data.get(position).hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 books, positions 0–2 are books and 3 is the add tile.
        return position == data.size() ? TYPE_ADD : TYPE_BOOK;
    }

    @SuppressWarnings("all")
    public BookViewHolder createBookViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.list_account_book_item, parent,
                false);
        final BookViewHolder holder = new BookViewHolder(this, view);
        if (viewType == TYPE_ADD) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The add tile posts code 3 in either mode.
                    JZApp.getEBus().post(new BookActionEvent(3,
                            shareMode));
                    EventTracker.onEvent(JZApp.getAppContext(), "sb_add_share_book", " 共享记账-添加账本");
                }
            });
        } else {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time because drags, inserts and removals shift
                    // it. NO_POSITION (-1) and positions past the books are ignored.
                    int pos = holder.getAdapterPosition();
                    if (pos >= 0 && pos < data.size()) {
                        if (mode == 0) {
                            switchBookAt(pos);
                        } else {
                            AccountBookDraft book = data.get(pos);
                            // The dialog gets a new AccountBook built from the draft.
                            showBookDialog(book.createAccountBook());
                        }
                        EventTracker.onEvent(JZApp.getAppContext(), "select_share_books", "选中共享账本");
                    }
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    EventTracker.onEvent(JZApp.getAppContext(), "edit_share_books", "长按编辑-删除共享账本");
                    int pos = holder.getAdapterPosition();
                    // Returning true consumes the long press on a book tile so no click follows
                    // it.
                    return pos >= 0 && pos < data.size();
                }
            });
        }

        // Tile height is 1.15 times a third of the list's measured width. A 1080 px list gives 360
        // × 1.15 = 414 px; the integer division runs before the float multiply.
        holder.booksLayout
                .getLayoutParams().height = (int) (((parent.getMeasuredWidth() / 3) * 1.15f));

        return holder;
    }

    private void showBookDialog(AccountBook book) {
        if (book == null) {
            return;
        }
        selectedBook = book;
        if (dialog == null) {
            dialog = new Dialog(activity, R.style.dialog2);
            dialog.setContentView(R.layout.dialog_books_edit_delete);
        }

        TextView text = (TextView) dialog.findViewById(R.id.text_book_delete);
        // The delete row's label differs for share books.
        text.setText(book instanceof ShareBooks ? "退出账本" : "删除账本");

        // Listeners are attached again on each show, and all of them lead to this adapter's
        // onClick, which acts on selectedBook.
        dialog.findViewById(R.id.ll_book_edit).setOnClickListener(this);
        dialog.findViewById(R.id.ll_book_copy).setOnClickListener(this);
        dialog.findViewById(R.id.ll_move_book).setOnClickListener(this);
        dialog.findViewById(R.id.ll_book_delete).setOnClickListener(this);
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(this);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                dialog.dismiss();
                break;
            case R.id.ll_book_copy:
                // Copy requires VIP status; other users get a toast and the dialog stays open.
                if (JZApp.getCurrentUser().isVipUser()) {
                    if (listener != null) {
                        listener.onCopyBook(selectedBook);
                        dialog.dismiss();
                    }
                } else {
                    ToastUtil.makeText(activity, "该功能只对VIP用户开放", Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.ll_book_delete:
                // A book whose id equals the user's id cannot be deleted; only a toast is shown.
                if (selectedBook.getBooksId().equals(JZApp.getCurrentUser().getUserId())) {
                    ToastUtil.makeText(activity, "日常账本不能删除", Toast.LENGTH_SHORT).show();
                } else {
                    if (listener != null) {
                        listener.onDeleteBook(selectedBook);
                        dialog.dismiss();
                    }
                }
                break;
            case R.id.ll_book_edit:
                if (listener != null) {
                    listener.onEditBook(selectedBook);
                    dialog.dismiss();
                }
                break;
            case R.id.ll_move_book:
                if (listener != null) {
                    listener.onMoveBook(selectedBook);
                    dialog.dismiss();
                }
                break;
        }
    }

    public void setActionListener(BookActionListener listener) {
        this.listener = listener;
    }

    /**
     * Holds the tile's views and turns the start and end of a drag into mode changes and scaling.
     */
    static class BookViewHolder extends DraggableViewHolder {

        private AccountBooksAdapter adapter;

        TextView accountName;
        ImageView accountMark;
        RelativeLayout editView;
        View veil;
        TextView shareMembers;
        View veilTop;
        View veilBottom;
        View addProgress;
        TextView totalIn;
        TextView totalOut;
        LinearLayout totalLayout;
        RelativeLayout booksLayout;

        public BookViewHolder(AccountBooksAdapter adapter, View itemView) {
            super(adapter, itemView);

            this.adapter = adapter;
            accountName = (TextView) itemView.findViewById(R.id.account_name);
            accountMark = (ImageView) itemView.findViewById(R.id.account_mark);
            editView = (RelativeLayout) itemView.findViewById(R.id.edit_view);
            veil = itemView.findViewById(R.id.veil);
            shareMembers = (TextView) itemView.findViewById(R.id.share_book_members);
            veilTop = itemView.findViewById(R.id.veil_top);
            veilBottom = itemView.findViewById(R.id.veil_bottom);
            addProgress = itemView.findViewById(R.id.add_progress);
            totalIn = (TextView) itemView.findViewById(R.id.total_in);
            totalOut = (TextView) itemView.findViewById(R.id.total_out);
            totalLayout = (LinearLayout) itemView.findViewById(R.id.total_layout);
            booksLayout = (RelativeLayout) itemView.findViewById(R.id.books_layout);
        }

        @Override
        public void onItemSelected() {
            // The first drag switches to mode 1 and refreshes all tiles but the dragged one; later
            // drags in edit mode skip this step.
            if (adapter.getMode() != 1) {
                adapter.setModeAndRefresh(1, getAdapterPosition());
                EventTracker.onEvent(JZApp.getAppContext(), "book_type_sort", "账本-排序");
            }
            // The held tile hides its edit overlay and grows by 10%; onItemClear restores the
            // scale.
            View editView = itemView.findViewById(R.id.edit_view);
            editView.setVisibility(View.GONE);
            itemView.setScaleX(1.1f);
            itemView.setScaleY(1.1f);
        }

        @Override
        public void onItemClear() {
            itemView.setScaleX(1.0f);
            itemView.setScaleY(1.0f);
            // The scale is reset before the base class's own clear handling runs.
            super.onItemClear();
        }
    }

    /**
     * Binds the add tile as fixed text on a white background. Book tiles get totals, member count,
     * edit overlay, current-book mark, vertical name and gradient background.
     */
    private void bindBookItem(final BookViewHolder holder, int position) {
        int itemType = getItemViewType(position);
        if (itemType == TYPE_ADD) {
            holder.accountName.setText("添\n加\n账\n本");
            holder.accountName.setTextColor(ContextCompat.getColor(getContext(), R.color.text_second));
            holder.accountMark.setVisibility(View.GONE);
            holder.editView.setVisibility(View.GONE);
            holder.totalLayout.setVisibility(View.GONE);
            holder.booksLayout.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R
                    .drawable.shape_white_book_bg));
        } else {
            final AccountBookDraft book = data.get(position);

            holder.totalLayout.setVisibility(View.VISIBLE);
            // The income label shows initialAmount and the expense label shows currentAmount.
            holder.totalIn.setText("收入:" + AppUtils.formatMoneyGrouped(book.initialAmount));
            holder.totalOut.setText("支出:" + AppUtils.formatMoneyGrouped(book.currentAmount));

            if (shareMode) {
                holder.shareMembers.setVisibility(View.VISIBLE);
                // In share mode, the row shows the book's member count.
                holder.shareMembers.setText(book.memberCount + "人");
            }

            // 0 = NORMAL; 1 = EDITABLE
            if (mode == 1) {
                holder.editView.setVisibility(View.VISIBLE);
                // In edit mode the veil gets a rounded background that reacts to presses.
                holder.veil.setBackgroundDrawable(createVeilDrawable(ContextCompat.getColor
                        (activity, R.color.color_account_book_veil)));
            } else {
                holder.editView.setVisibility(View.INVISIBLE);
            }

            UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
            // Binding the current book's tile is what keeps currentPos pointing at it.
            boolean activated = book.bookId.equals(userExtra.getAccountBook().getBooksId());
            if (activated) {
                currentPos = position;
            }

            // 账本名竖排显示，代理对的低位字符不换行
            StringBuilder b = new StringBuilder();
            if (!TextUtils.isEmpty(book.name)) {
                for (char c : book.name.toCharArray()) {
                    // For example, the name "AB" becomes A, newline, B. A surrogate pair stays
                    // together because no break is put before its low half.
                    if (b.length() > 0 && !Character.isLowSurrogate(c)) {
                        b.append("\n");
                    }
                    b.append(c);
                }
            }
            holder.accountName.setText(b);
            holder.accountName.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            holder.accountMark.setVisibility(activated ? View.VISIBLE : View.GONE);

            // The tile's gradient runs between the first two parsed colors, so the result needs at
            // least two entries.
            int[] gradientColor = AppUtils.parseGradientColors(book.color);
            GradientBackgroundDrawable drawable = new GradientBackgroundDrawable(activity,
                    gradientColor[0],
                    gradientColor[1], false, true);
            float radius = this.activity.getResources().getDimension(R.dimen.def_corner_radius);
            drawable.setBorderWidth(0);
            drawable.setCornerRadius((int) radius);
            holder.booksLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            holder.booksLayout.setBackgroundDrawable(drawable);
        }
    }

    @SuppressWarnings("deprecation")
    private Drawable createVeilDrawable(int color) {
        float radius = getContext().getResources().getDimension(R.dimen.def_corner_radius);

        GradientDrawable gd = new GradientDrawable();
        gd.setColor(color);
        gd.setCornerRadius(radius);
        Drawable drawable;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Drawable mask = new GradientDrawable();
            ((GradientDrawable) mask).setCornerRadius(radius);
            ((GradientDrawable) mask).setColor(ContextCompat.getColor(getContext(), R.color
                    .ripple_mask));
            drawable = new RippleDrawable(ColorStateList.valueOf(color), gd, mask);
        } else {
            GradientDrawable press = new GradientDrawable();
            press.setColor(color);
            press.setCornerRadius(radius);
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, press);
            stateListDrawable.addState(StateSet.WILD_CARD, gd);
            drawable = stateListDrawable;
        }
        return drawable;
    }

    /**
     * Always one more than the number of books, because of the add tile.
     */
    @Override
    public int getItemCount() {
        // 末尾多一项用于添加账本
        return data.size() + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createBookViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindBookItem((BookViewHolder) holder, position);
    }

    /**
     * Saves book-type orders in the background with the app context; the result is only logged.
     */
    private void saveBookTypeOrder(List<BooksType> list) {
        DataManager.getInstance().getBooksTypeService().updateBooksTypeOrder(JZApp.getAppContext(), list).compose
                (JZApp.workerSThreadChange()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer result) throws Exception {
                logger.debug("saveOrder ok, change count %d", result);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable error) throws Exception {
                logger.debug("saveOrder failed!", error);
            }
        });
    }

    /**
     * Saves share-book orders for the current user in the background; the result is only logged.
     */
    private void saveShareBookOrder(List<ShareBooks> list) {
        DataManager.getInstance().getShareBooksService().updateShareBooksOrder(getContext(), list, JZApp.getCurrentUser().getUserId()
        ).compose(JZApp.workerSThreadChange()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer result) throws Exception {
                logger.debug("saveOrder ok, change count %d", result);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable error) throws Exception {
                logger.debug("saveOrder failed!", error);
            }
        });
    }

}
