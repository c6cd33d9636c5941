/*
 * Keeps the image names of one record, at most MAX_IMAGES of them, and shows each as a thumbnail
 * row with its own delete button, followed by an add button. The images list is the only state,
 * and every change to it goes through bindImages. bindImages rebuilds all rows and hides the add
 * button once the list is full. The add button starts a multi-image selector from the host
 * activity, so the picked images come back to that activity and reach this dialog only through
 * addImages. Only a delete runs onChanged; setImages and addImages do not.
 */
package com.lormevio.accounting.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.util.ImageUtils;
import com.squareup.picasso.Picasso;
import com.zfdang.multiple_images_selector.ImagesSelectorActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The images of a record (at most three): each shown with a delete button, and an add button
 * that opens the image selector for the rest. The selector's result comes back to the activity
 * (AddRecordActivity.REQUEST_SELECT_IMAGES), which adds the saved images here. onChanged runs
 * after the user removes an image.
 */
public class ImagePickerDialog extends BaseBottomDialog implements View.OnClickListener {

    /**
     * Caps the list length, and also sets how many more images the selector may return.
     */
    private static final int MAX_IMAGES = 3;

    private final Runnable onChanged;
    private final ViewGroup imageList;
    private final View addButton;
    /**
     * Owned by the dialog and returned as is by getImages, so a caller that changes it must call
     * setImages or addImages with refresh for the rows to follow.
     */
    private final ArrayList<String> images = new ArrayList<>();

    public ImagePickerDialog(Context context, Runnable onChanged) {
        super(context);
        this.onChanged = onChanged;
        setContentView(R.layout.dialog_image_picker);
        imageList = (ViewGroup) findViewById(R.id.image_list);
        addButton = findViewById(R.id.image_add);
        addButton.setOnClickListener(this);
        findViewById(R.id.image_close).setOnClickListener(this);
        // With the list still empty, this shows only the add button.
        bindImages();
    }

    public List<String> getImages() {
        return images;
    }

    /**
     * A null argument just empties the list; the rows are rebuilt in either case.
     */
    public void setImages(ArrayList<String> images) {
        this.images.clear();
        if (images != null) {
            this.images.addAll(images);
        }
        bindImages();
    }

    /**
     * Adds saved images after the ones already there (never more than three in all).
     */
    public void addImages(List<String> added, boolean refresh) {
        // Adds in order until the list holds three and drops the rest silently. For example, with
        // two images held and three added, only the first of the three is kept.
        for (String image : added) {
            if (images.size() < MAX_IMAGES) {
                images.add(image);
            }
        }
        // With refresh false the rows stay as they were until the next bind.
        if (refresh) {
            bindImages();
        }
    }

    private void bindImages() {
        // Clears the old rows first, so each bind draws every image exactly once.
        imageList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (final String image : images) {
            View item = inflater.inflate(R.layout.list_image_picker_item, imageList, false);
            ImageView imageView = (ImageView) item.findViewById(R.id.image);
            Uri uri = ImageUtils.getSyncImageUri(getContext(), image);
            // If no URI resolves, the row still appears with an empty thumbnail and a working
            // delete button.
            if (uri != null) {
                Picasso.with(getContext()).load(uri).fit().centerCrop().into(imageView);
            }
            item.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // remove(Object) drops only the first equal name, so a duplicated name needs
                    // one click per copy.
                    images.remove(image);
                    bindImages();
                    if (onChanged != null) {
                        onChanged.run();
                    }
                }
            });
            imageList.addView(item);
        }
        addButton.setVisibility(images.size() < MAX_IMAGES ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.image_add) {
            Context context = getContext();
            // The selector can only report back to an Activity, so from any other context nothing
            // is launched, but the dialog still closes.
            if (context instanceof Activity) {
                Intent intent = new Intent(context, ImagesSelectorActivity.class);
                // Requests only the free slots. For example, with one image held the selector
                // allows two more.
                intent.putExtra("selector_max_image_number", MAX_IMAGES - images.size());
                intent.putExtra("selector_min_image_size", 10000);
                intent.putExtra("selector_show_camera", true);
                intent.putStringArrayListExtra("selector_initial_selected_list", null);
                ((Activity) context).startActivityForResult(intent, AddRecordActivity.REQUEST_SELECT_IMAGES);
            }
            // The dialog closes whether or not the selector was started.
            dismiss();
        } else if (id == R.id.image_close) {
            dismiss();
        }
    }
}
