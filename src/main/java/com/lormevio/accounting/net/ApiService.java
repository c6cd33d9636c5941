package com.lormevio.accounting.net;

import b.a.ak;

import c.af;
import c.y;

import com.lormevio.accounting.data.AwardHistoryData;
import com.lormevio.accounting.data.BaseReplyData;
import com.lormevio.accounting.data.BillAnalysisResult;
import com.lormevio.accounting.data.NotificationCount;
import com.lormevio.accounting.data.NotificationItem;
import com.lormevio.accounting.data.PageData;
import com.lormevio.accounting.data.PersonalInfoExistData;
import com.lormevio.accounting.data.PlaceSearchResult;
import com.lormevio.accounting.data.PushHistoryData;
import com.lormevio.accounting.data.ReplyPageData;
import com.lormevio.accounting.data.StatusChangeResult;
import com.lormevio.accounting.data.TopicComment;
import com.lormevio.accounting.data.TopicInfo;
import com.lormevio.accounting.data.TopicItem;
import com.lormevio.accounting.data.TopicReply;
import com.lormevio.accounting.data.UnpaidOrder;
import com.lormevio.accounting.data.UpdateIntroductionList;
import com.lormevio.accounting.data.VipBenefitData;
import com.lormevio.accounting.data.VipBuyRecordList;
import com.lormevio.accounting.data.VipPriceConfig;
import com.lormevio.accounting.data.VipPrivilegeConfig;
import com.lormevio.accounting.data.VoiceForecastResult;
import com.lormevio.accounting.data.WalletMainPage;
import com.lormevio.accounting.net.data.AboutUsData;
import com.lormevio.accounting.net.data.ActivityItem;
import com.lormevio.accounting.net.data.AddShareBookResult;
import com.lormevio.accounting.net.data.AnnouncementData;
import com.lormevio.accounting.net.data.BackupDateInterval;
import com.lormevio.accounting.net.data.BannerData;
import com.lormevio.accounting.net.data.BindStatusData;
import com.lormevio.accounting.net.data.ClockAccountResult;
import com.lormevio.accounting.net.data.GiftData;
import com.lormevio.accounting.net.data.GoldDetailData;
import com.lormevio.accounting.net.data.HeadlineData;
import com.lormevio.accounting.net.data.ImageAddressData;
import com.lormevio.accounting.net.data.InviteFriendsData;
import com.lormevio.accounting.net.data.InvitedFriend;
import com.lormevio.accounting.net.data.JoinBookResult;
import com.lormevio.accounting.net.data.JoinPeriodData;
import com.lormevio.accounting.net.data.LoginData;
import com.lormevio.accounting.net.data.MergeAccountResult;
import com.lormevio.accounting.net.data.MonthRankData;
import com.lormevio.accounting.net.data.MyTopicData;
import com.lormevio.accounting.net.data.ParticipateStateData;
import com.lormevio.accounting.net.data.PatchData;
import com.lormevio.accounting.net.data.PayRecordData;
import com.lormevio.accounting.net.data.PayResultData;
import com.lormevio.accounting.net.data.RegisterData;
import com.lormevio.accounting.net.data.RemindData;
import com.lormevio.accounting.net.data.RemoveMemberResult;
import com.lormevio.accounting.net.data.RewardPayData;
import com.lormevio.accounting.net.data.SecretKeyData;
import com.lormevio.accounting.net.data.SecretKeySaveResult;
import com.lormevio.accounting.net.data.ShareTreeData;
import com.lormevio.accounting.net.data.SimpleUserData;
import com.lormevio.accounting.net.data.StartUpData;
import com.lormevio.accounting.net.data.ThemeListData;
import com.lormevio.accounting.net.data.ThemesData;
import com.lormevio.accounting.net.data.TopicCounts;
import com.lormevio.accounting.net.data.UploadIconResult;
import com.lormevio.accounting.net.data.UserSignData;
import com.lormevio.accounting.net.data.VerifyCodeData;
import com.lormevio.accounting.net.data.WishTypeData;
import com.belnorex.yyad.addata.AdData;

