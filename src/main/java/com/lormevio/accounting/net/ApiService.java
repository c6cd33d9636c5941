/*
 * Declares the app's HTTP endpoints as Retrofit interface methods, so a Retrofit instance builds
 * the implementation and each call turns its annotated arguments into one request. Paths that
 * start with a slash resolve against the host root of the configured base URL, while full URLs and
 * the @Url argument bypass it. Most methods return an RxJava Single, which sends the request only
 * when subscribed; four return a Call that the caller must execute or enqueue. Form methods send
 * their arguments as url-encoded fields, multipart methods send file parts, and header arguments
 * travel as request headers; one path constant is the only shared value.
 */
package com.lormevio.accounting.net;

import com.belnorex.yyad.addata.AdData;
import com.lormevio.accounting.ad.nativead.NativeAdList;
import com.lormevio.accounting.data.AccountStats;
import com.lormevio.accounting.data.AwardHistoryData;
import com.lormevio.accounting.data.BuyRecordList;
import com.lormevio.accounting.data.CommentInfo;
import com.lormevio.accounting.data.CommentPage;
import com.lormevio.accounting.data.ConsumeAnalysis;
import com.lormevio.accounting.data.Message2;
import com.lormevio.accounting.data.MessageCountData;
import com.lormevio.accounting.data.PageData;
import com.lormevio.accounting.data.PayInfo;
import com.lormevio.accounting.data.PersonalInfoExistData;
import com.lormevio.accounting.data.PlaceSearchResult;
import com.lormevio.accounting.data.PushMessageListData;
import com.lormevio.accounting.data.ReplyItem;
import com.lormevio.accounting.data.ReplyPageData;
import com.lormevio.accounting.data.StatusChangeResult;
import com.lormevio.accounting.data.StatusResult;
import com.lormevio.accounting.data.TopicData;
import com.lormevio.accounting.data.TopicItem;
import com.lormevio.accounting.data.TopicReply;
import com.lormevio.accounting.data.VersionList;
import com.lormevio.accounting.data.VipBenefitData;
import com.lormevio.accounting.data.VipInfo;
import com.lormevio.accounting.data.VipPrivilegeConfig;
import com.lormevio.accounting.data.VoiceForecastResult;
import com.lormevio.accounting.net.data.AboutUsData;
import com.lormevio.accounting.net.data.ActivityItem;
import com.lormevio.accounting.net.data.ActivityTopicData;
import com.lormevio.accounting.net.data.AddShareBookResult;
import com.lormevio.accounting.net.data.BackupDateInterval;
import com.lormevio.accounting.net.data.BannerData;
import com.lormevio.accounting.net.data.BeanDetailData;
import com.lormevio.accounting.net.data.BindResult;
import com.lormevio.accounting.net.data.CrownData;
import com.lormevio.accounting.net.data.GiftData;
import com.lormevio.accounting.net.data.IconUploadResult;
import com.lormevio.accounting.net.data.ImageUrlData;
import com.lormevio.accounting.net.data.ImgCodeData;
import com.lormevio.accounting.net.data.InviteFriendInfo;
import com.lormevio.accounting.net.data.JoinBookResult;
import com.lormevio.accounting.net.data.LoginData;
import com.lormevio.accounting.net.data.LoginResult;
import com.lormevio.accounting.net.data.MessageData;
import com.lormevio.accounting.net.data.MineActivityData;
import com.lormevio.accounting.net.data.ParticipateStateData;
import com.lormevio.accounting.net.data.PatchData;
import com.lormevio.accounting.net.data.PayRecordData;
import com.lormevio.accounting.net.data.PayResultData;
import com.lormevio.accounting.net.data.PunchResult;
import com.lormevio.accounting.net.data.RankInfo;
import com.lormevio.accounting.net.data.RankListData;
import com.lormevio.accounting.net.data.RemindStatusData;
import com.lormevio.accounting.net.data.RemoveMemberResult;
import com.lormevio.accounting.net.data.RewardPayData;
import com.lormevio.accounting.net.data.SecretKeyData;
import com.lormevio.accounting.net.data.SecretKeySaveResult;
import com.lormevio.accounting.net.data.SimpleUserData;
import com.lormevio.accounting.net.data.SkinListData;
import com.lormevio.accounting.net.data.StartData;
import com.lormevio.accounting.net.data.ThemeListData;
import com.lormevio.accounting.net.data.TinkerPatchInfo;
import com.lormevio.accounting.net.data.TokenData;
import com.lormevio.accounting.net.data.TopicCounts;
import com.lormevio.accounting.net.data.TreeInfo;
import com.lormevio.accounting.net.data.UserBindInfo;
import com.lormevio.accounting.net.data.UserStatus;
import com.lormevio.accounting.net.data.WinMoneyData;
import com.lormevio.accounting.net.data.WishTypeData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Single;
import okhttp3.MultipartBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface ApiService {

    /**
     * Sends the last known version code as the startVer form field, with the int converted to
     * decimal text: 123 becomes startVer=123.
     */
    @POST("/api/config/start_up")
    @FormUrlEncoded
    Single<ApiResponse<StartData>> getStartData(@Field("startVer") int lastVersionCode);

    // 查询广告，返回原始响应体
    @POST("/chargebook/config/queryAdverts.go")
    @FormUrlEncoded
    Single<ResponseBody> queryAdvertsRaw(@Field("position") String position, @Field("advertsAuth") String advertsAuth);

    @POST("/chargebook/pay/pay_record.go")
    Single<ApiResponse<PayRecordData>> getPayRecords();

    /**
     * An argument-free POST whose result arrives inside the common ApiResponse wrapper, typed with
     * BannerData.
     */
    @POST("/api/config/get_banner")
    Single<ApiResponse<BannerData>> getBanner();

    //签到加分
    @POST("/api/useracct/user_sign")
    @FormUrlEncoded
    Single<ApiResponse<UserStatus>> signIn(@Field("cuserId") String cuserId,
                                           @Field("itype") String itype,
                                           @Field("version") String version);

    /**
     * Both values go out as headers, not form fields. The parameter named versionName fills appId,
     * oauthToken fills accessToken, and a null value leaves that header off. getAboutUsData and
     * getDataAboutUs send the same request.
     */
    @POST("/api/config/about_us")
    Single<ApiResponse<AboutUsData>> getAboutUs(@Header("appId") String versionName,
                                            @Header("accessToken") String oauthToken);

    // 获取头条
    @POST("/api/config/get_headlines")
    Single<ApiResponse<ActivityTopicData>> getHeadMessage(@Header("appId") String appId);

    // 获取积分
    @POST("/api/useracct/add_integral")
    @FormUrlEncoded
    Single<ApiResponse> addReward(@Field("cuserId") String cuserId,
                                @Field("itype") String itype);

    //获取消息推送历史
    @GET("/api/push/getHistoryPushMsg")
    Single<ApiResponse<PushMessageListData>> getPushMessages();

    // 获取金币收支明细
    @POST("/api/useracct/query_goldDetail")
    @FormUrlEncoded
    Single<ApiResponse<BeanDetailData>> getBeanDetail(@Field("cuserId") String cuserId,
                                                    @Field("itype") int itype);

    // 删除消息
    @POST("/api/notification/delete")
    @FormUrlEncoded
    Single<ApiResponse> deleteRelateMessage(@Field("notificationId") String notificationId);

    /**
     * Queries the win-bonus state for one user. winMoneyCheckIn posts to a sibling path with the
     * same cuserId plus a period.
     */
    @POST("/api/activity/winBonus/queryJoinPeriod")
    @FormUrlEncoded
    Single<ApiResponse<WinMoneyData>> getWinMoneyState(@Field("cuserId") String cuserId);

    /**
     * Pages topics: currentPage and pageSize select the slice. onlyMine is an int, so a caller
     * holding a boolean has to map it to a number first. getActivityList sends the same three
     * fields.
     */
    @POST("/api/topic/getTopicList")
    @FormUrlEncoded
    Single<ApiResponse<PageData<TopicItem>>> getTopicList(@Field("pageSize") int pageSize,
                                                      @Field("currentPage") int current,
                                                      @Field("onlyMine") int isMine);

    //获取话题参加数统计
    @POST("/api/topic/getCounts")
    @FormUrlEncoded
    Single<ApiResponse<TopicCounts>> getTopicCounts(@Field("topicId") String topicId);

    //话题取赞、取消赞
    @POST("/api/topic/changePraiseStatus")
    @FormUrlEncoded
    Single<ApiResponse<StatusChangeResult>> changePraiseStatus(@Field("commentIds") String commentId);

    /**
     * Sync upload where every metadata value rides in headers and only the file is a multipart
     * part. Because it returns a Call, nothing is sent until execute or enqueue, and the returned
     * ResponseBody must be closed after reading. The long timestamp and iversion headers are
     * written as decimal text.
     */
    @Multipart
    @POST("/sync/syncdata.go")
    Call<ResponseBody> uploadSyncFile(@Header("cuserid") String userId,
                       @Header("imei") String imei,
                       @Header("timestamp") long time,
                       @Header("source") String source,
                       @Header("iversion") long iVersion,
                       @Header("md5Code") String md5Code,
                       @Header("sign") String sign,
                       @Part MultipartBody.Part file);

    /**
     * Uploads an image and its thumbnail as two separate parts, with names, sync type, signature
     * and bill date in headers. A null header argument drops that header, and a null part is
     * skipped.
     */
    @Multipart
    @POST("/sync/syncimg.go")
    Single<ApiResponse> uploadImage(@Header("imageName") String imageName,
                              @Header("thumbName") String thumbName,
                              @Header("syncType") String syncType,
                              @Header("sign") String sign,
                              @Header("billDate") String date,
                              @Part MultipartBody.Part img, @Part MultipartBody.Part thumb);


    //上传语音
    @Multipart
    @POST("/sync/syncAudio")
    Single<ApiResponse> uploadVoice(@Header("sign") String sign,
                              @Part MultipartBody.Part audio);

    //初始化用户
    @POST("/user/initUserData.go")
    @FormUrlEncoded
    Single<ApiResponse> initUserData(@Field("oldUserId") String oldUserId,
                                 @Field("cuserId") String newUserId);

//发邮件
    @POST("/user/sendChargeEmail.go")
    @FormUrlEncoded
    Single<ApiResponse> sendChargeEmail(@Field("cuserId") String cuserId,
                                    @Field("beginDate") String beginDate,
                                    @Field("endDate") String endDate,
                                    @Field("email") String email,
                                    @Field("itype") int itype,
                                    @Field("ids") String ids);

    /**
     * Fetches one topic by id. getTopicCounts and getTopicComments send the same value under the
     * same topicId field name.
     */
    @POST("/api/topic/getTopicInfo")
    @FormUrlEncoded
    Single<ApiResponse<TopicData>> getTopicDetail(@Field("topicId") String topicId);

    // 上报AppLog
    @Multipart
    @POST("/api/account/upload_appLog")
    Call<ApiResponse> uploadLogFile(@Header("cmodel") String model,
                                    @Header("cphoneos") String os,
                                    @Header("cdate") String dateTime,
                                    @Header("cmemo") String memo,
                                    @Header("itype") String type,
                                    @Part MultipartBody.Part file);

    // 获取手机主题
    @POST("/api/config/get_themes")
    @FormUrlEncoded
    Call<ApiResponse<SkinListData>> getSkinList(@Field("releaseVersion") String releaseVersion);

    //主题使用次数统计
    @POST("/user/themeCount.go")
    @FormUrlEncoded
    Single<ApiResponse> countTheme(@Field("cuserId") String cuserId, @Field("themeId") int themeId);

    // 查询心愿类型
    @POST("/api/account/query_wishType")
    Single<ApiResponse<WishTypeData>> queryWishTypes(@Header("appId") String versionName);

    /**
     * Overloaded with the two-argument getCommentReplies, which posts to the same path. This one
     * also sends replyCount; the other leaves that field out of the body entirely.
     */
    @POST("/api/topic/queryBaseReply")
    @FormUrlEncoded
    Single<ApiResponse<CommentPage>> getCommentReplies(@Field("commentId") String commentId,
                                                  @Field("replyCount") int replyCount,
                                                  @Field("itype") int itype);

    /**
     * Field names go out exactly as written, so the lower-case cuserid here and the cuserId used
     * by most other form calls are different keys.
     */
    @POST("/api/account/checkRemind")
    @FormUrlEncoded
    Single<ApiResponse<RemindStatusData>> checkRemindStatus(
            @Field("releaseVersion") String releaseVersion, @Field("cuserid") String cuserid);

    //消息数
    @POST("/api/notification/getNotificationCount")
    Single<ApiResponse<MessageCountData>> getMessageCount();

    //查询消息
    @POST("/api/notification/getNotifications")
    @FormUrlEncoded
    Single<ApiResponse<PageData<Message2>>> getRelateMeMessages(@Field("pageSize") int pageSize,
                                                                 @Field("currentPage") int currentPage);

    //设置消息已读
    @POST("/api/notification/read")
    @FormUrlEncoded
    Single<ApiResponse> markMessageRead(@Field("notificationId") String notificationId);

    //根据ID获取评论
    @POST("/api/topic/getComments")
    @FormUrlEncoded
    Single<ApiResponse<PageData<CommentInfo>>> getTopicComments(@Field("topicId") String topicId, @Field("pageSize") int pageSize, @Field("currentPage") int currentPage, @Field("orderType") int orderType);

    //根据Id获取回复
    @POST("/api/topic/getReplys")
    @FormUrlEncoded
    Single<ApiResponse<ReplyPageData<TopicReply>>> getTopicReplies(@Field("id") String id,
                                                               @Field("pageSize") int pageSize,
                                                               @Field("currentPage") int currentPage);

    // 获取礼物
    @POST("/chargebook/config/get_gifts.go")
    @FormUrlEncoded
    Single<ApiResponse<GiftData>> getGifts(@Field("wishName") String wishName);

    /**
     * An argument-free POST, sent with an empty body.
     */
    @POST("/api/topic/awardHistories")
    Single<ApiResponse<AwardHistoryData>> getAwardHistories();

    // 版本说明
    @POST("/api/config/query_updateIntroductionList")
    Single<ApiResponse<VersionList>> getVersionList();

    //做信息举报
    @POST("/api/topic/report")
    @FormUrlEncoded
    Single<ApiResponse> reportComment(@Field("id") String id, @Field("type") int reason);

    /**
     * Sends real name and signature text as form fields. Retrofit url-encodes non-ASCII text
     * itself, so callers pass plain strings.
     */
    @POST("/chargebook/config/push_userSignature.go")
    @FormUrlEncoded
    Single<ApiResponse> updateSignature(@Field("crealName") String crealName,
                                      @Field("cuserSignature") String cuserSignature,
                                      @Field("cuserId") String cuserId);

    /**
     * A GET, so pageUrl is appended as a query parameter and URL-encoded. For example, a value
     * containing & or ? is escaped rather than splitting the query.
     */
    @GET("/api/activity/winBonus/appShareStatis")
    Single<ApiResponse> reportShare(@Query("pageUrl") String pageUrl);

    // 查询用户账单整理结果
    @POST("/api/activity/query_billAnalysisResult")
    @FormUrlEncoded
    Single<ApiResponse<ConsumeAnalysis>> getAnalyseResult(@Field("activityId") String activityId);

    /**
     * An argument-free POST. BuyRecordList is not wrapped in PageData, so no paging fields are
     * sent.
     */
    @POST("/api/vip/queryBuyRecordList")
    Single<ApiResponse<BuyRecordList>> getBuyRecords();

    // VIP专享
    @POST("api/vip/config/getPrivilegeConfig")
    Single<ApiResponse<VipPrivilegeConfig>> getVipPrivilegeConfig();

    // VIP权益
    @POST("/api/vip/queryVipBenefit")
    Single<ApiResponse<VipBenefitData>> getVipBenefits();

    // 兑换VIP权益
    @POST("/api/vip/receiveVipBenefit")
    @FormUrlEncoded
    Single<ApiResponse> receiveVipBenefit(@Field("bid") String bid);

    // VIP价格配置
    @POST("/api/vip/config/getPriceConfig")
    Single<ApiResponse<VipInfo>> getVipInfo();

    // 保存用户账单整理结果
    @POST("/api/activity/save_billAnalysisResult")
    @FormUrlEncoded
    Single<ApiResponse> saveBillAnalysisResult(@Field("activityId") String activityId,
                                           @Field("totalExpand") double totalExpand,
                                           @Field("totalIncome") double totalIncome,
                                           @Field("necessaryConsume") double necessaryConsume,
                                           @Field("heartConsume") double heartConsume,
                                           @Field("unnecessaryConsume") double unnecessaryConsume,
                                           @Field("sex") int sex,
                                           @Field("birthday") int birthday,
                                           @Field("province") String province,
                                           @Field("city") String city);

    /**
     * Stores a secret key for a share book identified by the cuserId and cbooksId pair.
     * querySecretKey reads with the same pair, while joinShareBook sends a secretKey with only a
     * cuserId.
     */
    @POST("/chargebook/sharebook/save_secretKey.go")
    @FormUrlEncoded
    Single<ApiResponse<SecretKeySaveResult>> saveShareBookSecretKey(@Field("cuserId") String cuserId,
                                                                @Field("cbooksId") String cbooksId,
                                                                @Field("secretKey") String secretKey);

    /**
     * Every field is a String, and Retrofit omits any that are null, so the body contains only the
     * values the caller supplies. For example, passing null for oauthId, cunionId and oauthType
     * sends just cuserId, the phone, name, icon, mergeType, yzm and cpwd fields.
     */
    @POST("/api/user/bind_mergeAccount.go")
    @FormUrlEncoded
    Single<ApiResponse<BindResult>> bindMergeAccount(@Field("cuserId") String cuserId,
                                                         @Field("cmobileNo") String cmobileNo,
                                                         @Field("oauthId") String oauthId,
                                                         @Field("cunionId") String cunionId,
                                                         @Field("oauthType") String oauthType,
                                                         @Field("crealName") String crealName,
                                                         @Field("cicon") String cicon,
                                                         @Field("mergeType") String mergeType,
                                                         @Field("yzm") String yzm,
                                                         @Field("cpwd") String cpwd);

    /**
     * Reads back the key saved by saveShareBookSecretKey, using the same cuserId and cbooksId
     * pair.
     */
    @POST("/chargebook/sharebook/query_secretKey.go")
    @FormUrlEncoded
    Single<ApiResponse<SecretKeyData>> querySecretKey(@Field("cuserId") String cuserId,
                                                  @Field("cbooksId") String cbooksId);

    //获取共享账本的密钥文字输入状态
    @POST("/chargebook/sharebook/get_secretInputState.go")
    @FormUrlEncoded
    Single<ApiResponse> getSecretInputState(@Field("cuserId") String cuserId);

    //提交奖励
    @POST("/api/pay/reward")
    @FormUrlEncoded
    Single<ApiResponse<RewardPayData>> submitReward(@Field("payType") String payType,
                                                @Field("mobileType") String mobileType,
                                                @Field("payMoney") String payMoney,
                                                @Field("memo") String memo,
                                                @Field("cimei") String cimei,
                                                @Field("cmodel") String cmodel,
                                                @Field("cwriteDate") String cwriteDate);

    /**
     * Sends only cuserId and secretKey. Unlike the save and query calls, it includes no cbooksId.
     */
    @POST("/chargebook/sharebook/join_book.go")
    @FormUrlEncoded
    Single<ApiResponse<JoinBookResult>> joinShareBook(@Field("cuserId") String cuserId,
                                                  @Field("secretKey") String secretKey);

    //移除共享帐本成员
    @POST("/chargebook/sharebook/remove_member.go")
    @FormUrlEncoded
    Single<ApiResponse<RemoveMemberResult>> removeShareBookMember(@Field("cmemberId") String cmemberId,
                                                              @Field("cbooksId") String cbooksId,
                                                              @Field("istate") String istate);

    /**
     * Posts to the same path as queryAdvertsRaw with the same two fields. Here the converter
     * parses the body into an ApiResponse holding a list of AdData, whereas the raw variant hands
     * back the unparsed ResponseBody.
     */
    @POST("/chargebook/config/queryAdverts.go")
    @FormUrlEncoded
    Single<ApiResponse<List<AdData>>> queryAdverts(@Field("position") String position,
                                               @Field("advertsAuth") String advertsAuth);

    // 获取验证码
    @POST("/chargebook/user/send_sms.go")
    @FormUrlEncoded
    Single<ApiResponse<ImgCodeData>> getSmsCode(@Field("cmobileNo") String cmobileNo,
                                                @Field("yzmType") String yzmType,
                                                @Field("channelType") String channelType,
                                                @Field("timeStamp") Long timestamp,
                                                @Field("signMsg") String signMsg,
                                                @Field("imgYzm") String imageCode);

    /**
     * A GET whose cuserId and location become query parameters. The Cache-Control argument is sent
     * as a header, so each caller picks the cache directive, and passing null leaves the header
     * off.
     */
    @GET("/api/account/query_imgAddr")
    Single<ApiResponse<ImageUrlData>> getSyncImageUrl(@Query("cuserId") String cuserId,
                                                        @Query("location") String location,
                                                        @Header("Cache-Control") String cacheControl);

    /**
     * The parameter named addVersion fills appVersion, version fills tinker_id and patchVersion
     * fills patch_id. Arguments must therefore follow the field order, not the parameter names.
     */
    @POST("/api/account/maintenanceByAndroid")
    @FormUrlEncoded
    Single<ApiResponse<TinkerPatchInfo>> checkTinkerPatch(@Field("appVersion") String addVersion,
                                                   @Field("tinker_id") String version,
                                                   @Field("patch_id") String patchVersion,
                                                   @Field("flavor") String flavor);


    @FormUrlEncoded
    @POST("/oauth/oauthlogin.go")
    Single<ApiResponse<LoginResult>> thirdLogin(@FieldMap Map<String, String> params);

    /**
     * Uses the same map-to-form encoding and null restriction as thirdLogin. It is declared with
     * HashMap, so a plain Map has to be copied into a HashMap before calling.
     */
    @FormUrlEncoded
    @POST("/chargebook/user/mobile_register.go")
    Single<ApiResponse<TokenData>> register(@FieldMap HashMap<String, String> params);

    /**
     * Binds a phone number to an existing cuserId together with code and password. A null
     * inviteCode is omitted from the form body rather than sent empty. bindThirdPhone sends the
     * same six fields to another path.
     */
    @FormUrlEncoded
    @POST("/chargebook/user/binding_cphone.go")
    Single<ApiResponse> bindPhone(@Field("cuserId") String cuserId,
                              @Field("cmobileNo") String mobileNo,
                              @Field("yzm") String code,
                              @Field("cpwd") String pwd,
                              @Field("mobileType") String mobileType,
                              @Field("inviteCode") String inviteCode);
    /**
     * Another map-driven form post: the map decides which login fields go out, with the same null
     * restriction as thirdLogin.
     */
    @FormUrlEncoded
    @POST("/user/login.go")
    Single<ApiResponse<LoginData>> login(@FieldMap Map<String,String> params);

    /**
     * Looks up a user by third-party identity. The parameter named openId fills oauthId, and
     * unionId fills cunionId.
     */
    @FormUrlEncoded
    @POST("/api/user/query_userInfoByOauthId.go")
    Single<ApiResponse<SimpleUserData>> queryUserByOauth(@Field("oauthId") String openId,
                                                     @Field("cunionId") String unionId,
                                                     @Field("oauthType") String oauthType);
    /**
     * Looks up a user by mobile number alone and returns the same SimpleUserData type as
     * queryUserByOauth.
     */
    @FormUrlEncoded
    @POST("/api/user/query_userInfoByMobileNo.go")
    Single<ApiResponse<SimpleUserData>> queryUserInfoByPhone(@Field("cmobileNo") String mobileNo);

    /**
     * Attaches an oauth identity, icon and display name to the existing cuserId.
     * unbindOauthAccount posts to a sibling path with just cuserId and oauthType.
     */
    @FormUrlEncoded
    @POST("/api/user/bind_oauthAccount.go")
    Single<ApiResponse> bindOauthAccount(@Field("cuserId") String userId,
                                     @Field("oauthId") String oauthId,
                                     @Field("cunionId") String unionId,
                                     @Field("oauthType") String oauthType,
                                     @Field("cicon") String icon,
                                     @Field("crealName") String realName);

    @FormUrlEncoded
    @POST("/api/user/unbind_oauthAccount.go")
    Single<ApiResponse> unbindOauthAccount(@Field("cuserId") String cuserId,
                                     @Field("oauthType") String oauthType);

    /**
     * Uses the same path as getSkinList and the themesPath constant. It sends themeIds instead of
     * releaseVersion and maps the result to ThemeListData.
     */
    @POST("/api/config/get_themes")
    @FormUrlEncoded
    Single<ApiResponse<ThemeListData>> getThemesByIds(@Field("themeIds") String themeIds);

    @GET("http://restapi.amap.com/v3/place/text?output=json&extensions=base")
    Single<PlaceSearchResult> searchPlacesByKeyword(@Query("keywords") String keywords,
                                                @Query("key") String key,
                                                @Query("city") String city);

    /**
     * Uses the same external host as searchPlacesByKeyword, with location and radius in place of
     * keywords and city. The int radius is sent as decimal text.
     */
    @GET("http://restapi.amap.com/v3/place/around?output=json&extensions=base")
    Single<PlaceSearchResult> searchNearbyPlaces(@Query("location") String location,
                                             @Query("key") String key,
                                             @Query("radius") int radius);

    /**
     * An argument-free POST returning TreeInfo, sent with an empty body.
     */
    @POST("/api/useracct/share_tree")
    Single<ApiResponse<TreeInfo>> getTreeInfo();

    /**
     * Sends month as plain text. The field is a String rather than a date type, so the caller
     * decides its format.
     */
    @POST("/api/invitation/getMonthRank")
    @FormUrlEncoded
    Single<ApiResponse<RankInfo>> getInviteRank(@Field("month") String month);

    /**
     * Submits one invite code and reads only the untyped ApiResponse.
     */
    @POST("/api/invitation/inputInviteCode")
    @FormUrlEncoded
    Single<ApiResponse> inputInviteCode(@Field("inviteCode") String inviteCode);

    /**
     * An argument-free POST whose payload is typed as RankListData.
     */
    @POST("/api/invitation/inviteFriends")
    Single<ApiResponse<RankListData>> getInviteInfo();

    /**
     * Parameter order here is currentPage then pageSize, the reverse of getTopicList and
     * getRelateMeMessages. Positional arguments must be passed in this order.
     */
    @POST("/api/invitation/getInvitedFriends")
    @FormUrlEncoded
    Single<ApiResponse<PageData<InviteFriendInfo>>> getInviteDetail(@Field("currentPage") int currentPage,
                                                               @Field("pageSize") int pageSize);

    /**
     * Sends the parameter named userId as the cuserId field and returns UserBindInfo.
     */
    @POST("/api/user/query_isBind.go")
    @FormUrlEncoded
    Single<ApiResponse<UserBindInfo>> queryUserBind(@Field("cuserId") String userId);

    /**
     * Creates an order from a payment type and combo id and returns PayInfo. queryPayOrderResult
     * looks up a result by tradeNo.
     */
    @FormUrlEncoded
    @POST("/api/pay/unpay")
    Single<ApiResponse<PayInfo>> createVipOrder(@Field("payType") String payType,
                                                  @Field("comboId") String comboId);

    // 查询交易结果
    @POST("/chargebook/pay/query_payResult.go")
    @FormUrlEncoded
    Single<ApiResponse<PayResultData>> queryPayOrderResult(@Field("tradeNo") String tradeNo);

    /**
     * An argument-free POST returning BackupDateInterval.
     */
    @POST("/api/account/queryBackupDateInterval")
    Single<ApiResponse<BackupDateInterval>> getBackupDateInterval();

    /**
     * Checks a phone and password pair. The password goes out as pwd, not cpwd as in bindPhone and
     * bindThirdPhone.
     */
    @POST("/api/user/accountCheck")
    @FormUrlEncoded
    Single<ApiResponse> checkPassword(@Field("oldPhone") String oldPhone,
                                 @Field("pwd") String pwd,
                                 @Field("mobileType") String mobileType);

    /**
     * Sends a projectId, whereas punchTheClock and the bill analysis calls send an activityId.
     */
    @POST("/api/activity/query_activityParticipateState")
    @FormUrlEncoded
    Single<ApiResponse<ParticipateStateData>> queryActivityParticipateState(@Field("projectId") String projectId);

    /**
     * Posts one activityId and parses the reply as PunchResult.
     */
    @POST("/api/activity/clock_account")
    @FormUrlEncoded
    Single<ApiResponse<PunchResult>> punchTheClock(@Field("activityId") String activityId);


    // post 提交语音分析的数据到服务器,并获取后续的分析结果
    @POST("/api/voice/forecast")
    @FormUrlEncoded
    Single<ApiResponse<VoiceForecastResult>> voiceForecast(
            @Field("sentence") String sentence
            , @Field("userId") String userId
            , @Field("bookType") String bookType
            , @Field("members") String members
            , @Field("accounts") String currentAccounts
            , @Field("billTypesIn") String inTypeName
            , @Field("billTypesOut") String outTypeName
            , @Field("signMsg") String signMsg
    );

    // 提交语音分析的反馈
    @POST("/api/voice/feedBack")
    @FormUrlEncoded
    Single<ApiResponse> voiceFeedback(
            @Field("isOk") String isOk        //  是否分析正确
            , @Field("uuid") String uuid
            , @Field("userId") String userId      // 用户ID
            , @Field("bookType") String bookType
            , @Field("sentence") String sentence
            , @Field("member") String selectedMember
            , @Field("account") String selectedAccount
            , @Field("billType") String selectedBillType
            , @Field("time") String selectedTime
            , @Field("date") String selectedDate
            , @Field("money") String selectedMoney
    );

    /**
     * Sends two image parts in one multipart request. Each Part carries its own name and headers,
     * so the form names the server sees come from how the caller built the parts.
     */
    @Multipart
    @POST("/user/uploadIcon.go")
    Single<ApiResponse<IconUploadResult>> uploadUserIcon(@Part MultipartBody.Part file, @Part MultipartBody.Part file1);


    /**
     * The absolute https URL bypasses the base URL, and {tinkerId} is replaced with the
     * URL-encoded argument. A null tinkerId makes Retrofit throw IllegalArgumentException.
     */
    @GET("https://203.0.113.10/tmp/tinker/{tinkerId}.json")
    Single<ApiResponse<PatchData>> getTinkerPatch(@Path("tinkerId") String tinkerId);


    /**
     * Besides the image and thumb parts, each element of the extra list becomes its own part, so
     * any number of further parts can travel with the files. A null image or thumb is skipped.
     */
    @Multipart
    @POST("/api/topic/comment")
    Single<ApiResponse> publishComment(@Part MultipartBody.Part image, @Part MultipartBody.Part thumb, @Part List<MultipartBody.Part> extra);

    /**
     * Interface fields are implicitly public static final, so this is a compile-time constant. Its
     * value matches the path literal on getSkinList and getThemesByIds.
     */
    final static String themesPath = "/api/config/get_themes";

    /**
     * An argument-free POST returning PersonalInfoExistData.
     */
    @POST("/api/activity/query_isExistPersonalInfo")
    Single<ApiResponse<PersonalInfoExistData>> queryPersonalInfoExist();

    /**
     * Sends the same paging fields as getTopicList, in the same order, to the activity list path.
     */
    @FormUrlEncoded
    @POST("/api/activity/query_activityList")
    Single<ApiResponse<PageData<ActivityItem>>> getActivityList(@Field("pageSize") int pageSize,
                                                            @Field("currentPage") int current,
                                                            @Field("onlyMine") int isMine);

    @FormUrlEncoded
    @POST("/api/account/recoverUserData")
    Call<ResponseBody> downloadBackup(@Field("backId") String backId);

    /**
     * Posts cuserId with an int itype. addReward posts a similar pair to another path but types
     * itype as a String.
     */
    @FormUrlEncoded
    @POST("/api/useracct/add_gold.go")
    Single<ApiResponse> addGold(@Field("cuserId") String cuserId,
                            @Field("itype") int itype);

    /**
     * A nine-field feedback post in which isystem is the only int. Names such as cuserid and
     * ccontact are sent exactly as written.
     */
    @FormUrlEncoded
    @POST("/admin/productProposal.go")
    Single<ApiResponse> submitProductProposal(@Field("cuserid") String cuserId, //用户ID
                                          @Field("type") String type,
                                          @Field("ccontact") String contact,        // 联系方式
                                          @Field("ccontent") String content,
                                          @Field("isystem") int systemType,
                                          @Field("cmodel") String model,
                                          @Field("cversion") String appVersion,
                                          @Field("cphoneos") String osVersion,
                                          @Field("ilabel") String logType);

    /**
     * Takes the same six fields and types as getSmsCode but posts to a different path. timeStamp
     * is a boxed Long, so null omits the field, while a non-null value is sent as decimal digits.
     */
    @FormUrlEncoded
    @POST("/api/user/sendVerify")
    Single<ApiResponse<ImgCodeData>> getRegisterSmsCode(@Field("cmobileNo") String cmobileNo,
                                                   @Field("yzmType") String yzmType,
                                                   @Field("channelType") String channelType,
                                                   @Field("timeStamp") Long timestamp,
                                                   @Field("signMsg") String signMsg,
                                                   @Field("imgYzm") String imageCode);

    /**
     * Parsed into CheckPhoneModel rather than ApiResponse, so the reply has its own shape.
     * resetPwd shares that type.
     */
    @FormUrlEncoded
    @POST("/chargebook/user/check_cphoneExist.go")
    Single<CheckPhoneModel> checkPhone(@Field("cmobileNo") String phone);

    /**
     * Resets a password from mobile number, code and new password, reading the result as
     * CheckPhoneModel like checkPhone.
     */
    @FormUrlEncoded
    @POST("/chargebook/user/forget_pwd.go")
    Single<CheckPhoneModel> resetPwd(@Field("cmobileNo") String cmobileNo,
                                  @Field("yzm") String code,
                                  @Field("newPwd") String newPwd,
                                  @Field("yzmType") String yzmType);

    /**
     * Sends the phone, yzmType, the SMS code as yzm, and mobileType. Only the untyped ApiResponse
     * comes back.
     */
    @FormUrlEncoded
    @POST("/chargebook/user/check_sms.go")
    Single<ApiResponse> checkSmsCode(@Field("cmobileNo") String phone,
                                 @Field("yzmType") String yzmType,
                                 @Field("yzm") String smsCode,
                                 @Field("mobileType") String mobileType);

    /**
     * Returns ImgCodeData, the same type as getSmsCode and getRegisterSmsCode, which send an image
     * code back in their imgYzm field.
     */
    @FormUrlEncoded
    @POST("/chargebook/user/get_imgYzm.go")
    Single<ApiResponse<ImgCodeData>> getImgCode(@Field("cmobileNo") String mobileNo);

    /**
     * Takes the same six fields as bindPhone, in the same order, but posts to a different path.
     */
    @FormUrlEncoded
    @POST("/api/user/checkAndBindMobileNo")
    Single<ApiResponse> bindThirdPhone(@Field("cuserId") String userId,
                                         @Field("cmobileNo") String mobileNo,
                                         @Field("yzm") String smsCode,
                                         @Field("cpwd") String passwd,
                                         @Field("mobileType") String mobileType,
                                         @Field("inviteCode") String inviteCode);

    /**
     * A GET with two int query parameters. For example, pushNo 5 and state 1 produce
     * ?pushNo=5&state=1.
     */
    @GET("/api/pushUser/clickMsg")
    Single<ApiResponse> sendPushEvent(@Query("pushNo") int pushNo, @Query("state") int state);

    /**
     * Reads an announcement page as MessageData, outside the ApiResponse wrapper. pn carries the
     * page number, and the Cache-Control header lets the caller choose caching per call.
     */
    @FormUrlEncoded
    @POST("/admin/announcement.go")
    Single<MessageData> getMessageList(@Field("aid") String aid,
                                          @Field("pn") int pageNo,
                                          @Header("Cache-Control") String cacheControl);

    /**
     * Creates a share book. All six fields are Strings, including parent type and write date, so
     * callers format those values before calling.
     */
    @FormUrlEncoded
    @POST("/chargebook/sharebook/add_shareBook.go")
    Single<ApiResponse<AddShareBookResult>> addShareBook(@Field("cuserId") String cuserId,
                                                     @Field("cbookName") String bookName,
                                                     @Field("cbookColor") String bookColor,
                                                     @Field("iparentType") String parentType,
                                                     @Field("cwriteDate") String writeDate,
                                                     @Field("operatorType") String operatorType);

    /**
     * An argument-free POST returning MineActivityData.
     */
    @POST("/api/topic/getMine")
    Single<ApiResponse<MineActivityData>> getMineActivityTopic();

    /**
     * A GET with no parameters, so the request has neither a body nor a query string.
     */
    @GET("/api/wallet/queryWalletMainPage")
    Single<ApiResponse<AccountStats>> getWalletData();

    /**
     * The two-argument overload: its body carries only commentId and itype.
     */
    @FormUrlEncoded
    @POST("/api/topic/queryBaseReply")
    Single<ApiResponse<CommentPage>> getCommentReplies(@Field("commentId") String commentId,
                                                  @Field("itype") int itype);

    /**
     * The upper-case IDName and IDNum field names are sent exactly as written.
     */
    @FormUrlEncoded
    @POST("/api/lottery/uploadID")
    Single<ApiResponse> uploadIdentity(@Field("IDName") String idName, @Field("IDNum") String idNum);

    /**
     * Posts reply text for the given id and parses the response into a ReplyItem.
     */
    @FormUrlEncoded
    @POST("/api/topic/reply")
    Single<ApiResponse<ReplyItem>> replyComment(@Field("id") String id, @Field("content") String content);

    /**
     * Posts cuserId and period. It pairs with getWinMoneyState, which sends cuserId alone.
     */
    @FormUrlEncoded
    @POST("/api/activity/winBonus/punchIn")
    Single<ApiResponse> winMoneyCheckIn(@Field("cuserId") String cuserId, @Field("period") String period);

    /**
     * Shares its path and field with toggleTopicAttention. The two declarations send identical
     * requests, and both parse StatusResult.
     */
    @FormUrlEncoded
    @POST("/api/topic/changeFollowStatus")
    Single<ApiResponse<StatusResult>> attentionTopic(@Field("topicIds") String topicIds);

    @FormUrlEncoded
    @POST("/api/topic/changeFollowStatus")
    Single<ApiResponse<StatusResult>> toggleTopicAttention(@Field("topicIds") String topicIds);

    /**
     * Posts a single proId to the topic share path.
     */
    @FormUrlEncoded
    @POST("/api/topic/share")
    Single<ApiResponse> shareTopic(@Field("proId") String proId);

    // 按完整地址下载
    @GET
    Single<ResponseBody> downloadFile(@Url String url);

    /**
     * Deletes one reply by replyId. deleteTopicComment uses a separate path and the commentId
     * field.
     */
    @FormUrlEncoded
    @POST("/api/topic/deleteReply")
    Single<ApiResponse> deleteReply(@Field("replyId") String replyId);

    /**
     * Sends the same request as getAboutUs: same path, same two headers and same result type.
     */
    @POST("/api/config/about_us")
    Single<ApiResponse<AboutUsData>> getAboutUsData(@Header("appId") String versionName,
                                                @Header("accessToken") String oauthToken);

    /**
     * Also sends the same request as getAboutUs; only the method name differs.
     */
    @POST("/api/config/about_us")
    Single<ApiResponse<AboutUsData>> getDataAboutUs(@Header("appId") String versionName,
                                                @Header("accessToken") String oauthToken);

    // 省钱话题
    @POST("/api/config/get_saveMoneyTopic")
    Single<ApiResponse<ActivityTopicData>> getSaveMoneyTopic(@Header("appId") String appId);

    // 金豆记录
    @POST("/api/useracct/query_goldDetail")
    @FormUrlEncoded
    Single<ApiResponse<BeanDetailData>> getBeanRecords(@Field("cuserId") String cuserId,
                                                    @Field("itype") int itype);

    /**
     * Uses the same path and fields as getBeanDetail and getBeanRecords, but the converter maps
     * the response into CrownData instead. The method chosen therefore decides how the body is
     * read.
     */
    @POST("/api/useracct/query_goldDetail")
    @FormUrlEncoded
    Single<ApiResponse<CrownData>> getCrownTree(@Field("cuserId") String cuserId,
                                            @Field("itype") int itype);

    /**
     * Uses the same path and fields as reportComment; the int reason goes out as the type field.
     */
    @POST("/api/topic/report")
    @FormUrlEncoded
    Single<ApiResponse> reportTopicComment(@Field("id") String id, @Field("type") int reason);

    /**
     * Deletes a comment by commentId on its own path.
     */
    @POST("/api/topic/deleteComment")
    @FormUrlEncoded
    Single<ApiResponse> deleteTopicComment(@Field("commentId") String commentId);

    // 清空云端数据
    @POST("/api/account/cleanUserData")
    @FormUrlEncoded
    Single<ApiResponse> cleanUserData(@Field("cuserId") String cuserId, @Field("rid") String rid);

    // 卡攻略
    @POST("/chargebook/config/queryCardStrategy.go")
    @FormUrlEncoded
    Single<ApiResponse<NativeAdList>> getCardStrategyAds(@Field("tabIndex") int tabIndex,
                                                         @Field("pageSize") int pageSize,
                                                         @Field("currentPage") int currentPage);

}
