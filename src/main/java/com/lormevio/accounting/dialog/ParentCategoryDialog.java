/*
 * Bottom sheet that lists the parent categories of one book and category type in a RecyclerView
 * and reports a tapped item through OnCategorySelectedListener. Callers hand the list to
 * setCategories, which toggles an empty-state view, refreshes the adapter and caps the sheet
 * height; show() applies the same cap once the sheet is visible. The add row opens
 * AddParentCategoryActivity for the stored bookId and categoryType, and the close button dismisses
 * the sheet.
 */
package com.lormevio.accounting.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.CategoryItem;
import com.lormevio.accounting.jz.chargeCategory.AddParentCategoryActivity;

import java.util.ArrayList;
import java.util.List;

public class ParentCategoryDialog extends BaseBottomDialog implements View.OnClickListener
{

	public interface OnCategorySelectedListener
	{
		void onCategorySelected(CategoryItem category);
	}

	/**
	 * Adapter that keeps its own list, filled only through setCategories, so later changes to the
	 * caller's list reach it only when setCategories is called again.
	 */
	private static class CategoryAdapter extends RecyclerView.Adapter
	{
		private final Context context;
		private List<CategoryItem> categories = new ArrayList<>();
		private OnCategorySelectedListener listener;

		public CategoryAdapter(Context context, OnCategorySelectedListener listener)
		{
			this.context = context;
			this.listener = listener;
		}

		public void setCategories(List<CategoryItem> categories)
		{
			// Clearing before addAll replaces the old contents, and a null list leaves the adapter
			// empty.
			this.categories.clear();
			if (categories != null)
			{
				this.categories.addAll(categories);
			}
			notifyDataSetChanged();
		}

		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
		{
			return createCategoryHolder(parent, viewType);
		}

		@NonNull
		public CategoryViewHolder createCategoryHolder(@NonNull ViewGroup parent, int viewType)
		{
			View view = LayoutInflater.from(context).inflate(R.layout.view_parent_category, parent, false);
			final CategoryViewHolder holder = new CategoryViewHolder(view);
			holder.itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// getAdapterPosition can return -1 (no position) while the data is changing,
					// so the position is range-checked before get.
					int pos = holder.getAdapterPosition();
					if (pos >= 0 && pos < categories.size())
					{
						CategoryItem category = categories.get(pos);
						if (listener != null)
						{
							listener.onCategorySelected(category);
						}
					}
				}
			});
			return holder;
		}

		@SuppressLint("SetTextI18n")
		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
		{
			bindCategoryHolder((CategoryViewHolder) holder, position);
		}

		@SuppressLint("SetTextI18n")
		public void bindCategoryHolder(@NonNull CategoryViewHolder holder, int position)
		{
			CategoryItem category = categories.get(position);
			// Shows the name followed by the detail in full-width parentheses, so name "Food" with
			// detail "3" gives "Food（3）".
			holder.nameView.setText(category.getName() + "（" + category.getDetail() + "）");
		}

		@Override
		public int getItemCount()
		{
			return categories.size();
		}

		static class CategoryViewHolder extends RecyclerView.ViewHolder
		{
			TextView nameView;

			public CategoryViewHolder(View itemView)
			{
				super(itemView);
				nameView = (TextView) itemView.findViewById(R.id.tv_name);
			}
		}

	}

	private final CategoryAdapter adapter;
	private final String bookId;
	private final int categoryType;
	/**
	 * Largest height in pixels the content view may take, read from bottom_dialog_max_height.
	 */
	private final int maxHeight;

	private final View contentView;

	public ParentCategoryDialog(Context context, String bookId, int categoryType, OnCategorySelectedListener listener)
	{
		super(context);
		this.bookId = bookId;
		this.categoryType = categoryType;
		setContentView(R.layout.dialog_parent_category_list);
		maxHeight = context.getResources().getDimensionPixelSize(R.dimen.bottom_dialog_max_height);
		contentView = findViewById(R.id.dialog_view);
		RecyclerView rvList = (RecyclerView) findViewById(R.id.rv_list);
		rvList.setLayoutManager(new LinearLayoutManager(context));
		adapter = new CategoryAdapter(getContext(), listener);
		rvList.setAdapter(adapter);
		// Draws a divider across the padded width at the top edge of each visible row. The colour
		// is looked up from the skin on every draw.
		rvList.addItemDecoration(new RecyclerView.ItemDecoration()
		{
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

			@Override
			public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
			{
				int count = parent.getChildCount();
				paint.setColor(com.skin.core.SkinManager.getInstance().getSkinResources().getColor("skin_color_divider"));
				for (int i = 0; i < count; i++)
				{
					View child = parent.getChildAt(i);
					c.drawLine(parent.getPaddingLeft(), child.getTop(),
							parent.getWidth() - parent.getPaddingRight(), child.getTop(), paint);
				}
			}
		});

		findViewById(R.id.ll_add).setOnClickListener(this);
		findViewById(R.id.btn_close).setOnClickListener(this);
	}

	public void setCategories(List<CategoryItem> categories)
	{
		// Null and empty lists both show the empty state. The adapter is still updated so that old
		// rows disappear.
		if (categories == null || categories.size() == 0)
		{
			findViewById(R.id.ll_empty).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.ll_empty).setVisibility(View.GONE);
		}
		adapter.setCategories(categories);
		limitHeight();
	}

	@Override
	public void show()
	{
		super.show();
		// Runs after super.show() so the height check happens once the sheet's views are attached.
		limitHeight();
	}

	private void limitHeight()
	{
		// Posted so that the height is read after the pending layout pass, because reading it
		// directly could return an old or zero height. Only a view taller than maxHeight is
		// changed, and it is set to exactly maxHeight.
		contentView.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (contentView.getHeight() > maxHeight)
				{
					ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
					layoutParams.height = maxHeight;
					contentView.setLayoutParams(layoutParams);
				}
			}
		});
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_close:
				dismiss();
				break;
			case R.id.ll_add:

				// The dialog is not dismissed, so it stays open behind the started activity.
				getContext().startActivity(AddParentCategoryActivity.newIntent(
						getContext(),
						null,
						bookId,
						categoryType
				));

				break;
		}
	}
}