import e.b.c_2;
import e.b.d_2;
import e.b.e_2;
import e.b.f_2;
import e.b.i;
import e.b.l;
import e.b.o;
import e.b.q;
import e.b.s;
import e.b.t;
import e.b.x;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface ApiService {

    @o(a = "/api/config/start_up")
    @e_2
    ak<ApiResponse<StartUpData>> getStartUp(@c_2(a = "startVer") int lastVersionCode);

    // 查询广告，返回原始响应体
    @o(a = "/chargebook/config/queryAdverts.go")
    @e_2
    ak<af> queryAdvertsRaw(@c_2(a = "position") String position, @c_2(a = "advertsAuth") String advertsAuth);

    @o(a = "/chargebook/pay/pay_record.go")
    ak<ApiResponse<PayRecordData>> getPayRecords();

    @o(a = "/api/config/get_banner")
    ak<ApiResponse<BannerData>> getBanners();

    //签到加分
    @o(a = "/api/useracct/user_sign")
    @e_2
    ak<ApiResponse<UserSignData>> userSign(@c_2(a = "cuserId") String cuserId,
                                           @c_2(a = "itype") String itype,
                                           @c_2(a = "version") String version);

    @o(a = "/api/config/about_us")
    ak<ApiResponse<AboutUsData>> getAboutUs(@i(a = "appId") String versionName,
                                            @i(a = "accessToken") String oauthToken);

    // 获取头条
    @o(a = "/api/config/get_headlines")
    ak<ApiResponse<HeadlineData>> getHeadlines(@i(a = "appId") String appId);

    // 获取积分
    @o(a = "/api/useracct/add_integral")
    @e_2
    ak<ApiResponse> addIntegral(@c_2(a = "cuserId") String cuserId,
                                @c_2(a = "itype") String itype);

    //获取消息推送历史
    @f_2(a = "/api/push/getHistoryPushMsg")
    ak<ApiResponse<PushHistoryData>> getPushHistory();

    // 获取金币收支明细
    @o(a = "/api/useracct/query_goldDetail")
    @e_2
    ak<ApiResponse<GoldDetailData>> queryGoldDetail(@c_2(a = "cuserId") String cuserId,
                                                    @c_2(a = "itype") int itype);

    // 删除消息
    @o(a = "/api/notification/delete")
    @e_2
    ak<ApiResponse> deleteNotification(@c_2(a = "notificationId") String notificationId);

    @o(a = "/api/activity/winBonus/queryJoinPeriod")
    @e_2
    ak<ApiResponse<JoinPeriodData>> queryWinBonusJoinPeriod(@c_2(a = "cuserId") String cuserId);

    @o(a = "/api/topic/getTopicList")
    @e_2
    ak<ApiResponse<PageData<TopicItem>>> getTopicList(@c_2(a = "pageSize") int pageSize,
                                                      @c_2(a = "currentPage") int current,
                                                      @c_2(a = "onlyMine") int isMine);

    //获取话题参加数统计
    @o(a = "/api/topic/getCounts")
    @e_2
    ak<ApiResponse<TopicCounts>> getTopicCounts(@c_2(a = "topicId") String topicId);

    //话题取赞、取消赞
    @o(a = "/api/topic/changePraiseStatus")
    @e_2
    ak<ApiResponse<StatusChangeResult>> changePraiseStatus(@c_2(a = "commentIds") String commentId);

    @l
    @o(a = "/sync/syncdata.go")
    e.b_2<af> syncData(@i(a = "cuserid") String userId,
                       @i(a = "imei") String imei,
                       @i(a = "timestamp") long time,
                       @i(a = "source") String source,
                       @i(a = "iversion") long iVersion,
                       @i(a = "md5Code") String md5Code,
                       @i(a = "sign") String sign,
                       @q y.b_2 file);

    @l
    @o(a = "/sync/syncimg.go")
    ak<ApiResponse> syncImage(@i(a = "imageName") String imageName,
                              @i(a = "thumbName") String thumbName,
                              @i(a = "syncType") String syncType,
                              @i(a = "sign") String sign,
                              @i(a = "billDate") String date,
                              @q y.b_2 img, @q y.b_2 thumb);


    //上传语音
    @l
    @o(a = "/sync/syncAudio")
    ak<ApiResponse> syncAudio(@i(a = "sign") String sign,
                              @q y.b_2 audio);

    //初始化用户
    @o(a = "/user/initUserData.go")
    @e_2
    ak<ApiResponse> initUserData(@c_2(a = "oldUserId") String oldUserId,
                                 @c_2(a = "cuserId") String newUserId);

//发邮件
    @o(a = "/user/sendChargeEmail.go")
    @e_2
    ak<ApiResponse> sendChargeEmail(@c_2(a = "cuserId") String cuserId,
                                    @c_2(a = "beginDate") String beginDate,
                                    @c_2(a = "endDate") String endDate,
                                    @c_2(a = "email") String email,
                                    @c_2(a = "itype") int itype,
                                    @c_2(a = "ids") String ids);

    @o(a = "/api/topic/getTopicInfo")
    @e_2
    ak<ApiResponse<TopicInfo>> getTopicInfo(@c_2(a = "topicId") String topicId);

    // 上报AppLog
    @l
    @o(a = "/api/account/upload_appLog")
    e.b_2<ApiResponse> uploadAppLog(@i(a = "cmodel") String model,
                                    @i(a = "cphoneos") String os,
                                    @i(a = "cdate") String dateTime,
                                    @i(a = "cmemo") String memo,
                                    @i(a = "itype") String type,
                                    @q y.b_2 file);

    // 获取手机主题
    @o(a = "/api/config/get_themes")
    @e_2
    e.b_2<ApiResponse<ThemesData>> getThemes(@c_2(a = "releaseVersion") String releaseVersion);

    //主题使用次数统计
    @o(a = "/user/themeCount.go")
    @e_2
    ak<ApiResponse> countTheme(@c_2(a = "cuserId") String cuserId, @c_2(a = "themeId") int themeId);

    // 查询心愿类型
    @o(a = "/api/account/query_wishType")
    ak<ApiResponse<WishTypeData>> queryWishTypes(@i(a = "appId") String versionName);

    @o(a = "/api/topic/queryBaseReply")
    @e_2
    ak<ApiResponse<BaseReplyData>> queryBaseReply(@c_2(a = "commentId") String commentId,
                                                  @c_2(a = "replyCount") int replyCount,
                                                  @c_2(a = "itype") int itype);

    @o(a = "/api/account/checkRemind")
    @e_2
    ak<ApiResponse<RemindData>> checkRemind(
            @c_2(a = "releaseVersion") String releaseVersion, @c_2(a = "cuserid") String cuserid);

    //消息数
    @o(a = "/api/notification/getNotificationCount")
    ak<ApiResponse<NotificationCount>> getNotificationCount();

    //查询消息
    @o(a = "/api/notification/getNotifications")
    @e_2
    ak<ApiResponse<PageData<NotificationItem>>> getNotifications(@c_2(a = "pageSize") int pageSize,
                                                                 @c_2(a = "currentPage") int currentPage);

    //设置消息已读
    @o(a = "/api/notification/read")
    @e_2
    ak<ApiResponse> markNotificationRead(@c_2(a = "notificationId") String notificationId);

    //根据ID获取评论
    @o(a = "/api/topic/getComments")
    @e_2
    ak<ApiResponse<PageData<TopicComment>>> getTopicComments(@c_2(a = "topicId") String topicId, @c_2(a = "pageSize") int pageSize, @c_2(a = "currentPage") int currentPage, @c_2(a = "orderType") int orderType);

    //根据Id获取回复
    @o(a = "/api/topic/getReplys")
    @e_2
    ak<ApiResponse<ReplyPageData<TopicReply>>> getTopicReplies(@c_2(a = "id") String id,
                                                               @c_2(a = "pageSize") int pageSize,
                                                               @c_2(a = "currentPage") int currentPage);

    // 获取礼物
    @o(a = "/chargebook/config/get_gifts.go")
    @e_2
    ak<ApiResponse<GiftData>> getGifts(@c_2(a = "wishName") String wishName);

    @o(a = "/api/topic/awardHistories")
    ak<ApiResponse<AwardHistoryData>> getAwardHistories();

    // 版本说明
    @o(a = "/api/config/query_updateIntroductionList")
    ak<ApiResponse<UpdateIntroductionList>> getUpdateIntroductions();

    //做信息举报
    @o(a = "/api/topic/report")
    @e_2
    ak<ApiResponse> reportTopic(@c_2(a = "id") String id, @c_2(a = "type") int reason);

    @o(a = "/chargebook/config/push_userSignature.go")
    @e_2
    ak<ApiResponse> pushUserSignature(@c_2(a = "crealName") String crealName,
                                      @c_2(a = "cuserSignature") String cuserSignature,
                                      @c_2(a = "cuserId") String cuserId);

    @f_2(a = "/api/activity/winBonus/appShareStatis")
    ak<ApiResponse> reportWinBonusShare(@t(a = "pageUrl") String pageUrl);

    // 查询用户账单整理结果
    @o(a = "/api/activity/query_billAnalysisResult")
    @e_2
    ak<ApiResponse<BillAnalysisResult>> queryBillAnalysisResult(@c_2(a = "activityId") String activityId);

    @o(a = "/api/vip/queryBuyRecordList")
    ak<ApiResponse<VipBuyRecordList>> getVipBuyRecords();

    // VIP专享
    @o(a = "api/vip/config/getPrivilegeConfig")
    ak<ApiResponse<VipPrivilegeConfig>> getVipPrivilegeConfig();

    // VIP权益
    @o(a = "/api/vip/queryVipBenefit")
    ak<ApiResponse<VipBenefitData>> getVipBenefits();

    // 兑换VIP权益
    @o(a = "/api/vip/receiveVipBenefit")
    @e_2
    ak<ApiResponse> receiveVipBenefit(@c_2(a = "bid") String bid);

    // VIP价格配置
    @o(a = "/api/vip/config/getPriceConfig")
    ak<ApiResponse<VipPriceConfig>> getVipPriceConfig();

    // 保存用户账单整理结果
    @o(a = "/api/activity/save_billAnalysisResult")
    @e_2
    ak<ApiResponse> saveBillAnalysisResult(@c_2(a = "activityId") String activityId,
                                           @c_2(a = "totalExpand") double totalExpand,
                                           @c_2(a = "totalIncome") double totalIncome,
                                           @c_2(a = "necessaryConsume") double necessaryConsume,
                                           @c_2(a = "heartConsume") double heartConsume,
                                           @c_2(a = "unnecessaryConsume") double unnecessaryConsume,
                                           @c_2(a = "sex") int sex,
                                           @c_2(a = "birthday") int birthday,
                                           @c_2(a = "province") String province,
                                           @c_2(a = "city") String city);

    @o(a = "/chargebook/sharebook/save_secretKey.go")
    @e_2
    ak<ApiResponse<SecretKeySaveResult>> saveShareBookSecretKey(@c_2(a = "cuserId") String cuserId,
                                                                @c_2(a = "cbooksId") String cbooksId,
                                                                @c_2(a = "secretKey") String secretKey);

    @o(a = "/api/user/bind_mergeAccount.go")
    @e_2
    ak<ApiResponse<MergeAccountResult>> bindMergeAccount(@c_2(a = "cuserId") String cuserId,
                                                         @c_2(a = "cmobileNo") String cmobileNo,
                                                         @c_2(a = "oauthId") String oauthId,
                                                         @c_2(a = "cunionId") String cunionId,
                                                         @c_2(a = "oauthType") String oauthType,
                                                         @c_2(a = "crealName") String crealName,
                                                         @c_2(a = "cicon") String cicon,
                                                         @c_2(a = "mergeType") String mergeType,
                                                         @c_2(a = "yzm") String yzm,
                                                         @c_2(a = "cpwd") String cpwd);

    @o(a = "/chargebook/sharebook/query_secretKey.go")
    @e_2
    ak<ApiResponse<SecretKeyData>> querySecretKey(@c_2(a = "cuserId") String cuserId,
                                                  @c_2(a = "cbooksId") String cbooksId);

    //获取共享账本的密钥文字输入状态
    @o(a = "/chargebook/sharebook/get_secretInputState.go")
    @e_2
    ak<ApiResponse> getSecretInputState(@c_2(a = "cuserId") String cuserId);

    //提交奖励
    @o(a = "/api/pay/reward")
    @e_2
    ak<ApiResponse<RewardPayData>> submitReward(@c_2(a = "payType") String payType,
                                                @c_2(a = "mobileType") String mobileType,
                                                @c_2(a = "payMoney") String payMoney,
                                                @c_2(a = "memo") String memo,
                                                @c_2(a = "cimei") String cimei,
                                                @c_2(a = "cmodel") String cmodel,
                                                @c_2(a = "cwriteDate") String cwriteDate);

    @o(a = "/chargebook/sharebook/join_book.go")
    @e_2
    ak<ApiResponse<JoinBookResult>> joinShareBook(@c_2(a = "cuserId") String cuserId,
                                                  @c_2(a = "secretKey") String secretKey);

    //移除共享帐本成员
    @o(a = "/chargebook/sharebook/remove_member.go")
    @e_2
    ak<ApiResponse<RemoveMemberResult>> removeShareBookMember(@c_2(a = "cmemberId") String cmemberId,
                                                              @c_2(a = "cbooksId") String cbooksId,
                                                              @c_2(a = "istate") String istate);

    @o(a = "/chargebook/config/queryAdverts.go")
    @e_2
    ak<ApiResponse<List<AdData>>> queryAdverts(@c_2(a = "position") String position,
                                               @c_2(a = "advertsAuth") String advertsAuth);

    // 获取验证码
    @o(a = "/chargebook/user/send_sms.go")
    @e_2
    ak<ApiResponse<VerifyCodeData>> sendSmsCode(@c_2(a = "cmobileNo") String cmobileNo,
                                                @c_2(a = "yzmType") String yzmType,
                                                @c_2(a = "channelType") String channelType,
                                                @c_2(a = "timeStamp") Long timestamp,
                                                @c_2(a = "signMsg") String signMsg,
                                                @c_2(a = "imgYzm") String imageCode);

    @f_2(a = "/api/account/query_imgAddr")
    ak<ApiResponse<ImageAddressData>> queryImageAddress(@t(a = "cuserId") String cuserId,
                                                        @t(a = "location") String location,
                                                        @i(a = "Cache-Control") String cacheControl);

    @o(a = "/api/account/maintenanceByAndroid")
    @e_2
    ak<ApiResponse<PatchData>> getMaintenancePatch(@c_2(a = "appVersion") String addVersion,
                                                   @c_2(a = "tinker_id") String version,
                                                   @c_2(a = "patch_id") String patchVersion,
                                                   @c_2(a = "flavor") String flavor);


    @e_2
    @o(a = "/oauth/oauthlogin.go")
    ak<ApiResponse<LoginData>> loginByOauth(@d_2 Map<String, String> params);

    @e_2
    @o(a = "/chargebook/user/mobile_register.go")
    ak<ApiResponse<RegisterData>> registerByMobile(@d_2 HashMap<String, String> params);

    @e_2
    @o(a = "/chargebook/user/binding_cphone.go")
    ak<ApiResponse> bindPhone(@c_2(a = "cuserId") String cuserId,
                              @c_2(a = "cmobileNo") String mobileNo,
                              @c_2(a = "yzm") String code,
                              @c_2(a = "cpwd") String pwd,
                              @c_2(a = "mobileType") String mobileType,
                              @c_2(a = "inviteCode") String inviteCode);
    @e_2
    @o(a = "/user/login.go")
    ak<ApiResponse<LoginData>> login(@d_2 Map<String,String> params);

    @e_2
    @o(a = "/api/user/query_userInfoByOauthId.go")
    ak<ApiResponse<SimpleUserData>> queryUserByOauth(@c_2(a = "oauthId") String openId,
                                                     @c_2(a = "cunionId") String unionId,
                                                     @c_2(a = "oauthType") String oauthType);
    @e_2
    @o(a = "/api/user/query_userInfoByMobileNo.go")
    ak<ApiResponse<SimpleUserData>> queryUserByMobile(@c_2(a = "cmobileNo") String mobileNo);

    @e_2
    @o(a = "/api/user/bind_oauthAccount.go")
    ak<ApiResponse> bindOauthAccount(@c_2(a = "cuserId") String mobileNum,
                                     @c_2(a = "oauthId") String oauthId,
                                     @c_2(a = "cunionId") String unionId,
                                     @c_2(a = "oauthType") String oauthType,
                                     @c_2(a = "cicon") String icon,
                                     @c_2(a = "crealName") String realName);

    @e_2
    @o(a = "/api/user/unbind_oauthAccount.go")
    ak<ApiResponse> unbindOauthAccount(@c_2(a = "cuserId") String cuserId,
                                     @c_2(a = "oauthType") String oauthType);

    @o(a = "/api/config/get_themes")
    @e_2
    ak<ApiResponse<ThemeListData>> getThemesByIds(@c_2(a = "themeIds") String themeIds);

    @f_2(a = "http://restapi.amap.com/v3/place/text?output=json&extensions=base")
    ak<PlaceSearchResult> searchPlacesByKeyword(@t(a = "keywords") String keywords,
                                                @t(a = "key") String key,
                                                @t(a = "city") String city);

    @f_2(a = "http://restapi.amap.com/v3/place/around?output=json&extensions=base")
    ak<PlaceSearchResult> searchNearbyPlaces(@t(a = "location") String location,
                                             @t(a = "key") String key,
                                             @t(a = "radius") int radius);

    @o(a = "/api/useracct/share_tree")
    ak<ApiResponse<ShareTreeData>> getShareTree();

    @o(a = "/api/invitation/getMonthRank")
    @e_2
    ak<ApiResponse<MonthRankData>> getMonthRank(@c_2(a = "month") String month);

    @o(a = "/api/invitation/inputInviteCode")
    @e_2
    ak<ApiResponse> inputInviteCode(@c_2(a = "inviteCode") String inviteCode);

    @o(a = "/api/invitation/inviteFriends")
    ak<ApiResponse<InviteFriendsData>> inviteFriends();

    @o(a = "/api/invitation/getInvitedFriends")
    @e_2
    ak<ApiResponse<PageData<InvitedFriend>>> getInvitedFriends(@c_2(a = "currentPage") int currentPage,
                                                               @c_2(a = "pageSize") int pageSize);

    @o(a = "/api/user/query_isBind.go")
    @e_2
    ak<ApiResponse<BindStatusData>> queryBindStatus(@c_2(a = "cuserId") String userId);

    @e_2
    @o(a = "/api/pay/unpay")
    ak<ApiResponse<UnpaidOrder>> queryUnpaidOrder(@c_2(a = "payType") String payType,
                                                  @c_2(a = "comboId") String comboId);

    // 查询交易结果
    @o(a = "/chargebook/pay/query_payResult.go")
    @e_2
    ak<ApiResponse<PayResultData>> queryPayOrderResult(@c_2(a = "tradeNo") String tradeNo);

    @o(a = "/api/account/queryBackupDateInterval")
    ak<ApiResponse<BackupDateInterval>> getBackupDateInterval();

    @o(a = "/api/user/accountCheck")
    @e_2
    ak<ApiResponse> checkAccount(@c_2(a = "oldPhone") String oldPhone,
                                 @c_2(a = "pwd") String pwd,
                                 @c_2(a = "mobileType") String mobileType);

    @o(a = "/api/activity/query_activityParticipateState")
    @e_2
    ak<ApiResponse<ParticipateStateData>> queryActivityParticipateState(@c_2(a = "projectId") String projectId);

    @o(a = "/api/activity/clock_account")
    @e_2
    ak<ApiResponse<ClockAccountResult>> clockAccount(@c_2(a = "activityId") String activityId);


    // post 提交语音分析的数据到服务器,并获取后续的分析结果
    @o(a = "/api/voice/forecast")
    @e_2
    ak<ApiResponse<VoiceForecastResult>> forecastVoice(
            @c_2(a = "sentence") String sentence
            , @c_2(a = "userId") String userId
            , @c_2(a = "bookType") String bookType
            , @c_2(a = "members") String members
            , @c_2(a = "accounts") String currentAccounts
            , @c_2(a = "billTypesIn") String inTypeName
            , @c_2(a = "billTypesOut") String outTypeName
            , @c_2(a = "signMsg") String signMsg
    );

    // 提交语音分析的反馈
    @o(a = "/api/voice/feedBack")
    @e_2
    ak<ApiResponse> submitVoiceFeedback(
            @c_2(a = "isOk") String isOk        //  是否分析正确
            , @c_2(a = "uuid") String uuid
            , @c_2(a = "userId") String userId      // 用户ID
            , @c_2(a = "bookType") String bookType
            , @c_2(a = "sentence") String sentence
            , @c_2(a = "member") String selectedMember
            , @c_2(a = "account") String selectedAccount
            , @c_2(a = "billType") String selectedBillType
            , @c_2(a = "time") String selectedTime
            , @c_2(a = "date") String selectedDate
            , @c_2(a = "money") String selectedMoney
    );

    @l
    @o(a = "/user/uploadIcon.go")
    ak<ApiResponse<UploadIconResult>> uploadUserIcon(@q y.b_2 file, @q y.b_2 file1);


    @f_2(a = "http://203.0.113.10/tmp/tinker/{tinkerId}.json")
    ak<ApiResponse<PatchData>> getTinkerPatch(@s(a = "tinkerId") String tinkerId);


    @l
    @o(a = "/api/topic/comment")
    ak<ApiResponse> postTopicComment(@q y.b_2 image, @q y.b_2 thumb, @q List<y.b_2> extra);

    final static String themesPath = "/api/config/get_themes";

    @o(a = "/api/activity/query_isExistPersonalInfo")
    ak<ApiResponse<PersonalInfoExistData>> queryPersonalInfoExist();

    @e_2
    @o(a = "/api/activity/query_activityList")
    ak<ApiResponse<PageData<ActivityItem>>> getActivityList(@c_2(a = "pageSize") int pageSize,
                                                            @c_2(a = "currentPage") int current,
                                                            @c_2(a = "onlyMine") int isMine);

    @e_2
    @o(a = "/api/account/recoverUserData")
    e.b_2<af> recoverUserData(@c_2(a = "backId") String backId);

    @e_2
    @o(a = "/api/useracct/add_gold.go")
    ak<ApiResponse> addGold(@c_2(a = "cuserId") String cuserId,
                            @c_2(a = "itype") int itype);

    @e_2
    @o(a = "/admin/productProposal.go")
    ak<ApiResponse> submitProductProposal(@c_2(a = "cuserid") String cuserId, //用户ID
                                          @c_2(a = "type") String type,
                                          @c_2(a = "ccontact") String contact,        // 联系方式
                                          @c_2(a = "ccontent") String content,
                                          @c_2(a = "isystem") int systemType,
                                          @c_2(a = "cmodel") String model,
                                          @c_2(a = "cversion") String appVersion,
                                          @c_2(a = "cphoneos") String osVersion,
                                          @c_2(a = "ilabel") String logType);

    @e_2
    @o(a = "/api/user/sendVerify")
    ak<ApiResponse<VerifyCodeData>> sendVerifyCode(@c_2(a = "cmobileNo") String cmobileNo,
                                                   @c_2(a = "yzmType") String yzmType,
                                                   @c_2(a = "channelType") String channelType,
                                                   @c_2(a = "timeStamp") Long timestamp,
                                                   @c_2(a = "signMsg") String signMsg,
                                                   @c_2(a = "imgYzm") String imageCode);

    @e_2
    @o(a = "/chargebook/user/check_cphoneExist.go")
    ak<ApiResponse> checkPhoneExists(@c_2(a = "cmobileNo") String phone);

    @e_2
    @o(a = "/chargebook/user/forget_pwd.go")
    ak<ApiResponse> resetPassword(@c_2(a = "cmobileNo") String cmobileNo,
                                  @c_2(a = "yzm") String code,
                                  @c_2(a = "newPwd") String newPwd,
                                  @c_2(a = "yzmType") String yzmType);

    @e_2
    @o(a = "/chargebook/user/check_sms.go")
    ak<ApiResponse> checkSmsCode(@c_2(a = "cmobileNo") String phone,
                                 @c_2(a = "yzmType") String yzmType,
                                 @c_2(a = "yzm") String smsCode,
                                 @c_2(a = "mobileType") String mobileType);

    @e_2
    @o(a = "/chargebook/user/get_imgYzm.go")
    ak<ApiResponse<VerifyCodeData>> getImageCaptcha(@c_2(a = "cmobileNo") String imei);

    @e_2
    @o(a = "/api/user/checkAndBindMobileNo")
    ak<ApiResponse> checkAndBindMobileNo(@c_2(a = "cuserId") String userId,
                                         @c_2(a = "cmobileNo") String mobileNo,
                                         @c_2(a = "yzm") String smsCode,
                                         @c_2(a = "cpwd") String passwd,
                                         @c_2(a = "mobileType") String mobileType,
                                         @c_2(a = "inviteCode") String inviteCode);

    @f_2(a = "/api/pushUser/clickMsg")
    ak<ApiResponse> clickPushMessage(@t(a = "pushNo") int pushNo, @t(a = "state") int state);

    @e_2
    @o(a = "/admin/announcement.go")
    ak<AnnouncementData> getAnnouncements(@c_2(a = "aid") String aid,
                                          @c_2(a = "pn") int pageNo,
                                          @i(a = "Cache-Control") String cacheControl);

    @e_2
    @o(a = "/chargebook/sharebook/add_shareBook.go")
    ak<ApiResponse<AddShareBookResult>> addShareBook(@c_2(a = "cuserId") String cuserId,
                                                     @c_2(a = "cbookName") String bookName,
                                                     @c_2(a = "cbookColor") String bookColor,
                                                     @c_2(a = "iparentType") String parentType,
                                                     @c_2(a = "cwriteDate") String writeDate,
                                                     @c_2(a = "operatorType") String operatorType);

    @o(a = "/api/topic/getMine")
    ak<ApiResponse<MyTopicData>> getMyTopics();

    @f_2(a = "/api/wallet/queryWalletMainPage")
    ak<ApiResponse<WalletMainPage>> getWalletMainPage();

    @e_2
    @o(a = "/api/topic/queryBaseReply")
    ak<ApiResponse<BaseReplyData>> queryBaseReply(@c_2(a = "commentId") String commentId,
                                                  @c_2(a = "itype") int itype);

    @e_2
    @o(a = "/api/lottery/uploadID")
    ak<ApiResponse> uploadIdentity(@c_2(a = "IDName") String idName, @c_2(a = "IDNum") String idNum);

    @e_2
    @o(a = "/api/topic/reply")
    ak<ApiResponse<TopicReply>> replyTopic(@c_2(a = "id") String id, @c_2(a = "content") String content);

    @e_2
    @o(a = "/api/activity/winBonus/punchIn")
    ak<ApiResponse> punchInWinBonus(@c_2(a = "cuserId") String cuserId, @c_2(a = "period") String period);

    @e_2
    @o(a = "/api/topic/changeFollowStatus")
    ak<ApiResponse> changeFollowStatus(@c_2(a = "topicIds") String topicIds);

    @e_2
    @o(a = "/api/topic/changeFollowStatus")
    ak<ApiResponse<StatusChangeResult>> changeFollowStatusForResult(@c_2(a = "topicIds") String topicIds);

    @e_2
    @o(a = "/api/topic/share")
    ak<ApiResponse> shareTopic(@c_2(a = "proId") String proId);

    // 按完整地址下载
    @f_2
    ak<af> downloadFile(@x String url);

    @e_2
    @o(a = "/api/topic/deleteReply")
    ak<ApiResponse> deleteReply(@c_2(a = "replyId") String replyId);

}
