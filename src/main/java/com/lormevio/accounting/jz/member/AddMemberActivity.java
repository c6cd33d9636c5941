/*
 * Creates a new member or edits an existing one passed as a Parcelable extra, letting the user set
 * a name of at most five characters and pick a color from a grid. The name drives a text avatar
 * drawn over the color preview, and the grid selection drives the preview's oval background.
 * Saving writes the member through MemberService and posts an AccountBookChangedEvent so list
 * screens reload, then closes.
 */
package com.lormevio.accounting.jz.member;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.CardColorAdapter;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.service.MemberService;
import com.lormevio.accounting.event.AccountBookChangedEvent;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.ClearEditText;
import com.lormevio.accounting.ui.TextAvatarDrawable;

import java.util.UUID;

public class AddMemberActivity extends BaseActivity {
    private static final String EXTRA_MEMBER = "PARAM_MEMBER";
    private boolean isEdit;
    private Member member;
    private ImageView colorPreview;
    private ClearEditText nameEdit;
    private CardColorAdapter colorAdapter;

    /**
     * A null member opens the screen in add mode; a non-null one is put in the extras and edited.
     */
    public static Intent newIntent(Context context, @Nullable Member member) {
        Intent intent = new Intent(context, AddMemberActivity.class);
        if (member != null) {
            intent.putExtra(EXTRA_MEMBER, member);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_member);
        Member member = getIntent().getParcelableExtra(EXTRA_MEMBER);
        if (member != null) {
            isEdit = true;
            this.member = member;
        } else {
            isEdit = false;
            // New members get a random UUID id, the current user's id and state 1 before any field
            // is shown.
            member = new Member(UUID.randomUUID().toString());
            member.setUserId(JZApp.getCurrentUser().getUserId());
            member.setState(1);
            this.member = member;
        }
        initViews();
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (useImmersiveStatusBar()) {
            // With an immersive status bar the toolbar is pushed down by the status bar height so
            // it does not sit under it.
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }

        setSupportActionBar(toolbar);
        setTitle(isEdit ? "修改成员" : "添加成员");

        colorPreview = (ImageView) findViewById(R.id.member_color);
        nameEdit = (ClearEditText) findViewById(R.id.member_name);
        nameEdit.addTextChangedListener(new TextWatcher() {
            // First character the avatar was last drawn for, or null when the name is empty.
            Character lastChar;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Truncates anything over five characters; the setText re-enters this watcher with
                // length 5, so it stops after one pass.
                if (s.length() > 5) {
                    showToast("只能输入5个字哦");
                    nameEdit.setText(s.subSequence(0, 5));
                    nameEdit.setSelection(5);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    char ch = s.charAt(0);
                    // Redraws only when the first character changes, so typing "Ann" draws the
                    // avatar at "A" and skips "n" and "n".
                    if (lastChar == null || lastChar != ch) {
                        updateAvatar(s.toString());
                        lastChar = ch;
                    }
                } else {
                    // Clearing the name redraws once with empty text and resets lastChar so the
                    // next typed letter redraws again.
                    if (lastChar != null) {
                        updateAvatar(s.toString());
                        lastChar = null;
                    }
                }
            }
        });
        // Runs the watcher above, so an edited member's avatar appears at once.
        nameEdit.setText(member.getName());
        nameEdit.setSelection(nameEdit.length());
        // 选择颜色
        GridView gridView = (GridView) findViewById(R.id.member_color_list);
        colorAdapter = new CardColorAdapter(this, R.array.card_colors);
        gridView.setAdapter(colorAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Marks the picked cell and fills the preview with its color as an oval.
                colorAdapter.selectPosition(position);
                GradientDrawable background = new GradientDrawable();
                background.setShape(GradientDrawable.OVAL);
                background.setColor(colorAdapter.getSelectedColor());
                colorPreview.setBackgroundDrawable(background);
            }
        });
        String color = member.getColor();
        if (TextUtils.isEmpty(color)) {
            colorAdapter.setSelectedColor(0);
        } else {
            // Stored colors may lack the leading '#', which Color.parseColor needs; "FF5722"
            // becomes "#FF5722".
            if (!color.startsWith("#")) {
                color = "#" + color;
            }
            colorAdapter.setSelectedColor(Color.parseColor(color));
        }
        // Fires the grid's click listener for the chosen position so the preview shows the
        // starting color without a tap.
        gridView.performItemClick(gridView, colorAdapter.getSelectedPosition(), colorAdapter.getSelectedPosition());

        findViewById(R.id.member_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveMember();
            }
        });
    }

    @Override
    public boolean useImmersiveStatusBar() {
        // Immersive mode applies only above API 19, whatever the base class allows.
        return super.useImmersiveStatusBar() && Build.VERSION.SDK_INT > 19;
    }

    private void updateAvatar(String text) {
        TextAvatarDrawable textAvatarDrawable = new TextAvatarDrawable(text, Color.WHITE);
        textAvatarDrawable.setTextSize(AppUtils.dpToPx(this, 18));
        colorPreview.setImageDrawable(textAvatarDrawable);
    }

    private void saveMember() {
        String name = nameEdit.getText().toString();
        if (TextUtils.isEmpty(name)) {
            nameEdit.setError("请输入成员名称");
            showToast("请输入成员名称");
            return;
        }
        member.setName(name);
        // Drops the alpha byte and writes six uppercase hex digits, so 0xFFFF5722 is stored as
        // "#FF5722".
        String color = String.format("#%06X", 0xFFFFFF & colorAdapter.getSelectedColor());
        member.setColor(color);
        MemberService repo = DataManager.getInstance().getMemberService();
        addDisposable((isEdit ? repo.updateMember(this, member) : repo.addMember(this, member))
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer id) throws Exception {
                        // Action 1 marks an update and 0 an add; the saved member goes with the
                        // event so listeners can reload.
                        JZApp.getEBus().post(new AccountBookChangedEvent(AddMemberActivity.this.member,
                                isEdit ? 1 : 0));
                        finish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("添加成员失败：" + throwable.getMessage());
                        logger.error("addMember failed!", throwable);
                    }
                }));
    }
}
