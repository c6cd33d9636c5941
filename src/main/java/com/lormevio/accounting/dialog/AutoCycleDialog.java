/*
 * Bottom-sheet picker for a recurring cycle, where a RecyclerView lists a custom entry first and
 * then the presets from the wvAutoCycle string array, with a check on the current one. Picking a
 * preset stores its index as the selected value, tells the listener and closes. Picking the custom
 * entry opens CustomCycleDialog, where a count and a unit (day, week or month) are typed and
 * encoded as 1000, 2000 or 3000 plus the count. That encoded value comes back through the same
 * listener and closes this dialog as well. The adapter holds the selected value, and the dialog's
 * getters and setters delegate to it.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.ToastUtil;
import com.skin.core.SkinManager;
import com.skin.core.SkinResources;
import com.meiqia.meiqiasdk.util.MQSimpleTextWatcher;

public class AutoCycleDialog extends BaseBottomDialog {

    private CycleAdapter adapter;
    /**
     * Read by CycleAdapter through its owner reference, so both preset and custom choices report
     * through this one listener.
     */
    private OptionDialog.OnOptionSelectedListener listener;
    private View rootView;
    /**
     * Height cap in pixels, taken from a dimension resource, which limitHeight applies to the root
     * view.
     */
    private float maxHeight;

    public AutoCycleDialog(Context context, OptionDialog.OnOptionSelectedListener listener) {
        super(context);
        this.listener = listener;
        setContentView(R.layout.view_auto_account_cycle);
        rootView = findViewById(R.id.root_view);
        maxHeight = context.getResources().getDimension(R.dimen.bottom_dialog_max_height);
        String[] cycleNames = context.getResources().getStringArray(R.array.wvAutoCycle);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.items);
        adapter = new CycleAdapter(context, cycleNames, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Draws a separator along the top edge of each visible row, spanning the list's width
        // minus its horizontal padding.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            public void onDraw(Canvas c, final RecyclerView parent, RecyclerView.State state) {
                int childCount = parent.getChildCount();
                // The colour is read from the current skin on every draw, so a skin switch shows
                // on the next redraw.
                paint.setColor(SkinManager.getInstance().getSkinResources().getColor("skin_color_divider"));
                for (int i = 0; i < childCount; i++) {
                    View child = parent.getChildAt(i);
                    c.drawLine(parent.getPaddingLeft(), child.getTop(), parent.getWidth() - parent.getPaddingRight(), child.getTop(), paint);
                }
            }
        });
        recyclerView.setAdapter(adapter);

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        ((TextView) findViewById(R.id.title)).setText(title);
    }

    /**
     * Returns a preset index 0..n-1, or an encoded custom value of at least 1002 (for example 2007
     * for 7 weeks).
     */
    public int getSelectedValue() {
        return adapter.selectedValue;
    }

    @Override
    public void show() {
        super.show();
        limitHeight();
    }

    private void limitHeight() {
        // Posted so the height is read after layout. It only ever shrinks the root to maxHeight
        // and never restores a taller height.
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

    public String getSelectedText() {
        return adapter.getSelectedText();
    }

    public void setSelectedValue(int selected) {
        adapter.setSelectedValue(selected);
    }

    /**
     * Extends BottomSheetDialog directly, so none of BaseBottomDialog's show handling applies and
     * show expands the sheet itself.
     */
    static class CustomCycleDialog extends BottomSheetDialog implements View.OnClickListener {
        //0 day 1 week 2 month
        private int selectedType = 0;
        private TextView dayView, weekView, monthView;
        private EditText inputView;
        private OptionDialog.OnOptionSelectedListener listener;

        public CustomCycleDialog(Context context, OptionDialog.OnOptionSelectedListener listener) {
            super(context);
            this.listener = listener;
            setContentView(R.layout.view_custom_auto_cycle);
            dayView = (TextView) findViewById(R.id.cycle_day);
            weekView = (TextView) findViewById(R.id.cycle_week);
            monthView = (TextView) findViewById(R.id.cycle_month);
            dayView.setOnClickListener(this);
            weekView.setOnClickListener(this);
            monthView.setOnClickListener(this);
            findViewById(R.id.close).setOnClickListener(this);
            findViewById(R.id.ok).setOnClickListener(this);
            inputView = (EditText) findViewById(R.id.input);
            // The input is validated on every edit and the result is discarded, so emptying the
            // field or typing an out-of-range count shows a toast while typing.
            inputView.addTextChangedListener(new MQSimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    readCycleValue();
                }
            });
            inputView.requestFocus();

            updateTabStyles();
        }

        @Override
        public void show() {
            super.show();
            // Clearing these flags lets the window take focus and the soft keyboard, and the soft
            // input mode keeps the keyboard visible and pans the content above it.
            Window dialogWindow = getWindow();
            if (dialogWindow != null) {
                dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
            //延时展开底部弹窗
            inputView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // design_bottom_sheet is the sheet container of the design-support
                    // BottomSheetDialog, and it is cast here to FrameLayout.
                    FrameLayout sheetView = (FrameLayout) findViewById(R.id.design_bottom_sheet);
                    BottomSheetBehavior.from(sheetView).setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }, 250);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cycle_day:
                    selectedType = 0;
                    updateTabStyles();
                    break;
                case R.id.cycle_week:
                    selectedType = 1;
                    updateTabStyles();
                    break;
                case R.id.cycle_month:
                    selectedType = 2;
                    updateTabStyles();
                    break;
                case R.id.close:
                    dismiss();
                    break;
                case R.id.ok:
                    // readCycleValue gives -1 for empty, out-of-range or unparsable input, and in
                    // that case the dialog stays open with a toast shown.
                    int val = readCycleValue();
                    if (val != -1) {
                        listener.onItemSelected(val, null);
                        dismiss();
                    }
                    break;
            }
        }

        private void updateTabStyles() {
            SkinResources themeHolder = SkinManager.getInstance().getSkinResources();
            int stroke = themeHolder.getColor("skin_color_text_second");
            int fill = themeHolder.getColor("skin_color_text_third");
            int fontColor = themeHolder.getColor("skin_color_text_primary");
            int radius = AppUtils.dip2px(getContext(), 4.0F);
            GradientDrawable dayBg = new GradientDrawable();
            // Radii are x/y pairs for top-left, top-right, bottom-right and bottom-left, so the
            // day tab rounds only its left corners and the month tab only its right ones.
            dayBg.setCornerRadii(new float[]{radius, radius, 0, 0, 0, 0, radius, radius});
            // The selected tab gets a solid fill and white text, while the others are transparent
            // with a 1-pixel stroke in the secondary text colour.
            if (selectedType == 0) {
                dayBg.setColor(fill);
            } else {
                dayBg.setColor(Color.TRANSPARENT);
                dayBg.setStroke(1, stroke);
            }
            dayView.setTextColor(selectedType == 0 ? Color.WHITE : fontColor);
            dayView.setBackgroundDrawable(dayBg);

            GradientDrawable weekBg = new GradientDrawable();
            if (selectedType == 1) {
                weekBg.setColor(fill);
            } else {
                weekBg.setColor(Color.TRANSPARENT);
                weekBg.setStroke(1, stroke);
            }

            weekView.setTextColor(selectedType == 1 ? Color.WHITE : fontColor);
            weekView.setBackgroundDrawable(weekBg);

            GradientDrawable monthBg = new GradientDrawable();
            monthBg.setCornerRadii(new float[]{0, 0, radius, radius, radius, radius, 0, 0});
            if (selectedType == 2) {
                monthBg.setColor(fill);
            } else {
                monthBg.setColor(Color.TRANSPARENT);
                monthBg.setStroke(1, stroke);
            }

            monthView.setTextColor(selectedType == 2 ? Color.WHITE : fontColor);
            monthView.setBackgroundDrawable(monthBg);
        }

        private void showToast(String text) {
            ToastUtil.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
        }

        /**
         * Encodes unit and count in a single int, for example "7" with week selected gives 2000 +
         * 7 = 2007, and "1" with day selected fails the range check and gives -1.
         */
        private int readCycleValue() {
            int result = -1;
            String input = inputView.getText().toString();
            if (TextUtils.isEmpty(input)) {
                showToast("请输入周期数");
            } else {
                try {
                    int val = Integer.valueOf(input);
                    // Each unit has its own range: days 2..99, weeks 2..60, months 2..15.
                    if (selectedType == 0 && (val < 2 || val > 99)) {
                        showToast("请输入2~99范围内的整数");
                    } else if (selectedType == 1 && (val < 2 || val > 60)) {
                        showToast("请输入2~60范围内的整数");
                    } else if (selectedType == 2 && (val < 2 || val > 15)) {
                        showToast("请输入2~15范围内的整数");
                    } else {
                        if (selectedType == 0) {
                            result = val + 1000;
                        } else if (selectedType == 1) {
                            result = val + 2000;
                        } else if (selectedType == 2) {
                            result = val + 3000;
                        }
                    }
                } catch (Exception e) {
                    showToast("周期数错误");
                }
            }
            return result;
        }
    }

    /**
     * Rows: index 0 is the custom entry, and if selectedValue is at least cycleNames.length, index
     * 1 shows that custom value. The presets 0..n-1 follow.
     */
    static class CycleAdapter extends RecyclerView.Adapter {
        private int selectedValue = 0;
        private AutoCycleDialog owner;
        private String[] cycleNames;
        private Context context;

        public CycleAdapter(Context context, String[] cycleNames, AutoCycleDialog owner) {
            this.context = context;
            this.cycleNames = cycleNames;
            this.owner = owner;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        public CycleItemHolder createItemHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.item_bottom_dialog, parent, false);
            return new CycleItemHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((CycleItemHolder) holder, position);
        }

        public void bindItem(final CycleItemHolder holder, int position) {
            final int value = toCycleValue(position);
            // The title comes from AutoConfig.getCycleString for the row's value, which for row 0
            // is -1.
            holder.titleView.setText(AutoConfig.getCycleString(value, cycleNames));
            holder.checkView.setVisibility(value == selectedValue ? View.VISIBLE : View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition can be -1 while the data is changing, which is why the
                    // range check follows.
                    int pos = holder.getAdapterPosition();
                    if (pos < 0 || pos >= getItemCount()) {
                        return;
                    }

                    // Row 0 is always the custom entry whether or not a custom value is shown, so
                    // it is matched by position rather than by value.
                    if (pos == 0) {
                        showCustomCycleDialog();
                        EventTracker
                                .onEvent(context, "bill_cycle_custom",
                                        "周期记账-循环周期--自定义");
                    } else {
                        setSelectedValue(value);
                        // The selection is stored either way, but the dialog closes here only when
                        // a listener is set.
                        if (owner.listener != null) {
                            owner.listener.onItemSelected(getSelectedValue(), getSelectedText());
                            owner.dismiss();
                        }
                    }
                }
            });
        }

        private void showCustomCycleDialog() {
            // The custom value is stored in this adapter, so the next bind shows it as an extra
            // checked row at index 1.
            CustomCycleDialog dialog = new CustomCycleDialog(context, new OptionDialog.OnOptionSelectedListener() {
                @Override
                public void onItemSelected(int value, String text) {
                    setSelectedValue(value);
                    if (owner.listener != null) {
                        owner.listener.onItemSelected(getSelectedValue(), getSelectedText());
                    }
                    // Unlike the preset path, this path closes the picker even when there is no
                    // listener.
                    owner.dismiss();
                }
            });
            dialog.show();
        }

        @Override
        public int getItemCount() {
            // With 5 presets and selectedValue 3 the count is 5 + 1 = 6, and with selectedValue
            // 2007 it is 5 + 1 + 1 = 7 because of the extra custom row.
            int count = cycleNames.length;
            if (selectedValue >= cycleNames.length) {
                ++count;
            }
            ++count;
            return count;
        }

        /**
         * With 5 presets and selectedValue 2007, index 0 gives -1, index 1 gives 2007 and indices
         * 2..6 give 0..4. Without a custom value, indices 1..5 give 0..4.
         */
        public int toCycleValue(int index) {
            boolean custom = selectedValue >= cycleNames.length;
            int value = -1;
            if (custom) {
                if (index == 0) {
                    return value;
                } else if (index == 1) {
                    value = selectedValue;
                } else {
                    value = index - 2;
                }
            } else {
                if (index == 0) {
                    return value;
                }
                value = index - 1;
            }
            return value;
        }

        public int getSelectedValue() {
            return selectedValue;
        }

        public String getSelectedText() {
            return AutoConfig.getCycleString(selectedValue, cycleNames);
        }

        public void setSelectedValue(int selectedCycleValue) {
            this.selectedValue = selectedCycleValue;
            // A full refresh is needed because setting or clearing a custom value adds or removes
            // a row and shifts every preset after it.
            notifyDataSetChanged();
        }

        static class CycleItemHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            ImageView checkView;

            public CycleItemHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.title);
                checkView = (ImageView) itemView.findViewById(R.id.check);
            }
        }
    }
}
