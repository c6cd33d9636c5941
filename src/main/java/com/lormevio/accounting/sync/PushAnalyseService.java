/*
 * Sends three kinds of reports to the server from a queued background job: a push was received, a
 * push was opened, and voice-entry feedback that compares the charge parsed from speech with the
 * charge the user saved. The static start methods pack their arguments into intent extras, and
 * onHandleWork unpacks them by action and calls the matching report method. Each charge's member
 * list travels in its own extra and is set back onto the charge after unparcelling. The network
 * calls subscribe with callbacks that only log failures.
 */
package com.lormevio.accounting.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.data.VoiceForecastResult;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.push.data.PushRecord;

import java.util.ArrayList;

/**
 * 推送回执服务：发送推送接受回执、点击回执、语音记账反馈，
 * 目前采用多次操作都会排队执行
 */
public class PushAnalyseService extends JobIntentService {

    /**
     * Taken from the class name hash so every enqueueWork call for this service uses the same
     * stable id.
     */
    public static final int serviceJobId = PushAnalyseService.class.getName().hashCode();

    private static final String receivePushAction = "ACTION_RECEIVE_PUSH";
    private static final String openPushAction = "ACTION_OPEN_PUSH";
    private static final String voiceFeedbackAction = "ACTION_VOICE_FEEDBACK";

    /**
     * Extra keys shared by the start methods, which write them, and onHandleWork, which reads them
     * back.
     */
    private static final String pushRecordParam = "PARAM_PUSH_RECORD";
    private static final String analyseOkParam = "PARAM_ANALYSE_OK";
    private static final String analyseChargeParam = "PARAM_ANALYSE_CHARGE";
    private static final String analyseChargeMemberParam = "PARAM_ANALYSE_CHARGE_MEMBER";
    private static final String analyseResultParam = "PARAM_ANALYSE_RESULT";
    private static final String realChargeParam = "PARAM_REAL_CHARGE";
    private static final String realChargeMemberParam = "PARAM_REAL_CHARGE_MEMBER";

    public static void startReceivePush(Context context, PushRecord pushRecord) {
        Intent intent = new Intent(context, PushAnalyseService.class);
        intent.setAction(receivePushAction);
        // The record is carried as a Parcelable extra and read back with getParcelableExtra.
        intent.putExtra(pushRecordParam, pushRecord);
        enqueueIntent(context, intent);
    }

    public static void startOpenPush(Context context, PushRecord pushRecord) {
        Intent intent = new Intent(context, PushAnalyseService.class);
        intent.setAction(openPushAction);
        intent.putExtra(pushRecordParam, pushRecord);
        enqueueIntent(context, intent);
    }

    public static void startVoiceFeedback(Context context, boolean analyseOk, UserCharge analyseCharge, VoiceForecastResult result, UserCharge realCharge) {
        Intent intent = new Intent(context, PushAnalyseService.class);
        intent.setAction(voiceFeedbackAction);
        intent.putExtra(analyseOkParam, analyseOk);
        intent.putExtra(analyseChargeParam, analyseCharge);
        // Member lists are put in separate extras and reattached in onHandleWork. Both charges
        // must be non-null here, since getMemberCharges is called on each.
        intent.putParcelableArrayListExtra(analyseChargeMemberParam, analyseCharge.getMemberCharges());
        intent.putExtra(analyseResultParam, result);
        intent.putExtra(realChargeParam, realCharge);
        intent.putParcelableArrayListExtra(realChargeMemberParam, realCharge.getMemberCharges());
        enqueueIntent(context, intent);
    }

