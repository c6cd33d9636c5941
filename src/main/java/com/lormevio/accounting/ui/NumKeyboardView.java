/*
 * Turns key presses on an inflated number pad into an amount, either typed straight into inputView
 * or built up as a plus/minus sum. Digits, dot and delete edit inputView while editType is
 * TYPE_INPUT. The first operator switches to TYPE_EQUATION, after which the keys edit equationView
 * and inputView only shows the running total from computeResult. Each edit keeps equationItems in
 * step with the visible text, with numbers at even indexes and operators at odd ones, so the list,
 * not the text, is what gets summed. Keys have no effect until setInputView has run, and OK and
 * add-again only forward to the KeyboardActionListener.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class NumKeyboardView extends ConstraintLayout implements View.OnClickListener {

    /**
     * Operator codes stored in EquationItem.operator; NO_OP marks a number item, and computeResult
     * only accepts OP_PLUS and OP_MINUS between numbers.
     */
    private static final int NO_OP = -1;
    private static final int OP_PLUS = 0;
    private static final int OP_MINUS = 1;

    private NumInputView inputView;
    private NumEquationView equationView;

    @Retention(RetentionPolicy.SOURCE)
    @interface EditMode {
    }

    /**
     * Values of editType: TYPE_INPUT edits inputView directly, while TYPE_EQUATION edits
     * equationView and leaves inputView to show the total.
     */
    public static final int TYPE_INPUT = 1;
    public static final int TYPE_EQUATION = 2;
    /**
     * Parsed form of the equation, built by appendOperator, appendInput and inputDot as number,
     * operator, number and so on; in TYPE_INPUT item 0 mirrors inputView's text, e.g. typing 12
     * then + gives the items 12 and plus.
     */
    private List<EquationItem> equationItems = new ArrayList<>();
    @EditMode
    private int editType = TYPE_INPUT;

    private KeyboardActionListener listener;

    public NumKeyboardView(Context context) {
        super(context);
        initView(context);
    }

    public NumKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public NumKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void setKeyboardListener(KeyboardActionListener listener) {
        this.listener = listener;
    }

    /**
     * The equation view starts hidden because editType starts as TYPE_INPUT.
     */
    public void setInputView(@NonNull NumInputView inputView, @NonNull NumEquationView equationView) {
        this.inputView = inputView;
        this.equationView = equationView;
        this.equationView.setVisibility(GONE);
    }

    public @EditMode int getEditType() {
        return editType;
    }

    //重置按键有关的字段
    public void reset() {
        equationItems.clear();
        equationView.getText().clear();
        inputView.getText().clear();
        // switchMode also re-enables inputView and gives it focus after equation mode disabled it.
        switchMode(TYPE_INPUT);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is attached to this view itself, so the key ids can be found with
        // findViewById right after.
        inflater.inflate(R.layout.view_account_keyboard, this, true);
        bindClickListeners();
    }

    private void bindClickListeners() {
        findViewById(R.id.account_kb_0).setOnClickListener(this);
        findViewById(R.id.account_kb_1).setOnClickListener(this);
        findViewById(R.id.account_kb_2).setOnClickListener(this);
        findViewById(R.id.account_kb_3).setOnClickListener(this);
        findViewById(R.id.account_kb_4).setOnClickListener(this);
        findViewById(R.id.account_kb_5).setOnClickListener(this);
        findViewById(R.id.account_kb_6).setOnClickListener(this);
        findViewById(R.id.account_kb_7).setOnClickListener(this);
        findViewById(R.id.account_kb_8).setOnClickListener(this);
        findViewById(R.id.account_kb_9).setOnClickListener(this);
        findViewById(R.id.account_kb_dot).setOnClickListener(this);
        findViewById(R.id.account_kb_plus).setOnClickListener(this);
        findViewById(R.id.account_kb_minus).setOnClickListener(this);
        findViewById(R.id.account_kb_add_again).setOnClickListener(this);
        findViewById(R.id.account_kb_OK).setOnClickListener(this);
        View delete = findViewById(R.id.account_kb_delete);
        delete.setOnClickListener(this);
        // Long-pressing delete wipes both texts and the item list at once; returning true consumes
        // the gesture so the short-press deleteLast does not also run.
        delete.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                //长按删除时立刻清空整个显示内容,并且将editType切换至TYPE_INPUT
                equationItems.clear();
                inputView.getText().clear();
                equationView.getText().clear();
                switchMode(TYPE_INPUT);
                return true;
            }
        });
    }

    /**
     * 判断EquationItem列表最后一项是否操作符
     *
     * @return 是操作符 true, 否 false.
     */
    private boolean isLastOperator() {
        //当列表中没有Item或者列表最后一项不是操作符,返回false,反之返回true.
        return (equationItems.size() > 0) && (equationItems.get(equationItems.size() - 1)).isOperator;
    }

    /**
     * 切换inputView 和equationView
     */
    public void refreshMode() {
        // Re-applies the current mode's visibility, focus and enabled state; in TYPE_INPUT this
        // also clears equationView's text.
        switchMode(editType);
    }

    /**
     * Switch the EditMode between INPUT mode and EQUATION mode
     * 切换输入方式
     *
     * @param mode input mode, 1 equation mode, 2
     */
    private void switchMode(@EditMode int mode) {
        editType = mode;
        if (editType == TYPE_INPUT) {
            equationView.setVisibility(GONE);
            // Leaving equation mode discards the equation text, so appendOperator treats the next
            // operator as the first one.
            equationView.getText().clear();
            inputView.setEnabled(true);
            inputView.requestFocus();
            // The cursor goes to the end because digits are inserted at the selection start.
            inputView.setSelection(inputView.length());
        } else {
            equationView.setVisibility(VISIBLE);
            equationView.requestFocus();
            // inputView is disabled so it only displays the running total that appendInput,
            // deleteLast and appendOperator write into it.
            inputView.setEnabled(false);
        }
    }


    @Override
    public void onClick(View v) {
        // Keys are ignored until setInputView has supplied both views.
        if (inputView == null || equationView == null) return;
        switch (v.getId()) {
            case R.id.account_kb_plus://按下"+"按键
                appendOperator(OP_PLUS);
                EventTracker.trackEvent(getContext(), "add_record_plus", "记一笔+号");

                break;
            case R.id.account_kb_minus://按下"-"按键
                appendOperator(OP_MINUS);
                EventTracker.trackEvent(getContext(), "add_record_minus", "记一笔-号");

                break;
            case R.id.account_kb_delete://按下"←"键
                deleteLast();
                break;
            case R.id.account_kb_OK://按下"√"键
                getResultAndSave();
                break;
            case R.id.account_kb_add_again://按下"再记一笔"按钮
                notifyAddAgain();
                EventTracker.trackEvent(getContext(), "add_record_again", "记一笔-再记一笔");
                break;
            case R.id.account_kb_dot://按下"."按键
                inputDot();
                break;
            case R.id.account_kb_0://按下"0"按键
            case R.id.account_kb_1://按下"1"按键
            case R.id.account_kb_2://按下"2"按键
            case R.id.account_kb_3://按下"3"按键
            case R.id.account_kb_4://按下"4"按键
            case R.id.account_kb_5://按下"5"按键
            case R.id.account_kb_6://按下"6"按键
            case R.id.account_kb_7://按下"7"按键
            case R.id.account_kb_8://按下"8"按键
            case R.id.account_kb_9://按下"9"按键
                // The digit comes from the key's own label, so each digit key's text in the layout
                // must be that digit.
                TextView tv = (TextView) v;
                appendInput(tv.getText().toString());
                break;
        }
    }

    /**
     * True while at least one number or operator is stored; calculate uses it to skip an empty
     * list.
     */
    public boolean hasItems() {
        //检查是否还有可以计算的算式
        return equationItems.size() > 0;
    }

    public void calculate() {
        if (hasItems()) {
            computeResult();
        }
    }

    /**
     * 加减算式求和方法
     *
     * @return 计算结果
     */
    private String computeResult() {
        String result;
        if (equationItems.size() == 0) {//如果只有0个元素
            result = "0";
        } else if (equationItems.size() == 1) {//如果只有1个元素
            // A single item is returned as typed, without parsing or rounding, so a value such as
            // 12. passes through unchanged.
            result = equationItems.get(0).value;
        } else {//如果有2个以上的元素
            //第一项作为起始值
            BigDecimal sum = new BigDecimal(AppUtils.parseAmountOrZero(equationItems.get(0).value));
            // Numbers sit at even indexes and the operator before each at j = i - 1; a trailing
            // operator is skipped because i stops below size, so 12 plus gives 12, and 12 plus 3.5
            // minus 1 gives 14.5.
            for (int i = 2, j = 0, size = equationItems.size(); i < size; i += 2) {
                j = i - 1;//上一个Item的下标
                switch (equationItems.get(j).operator) {
                    case OP_PLUS:
                        sum = sum.add(new BigDecimal(AppUtils.parseAmountOrZero(equationItems.get(i).value)));
                        break;
                    case OP_MINUS:
                        sum = sum.subtract(new BigDecimal(AppUtils.parseAmountOrZero(equationItems.get(i).value)));
                        break;
                    default:
                        // Any other operator code in an odd slot aborts with a RuntimeException
                        // instead of producing a sum.
                        throw new RuntimeException("算式格式错误！无法计算结果");
                }
            }
            result = AppUtils.roundBigDecimal(2, sum).toString();
            //处理输入算式的时候小数点后会默认补0的问题
            if (result.contains(".")) {
                int dotIndex = result.indexOf(".");
                String dotStr = result.substring(dotIndex + 1, result.length());
                if (dotStr.length() > 2) {
                    dotStr = dotStr.substring(0, 2);
                }
                if (dotStr.length() == 2) {
                    if (dotStr.endsWith("00")) {
                        result = result.substring(0, dotIndex);
                    } else if (dotStr.endsWith("0")) {
                        result = result.substring(0, dotIndex + 2);
                    }
                } else if (dotStr.endsWith("0")) {
                    result = result.substring(0, dotIndex);
                }
            }
        }
        return result;
    }

    /**
     * 通知再记一笔按钮按下的回调方法，保存当前的数据，并且清空输入框
     */
    private void notifyAddAgain() {
        // Only forwards the press; the keyboard clears nothing itself here, and without a listener
        // the key does nothing.
        if (listener != null) {
            listener.onAddAgain();
        }
    }

    /**
     * 通知点击OK按钮回调方法，保存当前的数据，不进行清空操作
     */
    private void getResultAndSave() {
        // Only forwards the press; without a listener the OK key does nothing.
        if (listener != null) {
            listener.onSave();
        }
    }

    /**
     * 输入一个数字,根据editType写入输入框或算式框
     */
    private void appendInput(String input) {
        String inputString;
        if (editType == TYPE_INPUT) {//如果editType是TYPE_INPUT的时候则不用切换editType

            Editable editable = inputView.getText();
            // The digit goes in at the cursor, not necessarily at the end, so inputString is the
            // whole edited text.
            editable.insert(inputView.getSelectionStart(), input);
            inputString = editable.toString();
            // Only the stored item is cut to two decimals after the last dot; the visible text
            // keeps every digit, e.g. typing 6 after 3.45 shows 3.456 but item 0 becomes 3.45.
            if (inputString.contains(".")) {
                int index = inputString.lastIndexOf(".");
                if (index != -1) {
                    if (inputString.length() > index + 2) {
                        inputString = inputString.substring(0, index + 3);
                    }
                }
            }
            // Item 0 mirrors the whole input text and is replaced on each key rather than appended
            // to.
            if (equationItems.size() > 0) {
                equationItems.set(0, new EquationItem(inputString));//替换掉第一项内容
            } else {
                equationItems.add(new EquationItem(inputString));
            }
        } else {
            // After an operator the digit starts a new number item and is inserted at the cursor
            // in equationView.
            if (isLastOperator()) {//如果最后一个为操作符,则新加一个items对象
                equationView.getText().insert(equationView.getSelectionStart(), input);
                equationItems.add(new EquationItem(input));
            } else {//不然就在之前的items上续下去...
                String value = (equationItems.get(equationItems.size() - 1)).value;
                String oldValue = value;
                // With a dot the digit is taken only while fewer than two decimals exist: in 1.2
                // dotIndex is 1 and length 3 <= 3, so 1.23 is allowed, but 1.23 stays unchanged.
                if (value.contains(".")) {//如果最后一项为小数,则小数点后最多两位...
                    int dotIndex = value.indexOf(".");
                    if (value.length() <= dotIndex + 2) {
                        value += input;
                    }
                } else if (value.equals("0")) {
                    value = input;
                } else {
                    if (value.length() < 9) {//最多9位
                        value += input;
                    }
                }
                // The text is touched only when the item changed, keeping both equal; a replaced 0
                // swaps the character just before the cursor, which expects the cursor to sit
                // right after that 0.
                if (!value.equals(oldValue)) {
                    int start = equationView.getSelectionStart();
                    if (oldValue.equals("0")) {
                        equationView.getText().replace(start - 1, start, input);
                    } else {
                        equationView.getText().insert(start, input);
                    }
                }
                equationItems.set(equationItems.size() - 1, new EquationItem(value));//覆盖上一个Item
            }
            // Every digit in equation mode refreshes the total shown in the disabled inputView.
            inputView.setText(computeResult());

        }
    }

    /**
     * 判断一个数对象是否有小数位
     *
     * @param decimal 需要验证的数对象
     * @return true没有小数位或等于0, false有小数位. 0.00小数位为0,2.00小数位为2.但返回true.
     */
    private boolean isIntegral(final BigDecimal decimal) {
        //signum()返回0（当前对象为0）、1（当前对象>0）和-1(当前对象<0)
        if (decimal.signum() == 0 || decimal.scale() <= 0) {
            return true;//如果为0或者小数位为0则返回true
        } else {//判断去尾零后是否尚有小数位
            // A positive scale can still be whole: 2.00 strips to 2 with scale 0 and returns true,
            // while 2.50 strips to 2.5 with scale 1 and returns false.
            BigDecimal stripped = decimal.stripTrailingZeros();
            return !(stripped.scale() > 0);
        }
    }

    /**
     * 删除文本框中最后一个字符
     */
    private void deleteLast() {
        String text;
        if (editType == TYPE_INPUT) {
            Editable inputEdit = inputView.getText();
            if (!TextUtils.isEmpty(inputEdit)) {
                int startSelect = inputView.getSelectionStart();
                int endSelect = inputView.getSelectionEnd();
                // With no selection one character before the cursor is removed; with a selection
                // the whole range goes.
                if (startSelect == endSelect) {
                    // A leading dot with the cursor right after it is first turned into 0, and
                    // that 0 is then deleted, so the net result is that the dot is removed.
                    if (inputEdit.toString().startsWith(".") && startSelect == 1) {
                        inputEdit.replace(startSelect - 1, startSelect, "0");
                    }
                    if (startSelect > 0) {
                        inputEdit.delete(startSelect - 1, startSelect);
                    }
                } else {
                    inputEdit.delete(startSelect, endSelect);
                }
                text = inputEdit.toString();
                // Empty input empties the list; otherwise item 0 is resynced, but a missing item 0
                // is not created here.
                if (TextUtils.isEmpty(text)) {
                    equationItems.clear();//文本框没有文字了那么就直接清空所有的数组Items
                } else {
                    if (equationItems.size() > 0) {
                        equationItems.set(0, new EquationItem(text));//有内容就加进去
                    }
                }

            }
        } else {
            Editable editable = equationView.getText();
            if (!TextUtils.isEmpty(editable)) {
                // lastChar is the text's final character before deleting, and it decides how the
                // item list changes even if the cursor is elsewhere.
                char lastChar = editable.charAt(editable.length() - 1);
                int startSelect = equationView.getSelectionStart();
                int endSelect = equationView.getSelectionEnd();
                if (startSelect == endSelect) {
                    if (editable.toString().startsWith(".") && startSelect == 1) {
                        editable.replace(startSelect - 1, startSelect, "0");
                    }
                    if (startSelect > 0) {
                        editable.delete(startSelect - 1, startSelect);
                    }
                } else {
                    editable.delete(startSelect, endSelect);
                }
                //如果删除的是操作符,直接删除最后一项EquationItem,同时显示结果会变化
                if (lastChar == '+' || lastChar == '-') {
                    equationItems.remove(equationItems.size() - 1);
                } else if (lastChar != ' ') {
                    // A number item loses its last character, or is removed when only one is left,
                    // e.g. 35 becomes 3 and then 3 disappears.
                    String itemValue = equationItems.get(equationItems.size() - 1).value;
                    if (itemValue.length() == 1) {//value当前值只有1个字符
                        equationItems.remove(equationItems.size() - 1);//直接删除掉这个EquationItem
                    } else {
                        //value当前至少包含2个以上字符串,则减去最后一个
                        itemValue = itemValue.substring(0, itemValue.length() - 1);
                        equationItems.set(equationItems.size() - 1, new EquationItem(itemValue));
                    }
                }

                inputView.setText(computeResult());

                //如果删除后最后一项为数值,则重置输入模式为INPUT,由于equationItems必定只有一项,不用考虑Item[1]等项
                if (isNumeric(editable.toString().trim())) {
                    switchMode(TYPE_INPUT);
                }
            }
        }
    }

    /**
     * 判断文本框是否只包含数字或小数点
     */
    private boolean isNumeric(String text) {
        // An empty string counts as numeric because the loop never runs.
        for (int i = 0; i < text.length(); i++) {
            char character = text.charAt(i);
            if (((character > '9') || (character < '0')) && character != '.') {
                return false;
            }
        }
        return true;
    }

    /**
     * 输入框输入小数点
     */
    private void inputDot() {
        if (editType == TYPE_INPUT) {//Type为TYPE_INPUT
            Editable inputEdit = inputView.getText();
            // A trailing operator item means the input text is replaced by 0. with the cursor
            // after the dot.
            if (isLastOperator()) {//如果列表最后一个元素是操作符
                inputEdit.replace(0, inputEdit.length(), "0.");
                inputView.setSelection(2);
            } else {
                String text = inputEdit.toString();
                if (text.length() == 0) {//如果文本框中没有任何字符
                    // Empty input becomes 0. so an amount never starts with a bare dot; a further
                    // dot press only moves the cursor behind the existing dot.
                    inputEdit.append("0.");
                } else if (!text.contains(".")) {//如果文本框中还没有小数点
                    inputEdit.append('.');
                } else {//否则文本框中已经包含有小数点
                    inputView.setSelection(text.indexOf('.') + 1);
                }
            }
            /*
             * equationItems.size()>0 即equationItems中至少有个一个元素
             * 此时inputEdit中的字符串是没有被合并进equationItems中,因此直接放在0下标
             * 否则直接添加在最后面
             */
            if (equationItems.size() > 0) {
                equationItems.set(0, new EquationItem(inputEdit.toString()));
            } else {
                equationItems.add(new EquationItem(inputEdit.toString()));
            }
        } else {
            Editable editable = equationView.getText();
            // Trimming removes the space getEquationString puts after each item, so the check sees
            // the operator itself.
            String text = editable.toString().trim();
            final char lastChar = text.charAt(text.length() - 1);
            if (lastChar == '+' || lastChar == '-') {//如果后一个字符是操作符
                // After an operator the text gets 0. appended, matching the new 0. item added
                // below.
                editable.append("0.");
            } else if (lastChar == '.') {//如果最后一个字符是小数点
                equationView.setSelection(text.lastIndexOf('.') + 1);
            } else {
                String itemValue = equationItems.get(equationItems.size() - 1).value;
                // A dot is added to the text only when the last number has no dot yet. For
                // example, 2 gets a dot, while 2.0 and 2.50 do not.
                if (!itemValue.contains(".") && isIntegral(new BigDecimal(AppUtils.parseAmountOrZero(itemValue)))) {//当前最后一项是整数
                    editable.append('.');
                }
            }

            // The item list is updated whichever text branch ran: a new 0. item after an operator,
            // otherwise a dot added to the last number if it has none.
            if (isLastOperator()) {//如果最后一个为操作符,则新加一个items对象
                equationItems.add(new EquationItem("0."));
            } else {//不然就在之前的items上续下去...
                String value = (equationItems.get(equationItems.size() - 1)).value;
                if (!value.contains(".")) {//不包含小数点
                    value += '.';
                }
                equationItems.set(equationItems.size() - 1, new EquationItem(value));//覆盖上一个Item
            }
        }
    }

    /**
     * 输入操作符
     *
     * @param operator 输入的操作符.
     */
    private void appendOperator(final int operator) {
        // Switching first makes equationView visible and disables inputView before the equation is
        // built.
        switchMode(TYPE_EQUATION);
        String equation = equationView.getText().toString().trim();
        // An empty equation means this is the first operator: the current input becomes the first
        // number, or 0 if nothing was typed, and a trailing dot is dropped, so 12. then plus gives
        // 12 +.
        if (TextUtils.isEmpty(equation)) {//文本框为空
            //获取文本框中的内容
            String input = inputView.getText().toString();
            if (TextUtils.isEmpty(input)) {
                equationItems.add(new EquationItem("0"));
            } else {
                //去.
                if (input.endsWith(".")) {
                    input = input.substring(0, input.length() - 1);
                }
                if (equationItems.isEmpty()) {
                    equationItems.add(new EquationItem(input));
                } else {
                    equationItems.set(0, new EquationItem(input));
                }
            }
            equationItems.add(new EquationItem(operator));
        } else {
            char lastChar = equation.charAt(equation.length() - 1);
            // An operator right after another replaces it, so plus then minus leaves one minus
            // item.
            if (lastChar == '+' || lastChar == '-') {//最后一位是操作符
                equationItems.set(equationItems.size() - 1, new EquationItem(operator));
            } else {//必定是数值
                equationItems.add(new EquationItem(operator));
            }
        }
        // The text is rebuilt from the items with the cursor at the end, and inputView shows their
        // total, which ignores a trailing operator.
        equationView.setText(getEquationString());
        equationView.setSelection(equationView.length());
        inputView.setText(computeResult());
    }

    /**
     * 将equationItems列表中元素至字符串
     *
     * @return 得出的字符串
     */
    private String getEquationString() {
        // Each item is followed by one space, e.g. 12, plus and 3 give 12 + 3 with a trailing
        // space; an operator code other than plus or minus adds only the space.
        StringBuilder equBuilder = new StringBuilder();
        for (EquationItem item : equationItems) {
            if (item.isOperator) {//是操作符
                switch (item.operator) {
                    case OP_PLUS:
                        equBuilder.append("+");
                        break;
                    case OP_MINUS:
                        equBuilder.append("-");
                        break;
                }
            } else {//非操作符
                equBuilder.append(item.value);
            }
            equBuilder.append(" ");
        }
        return equBuilder.toString();
    }

    /**
     * Class <code>EquationItem</code> is about a base-item of equation.
     * 该类用于标识一个EquationItem对象
     * <p>
     * 当对象isOperator=true时,operator字段为非负数,value字段无意义,此时为一个运算因子</p>
     * <p>
     * 当对象isOperator=false时,operator字段始终为-1,value字段包含0-9和.组成,此时为一个运算数</p>
     * <p>
     * If operator field of an EquationItem not equals any value which defined,
     * then end user shouldn't use the operators except the static final fields provided.
     * Otherwise the program may run unexcepted.</p>
     */
    static public class EquationItem {
        /**
         * Items are never changed in place; edits put a new item into the list with set.
         */
        final int operator;
        final String value;
        final boolean isOperator;

        EquationItem(final int operator) {
            this.isOperator = true;
            this.operator = operator;
            this.value = "0";
        }

        EquationItem(final String value) {
            this.isOperator = false;
            this.operator = NO_OP;
            this.value = value;
        }
    }

    /**
     * @desc 定义键盘动作监听接口
     */
    public interface KeyboardActionListener {

        /**
         * 当再记一笔按键按下时的回调
         */
        void onAddAgain();

        /**
         * 当OK按钮按下时的回调
         */
        void onSave();

    }


}
