/*
 * Shows a record's pictures followed by an optional add cell. updateData copies the pictures in
 * and sets the read-only flag, and the item count and view types are worked out from those two.
 * Cells are built in code with no layout file: each is a FrameLayout forced square, holding either
 * an ImageView that Picasso fills or a "+" TextView. The click listener decides at tap time
 * whether the cell is a picture or the add cell and passes that to the Callback.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.util.ImageUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the pictures attached to a record, square cells, followed by an "add" cell unless the
 * record is read-only. Taps go to the {@link Callback}.
 */
public class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Every position past the last picture gets TYPE_ADD; there is at most one such position.
     */
    private static final int TYPE_IMAGE = 0;
    private static final int TYPE_ADD = 1;

    private final Context context;
    private final Callback callback;
    private final List<UserImages> images = new ArrayList<>();
    /**
     * When this is true, getItemCount leaves the add cell out.
     */
    private boolean readOnly;

    public ImageAdapter(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    /** Shows these pictures; {@code readOnly} hides the add cell. */
    public void updateData(List<UserImages> list, boolean readOnly) {
        // The elements are copied into this adapter's own list, so later changes to the caller's
        // list are not shown until the next update; a null list shows no pictures.
        images.clear();
        if (list != null) {
            images.addAll(list);
        }
        this.readOnly = readOnly;
        notifyDataSetChanged();
    }

    public void setImages(ArrayList<UserImages> list, boolean readOnly) {
        updateData(list, readOnly);
    }

    @Override
    public int getItemCount() {
        // Three pictures that are not read-only give four items, with positions 0 to 2 as pictures
        // and 3 as the add cell; read-only with no pictures gives zero.
        return images.size() + (readOnly ? 0 : 1);
    }

    @Override
    public int getItemViewType(int position) {
        return position < images.size() ? TYPE_IMAGE : TYPE_ADD;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FrameLayout cell = new FrameLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // The width spec is passed as the height spec, so each cell is as tall as its
                // column is wide.
                super.onMeasure(widthMeasureSpec, widthMeasureSpec);
            }
        };
        cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (viewType == TYPE_IMAGE) {
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cell.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            TextView add = new TextView(context);
            add.setText("+");
            add.setGravity(Gravity.CENTER);
            add.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
            add.setTextColor(0xFF999999);
            add.setBackgroundColor(0xFFF2F2F2);
            cell.addView(add, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return new BaseViewHolder(cell);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Child 0 is the ImageView or the "+" TextView added in onCreateViewHolder; the add cell
        // needs nothing bound.
        View content = ((ViewGroup) holder.itemView).getChildAt(0);
        if (getItemViewType(position) == TYPE_IMAGE) {
            UserImages image = images.get(position);
            Picasso.with(context).load(ImageUtils.getSyncImageUri(context, image.getImageId())).fit().centerCrop().into((ImageView) content);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, not at bind time, so a cell whose
                // item has moved still reports its current place; NO_POSITION means there is no
                // current item, and the tap is dropped.
                int pos = holder.getAdapterPosition();
                if (callback == null || pos == RecyclerView.NO_POSITION) {
                    return;
                }
                if (pos < images.size()) {
                    callback.onImageClick(pos);
                } else {
                    callback.onAddImageClick();
                }
            }
        });
    }

    public interface Callback {
        void onImageClick(int position);

        void onAddImageClick();
    }
}
