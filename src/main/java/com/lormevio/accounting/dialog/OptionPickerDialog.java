/*
 * Shows a title, a single-choice list of strings and a confirm button. Confirming runs the
 * Runnable and then closes the dialog. The Runnable gets no index, so it reads getSelectedIndex,
 * which is still valid because dismiss comes after it. A null item list shows an empty list.
 */
package com.lormevio.accounting.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 单选列表对话框：选中一项后点确定
 */
public class OptionPickerDialog extends Dialog implements View.OnClickListener {

    private final ListView listView;
    private Runnable onConfirm;

    public OptionPickerDialog(@NonNull Context context, @Nullable String title, @Nullable List<String> items) {
        super(context, R.style.dialog2);
        setContentView(R.layout.dialog_option_picker);
        listView = (ListView) findViewById(R.id.dialog_option_list);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        findViewById(R.id.dialog_sure).setOnClickListener(this);
        // The String argument picks this class's setTitle, which writes the layout's title view
        // rather than going through Dialog.setTitle(CharSequence).
        setTitle(title);
        setItems(items == null ? new ArrayList<String>() : items);
    }

    public void setTitle(@Nullable String title) {
        ((TextView) findViewById(R.id.dialog_title)).setText(title);
    }

    public void setItems(List<String> items) {
        // Each call installs a new adapter over the given list.
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice, items));
    }

    public void setItems(String[] items) {
        // Arrays.asList wraps the array without copying, so the adapter reads the caller's array.
        setItems(Arrays.asList(items));
    }

    public void setSelectedIndex(int index) {
        listView.setItemChecked(index, true);
    }

    /**
     * -1 when nothing is chosen.
     */
    public int getSelectedIndex() {
        return listView.getCheckedItemPosition();
    }

    public void setOnConfirmListener(Runnable onConfirm) {
        this.onConfirm = onConfirm;
    }

    @Override
    public void onClick(View v) {
        // The Runnable runs before dismiss, while the list and its checked row are still intact.
        if (onConfirm != null) {
            onConfirm.run();
        }
        dismiss();
    }
}
