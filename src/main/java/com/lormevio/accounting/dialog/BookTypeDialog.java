/*
 * Presents a list of BooksType entries in a RecyclerView inside a dialog, and shows a check icon
 * on the row whose id matches the selected id. Tapping a row stores its id as selected, rebinds
 * every row so the old check disappears, and then passes the item to the listener. Selecting a row
 * does not close the dialog; only the close button dismisses it. setSelectedBook lets the caller
 * move the check from outside.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.BooksType;

import java.util.ArrayList;
import java.util.List;

public class BookTypeDialog extends BaseDialog {
	private BookTypeAdapter adapter;
	public BookTypeDialog(Context context, List<BooksType> booksTypes, String selectedId, OnBookTypeSelectedListener listener) {
		super(context);
		setContentView(R.layout.view_sel_book_type_dialog);
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.items);
		this.adapter = new BookTypeAdapter(context,booksTypes,selectedId,listener);
		recyclerView.setAdapter(adapter);
		LinearLayoutManager layoutManager = new LinearLayoutManager(context);
		recyclerView.setLayoutManager(layoutManager);
		// Draws a divider at the top edge of each visible row, spanning the list's padded width,
		// so the first row gets a line above it and the last row gets none below it.
		recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			@Override
			public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
				int count = parent.getChildCount();
				// The skin divider color is read on every draw, so a skin change shows on the next
				// redraw.
				paint.setColor(com.skin.core.SkinManager.getInstance().getSkinResources().getColor("skin_color_divider"));
				for (int i = 0;i<count;i++){
					View child = parent.getChildAt(i);
					c.drawLine(parent.getPaddingLeft(),child.getTop(),parent.getWidth() - parent.getPaddingRight(),child.getTop(),paint);
				}
			}
		});
		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	@Override
	public void setTitle(CharSequence title){
		((TextView) findViewById(R.id.title)).setText(title);
	}
	public void setSelectedBook(String booksId){
		adapter.setSelectedId(booksId);
	}
	public interface OnBookTypeSelectedListener{
		void onBookTypeSelected(BooksType booksType);
	}
	static class BookTypeAdapter extends RecyclerView.Adapter {
		private final Context context;
		private List<BooksType> books = new ArrayList<>();
		private OnBookTypeSelectedListener listener;
		private String selectedId;

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindItem((BookTypeViewHolder) holder,position);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createItem(parent,viewType);
		}
		public BookTypeAdapter(Context context,List<BooksType> books,String selectedId,OnBookTypeSelectedListener listener) {
			// The adapter keeps its own ArrayList filled from the given list, so later adds or
			// removes on the caller's list do not show here.
			this.context=context;this.listener=listener;this.books.addAll(books);this.selectedId=selectedId;
		}
		public BookTypeViewHolder createItem(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(context).inflate(R.layout.item_bottom_dialog,parent,false);
			return new BookTypeViewHolder(view);
		}

		public void bindItem(BookTypeViewHolder holder, int position) {
			final BooksType item=books.get(position);
			final String booksId =item.getBooksId();
			holder.title.setText(item.getName());
			// selectedId must not be null, since equals is called on it; a row whose own id is
			// null simply never shows the check.
			holder.check.setVisibility(selectedId.equals(booksId)? View.VISIBLE:View.GONE);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Rebinding every row after the id changes is what hides the previously
					// checked row's icon, and it happens before the listener runs.
					selectedId =booksId;
					notifyDataSetChanged();
					listener.onBookTypeSelected(item);
				}
			});
		}

		public void setSelectedId(String selectedId) {
			// The non-null rule from bindItem applies here too, because the next bind calls equals
			// on this value.
			this.selectedId = selectedId;
			notifyDataSetChanged();
		}

		@Override
		public int getItemCount() {
			return books.size();
		}
		static class BookTypeViewHolder extends RecyclerView.ViewHolder{
			private TextView title;
			private ImageView check;
			public BookTypeViewHolder(View itemView) {
				super(itemView);
				title = (TextView) itemView.findViewById(R.id.title);
				check = (ImageView) itemView.findViewById(R.id.check);
			}
		}
	}
}
