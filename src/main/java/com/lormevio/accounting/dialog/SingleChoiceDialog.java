/*
 * Bottom-sheet list of strings with a marker on the selected row, backed by a ListView and
 * ListBaseAdapter. setItems loads the strings and re-checks the height cap. Selection can be set
 * by index or by matching string. Tapping a row marks it, reports its index to the listener and
 * dismisses.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ListBaseAdapter;
import com.lormevio.accounting.ui.JZImageView;

import java.util.List;

public class SingleChoiceDialog extends BaseBottomDialog {
    private OnChoiceSelectedListener listener;
    private View rootView;
    private float maxHeight;
    private SingleChoiceAdapter adapter;

    public SingleChoiceDialog(Context context, OnChoiceSelectedListener listener) {
        super(context);
        this.listener = listener;
        setContentView(R.layout.dialog_bottom_radio);
        rootView = findViewById(R.id.root_view);
        maxHeight = context.getResources().getDimension(R.dimen.bottom_dialog_max_height);
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ListView listView = (ListView) findViewById(R.id.list);
        adapter = new SingleChoiceAdapter(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectIndex(position);
                // The listener is called without a null check, so the constructor needs a non-null
                // one.
                SingleChoiceDialog.this.listener.onChoiceSelected(position);
                dismiss();
            }
        });
    }

    public void setTitleText(String titleText) {
        ((TextView) findViewById(R.id.title)).setText(titleText);
    }

    @Override
    public void show() {
        super.show();
        limitHeight();
    }

    private void limitHeight() {
        rootView.post(new Runnable() {
            @Override
            public void run() {
                if (rootView.getHeight() > maxHeight) {
                    ViewGroup.LayoutParams params = rootView.getLayoutParams();
                    params.height = (int) maxHeight;
                    rootView.setLayoutParams(params);
                }
            }
        });
    }

    public void setItems(List<String> items) {
        adapter.addItems(items, false);
        // New items change the list height, so the height cap is checked again.
        limitHeight();
    }

    /**
     * TextUtils.equals also matches null to null, and the first equal string wins; when nothing
     * matches, the selection stays as it was.
     */
    public void selectByValue(String value) {
        List<String> items = adapter.getItems();
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(value, items.get(i))) {
                selectIndex(i);
                break;
            }
        }
    }

    public void selectIndex(int index) {
        adapter.setSelectedIndex(index);
    }

    public int getSelectedIndex() {
        return adapter.selectedIndex;
    }

    public interface OnChoiceSelectedListener {
        void onChoiceSelected(int index);
    }

    static class SingleChoiceAdapter extends ListBaseAdapter<String> {

        /**
         * Defaults to 0, so the first row is marked until another index is set.
         */
        private int selectedIndex;

        public SingleChoiceAdapter(Context context) {
            super(context);
        }

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled through convertView, so the marker's visibility is set on every
            // call to clear a previous row's state.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_bottom_radio_item, parent, false);
            }
            TextView itemText = (TextView) convertView.findViewById(R.id.item_text);
            JZImageView select = (JZImageView) convertView.findViewById(R.id.item_sel);
            itemText.setText(getItems().get(position));
            select.setVisibility(selectedIndex == position ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
