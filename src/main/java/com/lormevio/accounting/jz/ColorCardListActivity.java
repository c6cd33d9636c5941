/*
 * Lets the user pick a two-color gradient for a book card and returns the chosen pair. Color pairs
 * come from a string-array resource whose entries are split at the comma into colorTable. The grid
 * adapter lists those pairs and marks the selected card by scaling it to 1.1. The preview shows
 * the book name written one character per line and the gradient of the passed color string, or the
 * first table pair when that string has no comma. Tapping a card previews it, returns the pair as
 * a String[] under EXTRA_BOOK_COLOR_ARRAY with RESULT_OK, and finishes.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ListBaseAdapter;
import com.lormevio.accounting.ui.GradientBackgroundDrawable;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;

import java.util.ArrayList;
import java.util.List;

public class ColorCardListActivity extends BaseActivity {
    public static final String EXTRA_BOOK_COLOR_ARRAY = "PARAM_BOOK_COLOR_ARRAY";
    private static final String EXTRA_BOOK_NAME = "PARAM_BOOK_NAME";
    private static final String EXTRA_BOOK_COLOR = "PARAM_BOOK_COLOR";
    /**
     * Rows of [start, end] color strings. They must be filled before setupViews and the adapter
     * constructor read them.
     */
    private String[][] colorTable;

    public static Intent newIntent(Context context, String bookName, String bookColorStr) {
        Intent intent = new Intent(context, ColorCardListActivity.class);
        intent.putExtra(EXTRA_BOOK_NAME, bookName);
        intent.putExtra(EXTRA_BOOK_COLOR, bookColorStr);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_card_list);
        Intent intent = getIntent();
        String name = intent.getStringExtra(EXTRA_BOOK_NAME);
        String colorStr = intent.getStringExtra(EXTRA_BOOK_COLOR);
        // This call must come before setupViews, because setupViews may fall back to colorTable[0]
        // and it builds the adapter from the table.
        loadColorTable();
        setupViews(name, colorStr);
    }

    /**
     * Each entry must contain at least one comma, otherwise strings[1] throws. Only the first two
     * parts are kept, so "a,b,c" becomes [a, b].
     */
    private void loadColorTable() {
        String[] tableArrayStr = getResources().getStringArray(R.array.books_funds_card_color);
        colorTable = new String[tableArrayStr.length][2];
        for (int i = 0; i < tableArrayStr.length; i++) {
            String[] strings = tableArrayStr[i].split(",");
            colorTable[i][0] = strings[0];
            colorTable[i][1] = strings[1];
        }
    }

    private void setupViews(String name, String colorStr) {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (!TextUtils.isEmpty(name)) {
            StringBuilder sb = new StringBuilder();
            // The name is written vertically: "AB" becomes "A\nB", with no newline before the
            // first character.
            for (char c : name.toCharArray()) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(c);
            }
            ((TextView) findViewById(R.id.tv_book_name)).setText(sb);
        }
        String[] currentBookColor;
        String start, end;
        // The first two comma parts of the passed string are used. If that pair is not in the
        // table, selectColor finds no match, selectedIndex stays 0, and the first card is
        // highlighted while the preview shows the passed colors.
        if (!TextUtils.isEmpty(colorStr) && colorStr.contains(",")) {
            currentBookColor = colorStr.split(",");
            start = currentBookColor[0];
            end = currentBookColor[1];
        } else {
            start = colorTable[0][0];
            end = colorTable[0][1];
        }
        showColorPreview(start, end);
        GridView colorGrid = (GridView) findViewById(R.id.color_grid);
        final ColorCardAdapter adapter = new ColorCardAdapter(this);
        colorGrid.setAdapter(adapter);
        adapter.selectColor(start, end);
        colorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSelectedIndex(position);
                // The index is read back from the adapter, and it equals the position that was
                // just set.
                String[] item = adapter.getItems().get(adapter.getSelectedIndex());
                showColorPreview(item[0], item[1]);
                Intent data = new Intent();
                data.putExtra(EXTRA_BOOK_COLOR_ARRAY, item);
                setResult(RESULT_OK, data);
                // finish does not end this method, so the tracking event below is still sent.
                finish();
                EventTracker.onEvent(JZApp.getAppContext(), "sb_create_share_book_bookcolor", "共享记账-新建账本颜色");
            }
        });
    }

    private void showColorPreview(String start, String end) {
        ImageView colorPreview = (ImageView) findViewById(R.id.iv_book_color);
        colorPreview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        Drawable background;
        // Color.parseColor throws IllegalArgumentException for strings it cannot parse, so both
        // parts must be valid color strings.
        int startColor = Color.parseColor(start);
        int endColor = Color.parseColor(end);
        // A radius of 0 dp gives the preview square corners, while the grid cards use 4 dp.
        background = new GradientBackgroundDrawable(ColorCardListActivity.this, startColor,
                endColor, false, true);
        ((GradientBackgroundDrawable) background).setCornerRadius(AppUtils.dpToPx(this, 0f));
        colorPreview.setBackgroundDrawable(background);
    }

    /**
     * Grid adapter over colorTable's rows. selectedIndex starts at 0, so the first card is marked
     * until another one is selected.
     */
    private class ColorCardAdapter extends ListBaseAdapter<String[]> {
        private int selectedIndex = 0;

        public ColorCardAdapter(Context context) {
            super(context);
            // The list holds the same row arrays as colorTable, so item[0] and item[1] are the
            // table's own strings.
            List<String[]> colors = new ArrayList<>(colorTable.length);
            for (String[] colorRec : colorTable) {
                colors.add(colorRec);
            }
            addItems(colors, false);
        }

        /**
         * Linear search with exact, case-sensitive string matches on both colors. If nothing
         * matches, the current selection is kept.
         */
        public void selectColor(String start, String end) {
            int colorIdx = 0;
            for (String[] colorRec : colorTable) {
                if (colorRec[0].equals(start) && colorRec[1].equals(end)) {
                    setSelectedIndex(colorIdx);
                    break;
                }
                colorIdx++;
            }
        }

        /**
         * notifyDataSetChanged redraws the grid so the scale marking moves to the new card.
         */
        private void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
            notifyDataSetChanged();
        }

        private int getSelectedIndex() {
            return selectedIndex;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getInflater().inflate(R.layout.view_account_item_color_card, parent,
                        false);
            }

            ImageView imageView = (ImageView) convertView.findViewById(R.id.card_img);
            imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            String[] colors = getItems().get(position);
            GradientBackgroundDrawable drawable = new GradientBackgroundDrawable
                    (getContext(), Color.parseColor(colors[0]),
                            Color.parseColor(colors[1]), false);
            drawable.setCornerRadius(AppUtils.dpToPx(getContext(), 4f));
            imageView.setBackgroundDrawable(drawable);
            // Unselected cards are animated back to scale 1 because a recycled view may still
            // carry the 1.1 scale from an earlier selection.
            if (selectedIndex == position) {
                ViewCompat.animate(imageView).scaleX(1.1f).scaleY(1.1f).start();
            } else {
                ViewCompat.animate(imageView).scaleX(1f).scaleY(1f).start();
            }
            return convertView;
        }
    }
}