    public static void enqueueIntent(Context context, Intent intent) {
        enqueueWork(context, PushAnalyseService.class, serviceJobId, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // An intent with no action is ignored; an unknown action matches no case and does nothing.
        if (intent.getAction() != null) {
            try {
                switch (intent.getAction()) {
                    case receivePushAction:
                        PushRecord pushRecord = intent.getParcelableExtra(pushRecordParam);
                        reportPushReceived(pushRecord);
                        break;
                    case openPushAction:
                        pushRecord = intent.getParcelableExtra(pushRecordParam);
                        reportPushOpened(pushRecord);
                        break;
                    case voiceFeedbackAction:
                        // If the flag extra is missing, the analysis counts as correct.
                        boolean analyseOk = intent.getBooleanExtra(analyseOkParam, true);
                        VoiceForecastResult result = intent.getParcelableExtra(analyseResultParam);
                        UserCharge analyseCharge = intent.getParcelableExtra(analyseChargeParam);
                        // The member list is put back onto the unparcelled charge before the
                        // feedback fields are built from it.
                        analyseCharge.setMemberCharges(intent.getParcelableArrayListExtra(analyseChargeMemberParam));
                        UserCharge realCharge = intent.getParcelableExtra(realChargeParam);
                        realCharge.setMemberCharges(intent.getParcelableArrayListExtra(realChargeMemberParam));

                        sendVoiceFeedback(analyseOk, analyseCharge, result, realCharge);
                        break;
                }
            } catch (Exception e) {
                Logger logger = new Logger();
                logger.error("PushAnalyseService uncatched exception!", e);
            }
        }
    }

    @SuppressLint("CheckResult")
    private void reportPushReceived(PushRecord pushRecord) {
        // sendPushEvent receives 1 for a received push here and 0 for an opened one in
        // reportPushOpened.
        JZApp.getJzNetApi().sendPushEvent(pushRecord.getPushNo(), 1).subscribe(new Consumer<ApiResponse>() {
            @Override
            public void accept(ApiResponse apiResponse) throws Exception {
                if (!apiResponse.isSuccess()) {
                    Logger logger = new Logger();
                    logger.error("send push open event failed! code=" + apiResponse.getCode() + "; desc=" + apiResponse.getDesc());
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Logger logger = new Logger();
                logger.error("send push receive event failed!", throwable);
            }
        });
    }

    @SuppressLint("CheckResult")
    private void reportPushOpened(PushRecord pushRecord) {
        JZApp.getJzNetApi().sendPushEvent(pushRecord.getPushNo(), 0).subscribe(new Consumer<ApiResponse>() {
            @Override
            public void accept(ApiResponse apiResponse) throws Exception {
                if (!apiResponse.isSuccess()) {
                    Logger logger = new Logger();
                    logger.error("send push open event failed! code=" + apiResponse.getCode() + "; desc=" + apiResponse.getDesc());
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Logger logger = new Logger();
                logger.error("send push open event failed!", throwable);
            }
        });
    }

    /**
     * Each compared field is sent as "analysed;real", e.g. moneys "12.5;13.0". The books name
     * comes from the analysed charge's books id: a BooksType match is looked up first, then
     * ShareBooks, then a parentType of 0, and the result is mapped through getBooksTypeName.
     */
    @SuppressLint("CheckResult")
    private void sendVoiceFeedback(boolean analyseOk, UserCharge analyseCharge,
                                   VoiceForecastResult result, UserCharge realCharge) {

        String voiceText = analyseCharge.getMemo();
        String receiverName = result.getReceiverName();
        String uid = analyseCharge.getUserId();
        String isRight = analyseOk ? "true" : "false";
        // Both dates use the same DateUtils format so the two halves can be compared side by side.
        String dateTimes = DateUtils.getDateFormat().format(analyseCharge.getDate()) + ";" + DateUtils.getDateFormat().format(realCharge.getDate());
        String detailTimes = analyseCharge.getDetailTime() + ";" + realCharge.getDetailTime();
        String personTags = joinMemberNames(analyseCharge.getMemberCharges()) + ";" + joinMemberNames(realCharge.getMemberCharges());
        String typeNames = billTypeLabel(analyseCharge) + ";" + billTypeLabel(realCharge);
        String accountNames = analyseCharge.getFundAccount().getAccountName() + ";" + realCharge.getFundAccount().getAccountName();
        String booksId = analyseCharge.getBooksId();
        String moneys = String.valueOf(analyseCharge.getMoney()) + ";" + String.valueOf(realCharge.getMoney());
        int parentType;
        // blockingGet is acceptable here because onHandleWork runs on the job's worker thread.
        Optional<BooksType> booksTypeOptional = DataManager.getInstance().getBooksTypeService().getBooksTypeById(this, booksId).blockingGet();
        if (booksTypeOptional.isPresent()) {
            parentType = booksTypeOptional.get().getParentType();
        } else {
            Optional<ShareBooks> shareBooksOptional = DataManager.getInstance().getShareBooksService().getShareBooks(this, booksId).blockingGet();
            if (shareBooksOptional.isPresent()) {
                parentType = shareBooksOptional.get().getParentType();
            } else {
                //could not found share books
                parentType = 0;
            }
        }
        // When parentType matches no configured value, getBooksTypeName falls back to the first
        // name.
        String booksNames = getBooksTypeName(parentType);

        JZApp.getJzNetApi().voiceFeedback(isRight, receiverName, uid, booksNames, voiceText, personTags, accountNames, typeNames, detailTimes, dateTimes, moneys).subscribe(new Consumer<ApiResponse>() {
            @Override
            public void accept(ApiResponse apiResponse) throws Exception {
                if (!apiResponse.isSuccess()) {
                    Logger logger = new Logger();
                    logger.error("voice feedback failed! code=" + apiResponse.getCode() + "; desc=" + apiResponse.getDesc());
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Logger logger = new Logger();
                logger.error("voice feedback failed!", throwable);
            }
        });
    }

    /**
     * Searches the parentType array for the first entry equal to parentType and returns the name
     * at the same index. For example, with {0, 2, 5} and parentType 5 the index is 2; with 7 the
     * search ends at index 3, which equals the length, so the first name is used.
     */
    private String getBooksTypeName(int parentType) {
        String[] typeNameArr = getResources().getStringArray(R.array.booksTypeName_short);
        int[] typeParentTypeArr = getResources().getIntArray(R.array.booksTypeName_short_parentType);
        int index = 0;
        for (; index < typeParentTypeArr.length; index++) {
            if (typeParentTypeArr[index] == parentType)
                break;
        }
        //未找到时使用第一个
        if (index == typeParentTypeArr.length) {
            index = 0;
        }
        return typeNameArr[index];
    }

    /**
     * Joins member names with commas, e.g. "A,B"; the trailing comma is removed, and a null or
     * empty list gives "".
     */
    private String joinMemberNames(ArrayList<MemberCharge> memberCharges) {
        if (memberCharges == null || memberCharges.size() == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (MemberCharge mc : memberCharges) {
            sb.append(mc.getMember().getName()).append(',');
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Prefixes the bill type name with "in:" for type 0 and "out:" for any other type, e.g. type 0
     * named "Salary" gives "in:Salary". A null charge or bill type gives "".
     */
    private String billTypeLabel(UserCharge userCharge) {
        if (userCharge == null || userCharge.getUserBillType() == null) {
            return "";
        }
        final int type = userCharge.getUserBillType().getType();
        final String prefix;
        //类型0为收入
        if (type == 0) {
            prefix = "in:";
        } else {
            prefix = "out:";
        }
        return prefix + userCharge.getUserBillType().getName();
    }

}
