/*
 * Shows the bill that speech recognition produced from a recording and lets the user save it, edit
 * it, or go back and record again. A UserCharge is built from the VoiceForecastResult and the
 * recording file. Two asynchronous lookups then fill in the fund account, bill type and members,
 * and the screen is redrawn after each one. Saving splits the amount equally among the members,
 * writes the record, imports the recording, sends voice feedback and returns the charge to the
 * caller. The recording file is deleted once the screen is finished for good.
 */
package com.lormevio.accounting.jz.voice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.data.VoiceForecastResult;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.event.BillChangedEvent;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.sync.PushAnalyseService;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.util.UserPrefs;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Every path that ends with a saved record finishes the screen with RESULT_OK and the record under
 * "RESULT_ADD_RECORD"; going back to record again finishes without a result.
 */
public class VoiceAnalyseResultActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra keys; getStartIntent writes them and onCreate and buildCharge read them back.
     */
    private static final String PARAM_FOC_RES = "PARAM_FOC_RES";

    private static final String PARAM_VOICE_FILE = "PARAM_VOICE_FILE";

    private static final String PARAM_VOICE_WORD = "PARAM_VOICE_WORD";

    /**
     * The caller passes the parsed result, the recording's absolute path and the recognised text,
     * which becomes the memo.
     */
    public static Intent getStartIntent(Context context, VoiceForecastResult result, String voicePath, String voiceWord) {
        Intent i = new Intent(context, VoiceAnalyseResultActivity.class);
        i.putExtra(PARAM_FOC_RES, result);
        i.putExtra(PARAM_VOICE_FILE, voicePath);
        i.putExtra(PARAM_VOICE_WORD,voiceWord);
        return i;
    }

    private VoiceForecastResult forecastResult;
    /**
     * Built by buildCharge or restored from saved state; the async loaders later fill in its bill
     * type, fund account and member charges.
     */
    private UserCharge charge;
    /**
     * Members matched from the spoken names, cleared and refilled in place by loadMembers; saving
     * needs at least one.
     */
    private ArrayList<Member> members = new ArrayList<>(4);
    /**
     * The file name supplies the charge id, and the file is deleted in onDestroy.
     */
    private File voiceFile;
    private View rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_analyse_result);
        initViews();
        // The views are set up before the extras are read; a missing forecast throws
        // IllegalArgumentException and aborts creation.
        forecastResult = getIntent().getParcelableExtra(PARAM_FOC_RES);
        voiceFile = new File(getIntent().getStringExtra(PARAM_VOICE_FILE));
        if (forecastResult == null) {
            throw new IllegalArgumentException("参数异常！");
        }
        if (savedInstanceState != null) {
            charge = savedInstanceState.getParcelable("mCharge");
            members = savedInstanceState.getParcelableArrayList("mMembers");
            // Member charges are saved under their own key in onSaveInstanceState and are
            // reattached to the restored charge here.
            ArrayList<MemberCharge> memberCharges = savedInstanceState.getParcelableArrayList("mMemberCharges");
            charge.setMemberCharges(memberCharges);
            // Restored state is kept, and shown, only if the async lookups had finished before
            // saving; otherwise the charge is rebuilt from the forecast result.
            if (charge == null || charge.getUserBillType() == null || charge.getFundAccount() == null || members
                    .size() == 0) {
                buildCharge();
            } else {
                showCharge();
            }
        } else {
            buildCharge();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("mCharge", charge);
        outState.putParcelableArrayList("mMembers", members);
        // Member charges are stored apart from the charge and reattached by onCreate.
        outState.putParcelableArrayList("mMemberCharges", charge.getMemberCharges());
    }

    private void initViews() {
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        rootView=findViewById(R.id.rootView);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_edit).setOnClickListener(this);
        findViewById(R.id.btn_reVoice).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                EventTracker.track(activity, "voice_jz_OK", "语音记账-OK");
                saveCharge();
                break;
            case R.id.btn_edit:
                // Opens the full editor with the current charge, members and recording path;
                // request code 273 ties the reply to onActivityResult.
                Intent intent = AddRecordActivity.createVoice(this, charge, members, voiceFile.getAbsolutePath());
                startActivityForResult(intent, 273);
                break;
            case R.id.btn_reVoice:
                // Closing without a result leads to onDestroy, which deletes the recording because
                // this is not a configuration change.
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful reply to request 273 is handled; a cancelled edit leaves this screen
        // open so the user can still confirm.
        if (requestCode == 273 && resultCode == Activity.RESULT_OK) {
            UserCharge added = data.getParcelableExtra("RESULT_ADD_RECORD");
            added.setMemberCharges(data.<MemberCharge>getParcelableArrayListExtra("RESULT_ADD_RECORD_MEMBER_CHARGES"));
            // Feedback is sent with the flag false, together with both the charge built from the
            // forecast and the record the user saved in the editor.
            PushAnalyseService.startVoiceFeedback(this, false, charge, forecastResult, added);
            // The editor's reply is passed to the caller unchanged.
            setResult(Activity.RESULT_OK, data);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void saveCharge() {
        if (!isChargeValid()) {
            return;
        }
        int size = members.size();
        // The amount is split equally, e.g. 90 among 3 members gives 30 each; isChargeValid has
        // already ensured size is above zero.
        double averageMoney = charge.getMoney() / size;
        ArrayList<MemberCharge> mcs = new ArrayList<>(size);
        for (Member member : members) {
            mcs.add(new MemberCharge(charge, member, averageMoney));
        }
        charge.setMemberCharges(mcs);
        // The charge's book is looked up first, because a shared book changes the charge's type
        // before it is written.
        addDisposable(DataManager.getInstance().getShareBooksService().getShareBooks(asContext(), charge.getBooksId()).flatMap(new Function<Optional<ShareBooks>, SingleSource<Integer>>() {
            @Override
            public SingleSource<Integer> apply(Optional<ShareBooks> booksTypeOptional) throws Exception {
                AccountBook accountBook = booksTypeOptional.orNull();
                // Only a shared book changes the type and type id; otherwise the charge keeps the
                // values it already has.
                if (accountBook != null && accountBook.isShareBook()) {
                    charge.setType(6);
                    charge.setTypeId(accountBook.getBooksId());
                }
                // Emits the number of rows written, which the subscriber checks.
                return DataManager.getInstance().getChargeRepository().addOrModifyChargeRecord(asContext(), charge, false);
            }
        }).doOnSuccess(new Consumer<Integer>() {
            @Override
            public void accept(Integer rows) throws Exception {
                // blockingGet makes the recording import finish, under the charge id, before the
                // subscriber gets the row count.
                DataManager.getInstance().getImageSaver().importImageFile(asContext(), voiceFile.getAbsolutePath(), charge.getChargeId()).blockingGet();
            }
        }).compose(JZApp.workerSIOThreadChange()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer row) throws Exception {
                // A count of zero counts as a failed save, and the screen stays open.
                if (row > 0) {
                    // The flag is true and the same charge is passed as both the original and the
                    // final record, since the user accepted it unchanged.
                    PushAnalyseService.startVoiceFeedback(asContext(), true, charge, forecastResult,
                            charge);
                    showToast("保存成功！");
                    Intent it = new Intent();
                    it.putExtra("RESULT_ADD_RECORD", charge);
                    setResult(RESULT_OK, it);
                    // finish() only schedules closing, so the delayed sync and the bill-changed
                    // event below still run.
                    finish();
                    // 延迟同步
                    JZApp.doDelaySync();
                    JZApp.getEBus().post(new BillChangedEvent(charge, 0));
                } else {
                    showToast("保存失败");
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // Errors from the lookup, the write or the import all end here, and the screen
                // stays open.
                showToast("保存失败");
                logger.error("保存失败", throwable);
            }
        }));

    }

    /**
     * Called again after each async load, so every field that is not yet known is guarded or shown
     * from what the charge holds so far.
     */
    private void showCharge() {
        JZImageView mTypeIcon = ViewFinder.find(rootView, R.id.type_icon);//账单类型icon
        TextView mTypeName = ViewFinder.find(rootView, R.id.type_name);//账单类型名称
        TextView mItemMoney = ViewFinder.find(rootView, R.id.money);//钱
        TextView mItemTime = ViewFinder.find(rootView, R.id.time);//日期
        TextView mItemDetailTime = ViewFinder.find(rootView, R.id.detail_time);//具体时间
        TextView mFundType = ViewFinder.find(rootView, R.id.fund_type);//资金账户
        TextView mItemMember = ViewFinder.find(rootView, R.id.member);//成员
        TextView mItemMemo = ViewFinder.find(rootView, R.id.memo);//备注
        TextView mBooksType = ViewFinder.find(rootView, R.id.books_type);//账本类型
        UserBillType billType = charge.getUserBillType();
        // The bill type is null until loadFundAndBillType finishes; the icon and name stay
        // untouched until then.
        if (billType != null) {
            mTypeIcon.setImageState(new JZImageView.ImageStateBuilder().iconName(billType.getIcon()).iconColor(billType
                    .getColor()).bgColor(billType.getColor()));
            mTypeName.setText(billType.getName());
        }
        if (charge.getFundAccount() != null) {
            mFundType.setText(charge.getFundAccount().getAccountName());
        }
        // Only bill type 0 shows the amount as positive; any other type, or no type yet, shows it
        // negated, e.g. 25 is shown as -25.
        mItemMoney.setText(AppUtils.formatMoneyGrouped(billType != null && billType.getType() == 0 ? charge.getMoney
                () :
                -charge.getMoney()));
        mItemTime.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(charge.getDate()));
        mItemDetailTime.setText(charge.getDetailTime());
        StringBuilder s = new StringBuilder();
        // With no members the line shows a fixed single-person label. Otherwise names are joined
        // with commas and the trailing comma is removed, e.g. "A,B," becomes "A,B".
        if (members.size() == 0) {
            s.append("我");
        } else {
            for (Member member : members) {
                s.append(member.getName()).append(",");
            }
            s.deleteCharAt(s.length() - 1);
        }
        mItemMember.setText(s);
        mItemMemo.setText(charge.getMemo());
        // The book name comes from the current user's book, not from the charge.
        mBooksType.setText(JZApp.getCurrentUser().getBooksType().getName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The recording is removed when this screen is destroyed for good (not when it is
        // recreated for a configuration change); if deletion fails now it is retried at VM exit.
        if (!isChangingConfigurations() && !voiceFile.delete()) {
            voiceFile.deleteOnExit();
        }
    }

    private void buildCharge() {
        String name = voiceFile.getName();
        // The name needs a '.' after its fourth character, or substring throws; e.g.
        // "abcd1234.wav" gives the id "1234".
        String chargeId = name.substring(4, name.lastIndexOf('.'));// 去掉4个字符的前缀和扩展名
        charge = new UserCharge(chargeId);
        charge.setUserId(JZApp.getCurrentUser().getUserId());
        charge.setBooksId(JZApp.getCurrentUser().getBooksType().getBooksId());
        charge.setMoney(forecastResult.getMoney());
        charge.setMemo(getIntent().getStringExtra(PARAM_VOICE_WORD));
        // Only the bare file name is stored as the audio reference, and only when audio saving is
        // allowed.
        if (AppUtils.canSaveAudio()) {
            charge.setAudioUrl(voiceFile.getName());
        }
        Date now = new Date();
        // An empty or unparsable forecast date falls back to the current time; a parse failure is
        // logged, not shown to the user.
        if (!TextUtils.isEmpty(forecastResult.getDate())) {
            try {
                charge.setDate(DateUtils.getDateFormat().parse(forecastResult.getDate()));
            } catch (ParseException e) {
                logger.d("mForecastResult date format error!!!", e);
                charge.setDate(now);
            }
        } else {
            charge.setDate(now);
        }
        if (!TextUtils.isEmpty(forecastResult.getDetailTime())) {
            charge.setDetailTime(forecastResult.getDetailTime());
        } else {
            // A missing time of day is filled from the same now, so the date and the time agree.
            charge.setDetailTime(DateUtils.getTimeFormat().format(now));
        }
        String typeName = forecastResult.getBillTypeName();
        // Without a prefix the type defaults to 1. "in:" sets 0 and strips three characters, e.g.
        // "in:Salary" gives "Salary" with 0. "out:" strips four characters and keeps 1.
        int inOut = 1;
        if (typeName != null) {
            if (typeName.startsWith("in:")) {
                inOut = 0;
                typeName = typeName.substring(3);
            } else if (typeName.startsWith("out:")) {
                typeName = typeName.substring(4);
            }
        }
        // Both loaders are asynchronous and update the charge later; showCharge() below shows the
        // fields known so far.
        loadFundAndBillType(forecastResult.getFundName(), typeName, inOut);
        loadMembers(forecastResult.getMemberNames());
        showCharge();
    }

    /**
     * Looks up the fund account and the bill type together by name and direction in the current
     * user's book. The last chosen fund id from preferences is passed along with the names.
     */
    private void loadFundAndBillType(@Nullable String fundName, @Nullable String billName, int bType) {
        String userId = JZApp.getCurrentUserId();
        String booksId = JZApp.getCurrentUser().getBooksType().getBooksId();
        String prefFundId = UserPrefs.getString(asContext(), "SP_KEY_LAST_CHOOSE_FUND_ID");
        addDisposable(DataManager.getInstance().getUserBillTypeService().findBillTypeAndAccount(this, userId, booksId, fundName, billName, bType, prefFundId)
                .compose(JZApp.workerSIOThreadChange()).subscribe(new Consumer<Pair<FundAccount, UserBillType>>() {
                    @Override
                    public void accept(Pair<FundAccount, UserBillType> pair) throws Exception {
                        // The pair holds the fund account first and the bill type second.
                        charge.setUserBillType(pair.second);
                        charge.setFundAccount(pair.first);
                        showCharge();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("queryFundAndBillByNameOrDefault failed！", throwable);
                        showToast("读取失败！");
                        // Without a bill type and fund the charge cannot be saved, so the screen
                        // closes.
                        finish();
                    }
                }));
    }

    private void loadMembers(@Nullable String mmsStr) {
        // Spoken names are separated by ';'; an empty string is passed on as null rather than as
        // an empty array.
        String[] mms = !TextUtils.isEmpty(mmsStr) ? mmsStr.split(";") : null;
        String userId = JZApp.getCurrentUserId();
        String booksId = JZApp.getCurrentUser().getBooksType().getBooksId();
        addDisposable(DataManager.getInstance().getMemberService().queryMembersByNames(this, userId, booksId, mms).compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<List<Member>>() {
                    @Override
                    public void accept(List<Member> members) throws Exception {
                        // The lambda parameter hides the field, so the field is named through the
                        // outer instance and refilled in place.
                        VoiceAnalyseResultActivity.this.members.clear();
                        VoiceAnalyseResultActivity.this.members.addAll(members);
                        // An empty result gives an infinite or NaN share here, but isChargeValid()
                        // blocks saving until members exist, and saveCharge() recomputes the
                        // shares.
                        double averageMoney = charge.getMoney() / VoiceAnalyseResultActivity.this.members.size();
                        ArrayList<MemberCharge> mcs = new ArrayList<>(VoiceAnalyseResultActivity.this.members.size());
                        for (Member member : VoiceAnalyseResultActivity.this.members) {
                            mcs.add(new MemberCharge(charge, member, averageMoney));
                        }
                        charge.setMemberCharges(mcs);
                        showCharge();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("queryMembersByNames failed！", throwable);
                        showToast("读取失败！");
                        // Without members the charge cannot be saved either, so the screen closes.
                        finish();
                    }
                }));
    }

    private boolean isChargeValid() {
        // Saving needs both lookups to have filled in the charge and at least one member, which
        // also keeps the split in saveCharge from dividing by zero.
        return charge.getUserBillType() != null && charge.getFundAccount() != null && members.size() > 0;
    }

}
