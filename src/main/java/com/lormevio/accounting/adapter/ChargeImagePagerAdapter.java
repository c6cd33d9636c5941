package com.lormevio.accounting.adapter;

import android.content.Context;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.event.ParcelableHolder;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.ImageUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * One page per record image, full screen. The item is a charge (its image) or a user image (of a
 * loan or expense record, whose detail is given apart). A tap shows or hides the title and posts a
 * {@link ParcelableHolder} without flag; a long press posts it with flag, to offer saving the
 * image.
 */
public class ChargeImagePagerAdapter extends PagerAdapter {

    private final Context context;
    private final List<Parcelable> items = new ArrayList<>();
    private Parcelable detail;
    private boolean titleVisible = true;

    public ChargeImagePagerAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<? extends Parcelable> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    /**
     * The loan or expense record the images belong to, with its money and bill name.
     */
    public void setDetail(Parcelable detail, double money, String billName) {
        this.detail = detail;
    }

    /**
     * Returns null for any index outside the list, e.g. a stale page position after setItems.
     */
    public Parcelable getItemAt(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public boolean isTitleVisible() {
        return titleVisible;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the ImageView itself as the page key, so identity is the whole
        // test.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Parcelable item = items.get(position);
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setBackgroundColor(0xFF000000);
        // Items of any other type get no image name and stay a plain black page.
        String imageName = null;
        if (item instanceof UserCharge) {
            imageName = ((UserCharge) item).getImgUrl();
        } else if (item instanceof UserImages) {
            imageName = ((UserImages) item).getImageUrl();
        }
        // No load starts when the name or the uri is null, and the black background remains.
        Uri uri = imageName == null ? null : ImageUtils.getSyncImageUri(context, imageName);
        if (uri != null) {
            Picasso.with(context).load(uri).into(imageView);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag flips before the event is posted, so handlers that read isTitleVisible
                // see the new state.
                titleVisible = !titleVisible;
                JZApp.getEBus().post(new ParcelableHolder(item, false));
            }
        });
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                JZApp.getEBus().post(new ParcelableHolder(item, true));
                // Returning true consumes the long press, so no tap follows it.
                return true;
            }
        });
        container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the ImageView returned by instantiateItem.
        container.removeView((View) object);
    }
}
