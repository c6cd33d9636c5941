/*
 * Gathers app, device and session state and turns it into JSON records for the reporter, each
 * holding a type tag under "dt" and a JsonParams body under "d". buildPayload then wraps a JSON
 * array of such records with app, device and network fields. State is kept in a SharedPreferences
 * file whose name depends on the product key. So setProductKey must run before initPrefs, and
 * initPrefs before loadDeviceIds, loadPackageInfo and any builder that uses prefs or
 * telephonyManager.
 */
package com.belnorex.tracker.core;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.belnorex.tracker.util.DisplayInfo;
import com.belnorex.tracker.util.JsonParams;
import com.belnorex.tracker.util.MacAddressProvider;
import com.belnorex.tracker.util.NetworkHelper;
import com.belnorex.tracker.util.PayloadEncoder;
import com.belnorex.tracker.util.PrefsPrefixProvider;
import com.belnorex.tracker.util.TrackerPrefs;

import java.util.Iterator;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataCollector {
    Context context;

    private String pk;
    private String ac;

    private String packageName;
    private String appName;
    private String appVersion;
    private String did;
    private String uid;
    private String puid;
    private TelephonyManager telephonyManager;
    private String prefsPrefix;
    private String imei;
    private SharedPreferences prefs;
    private NetworkHelper networkHelper;
    private String macAddress;
    /**
     * Per-session event counter. initPrefs reads it from prefs, buildSessionStart resets it to 0,
     * and buildEvent and buildSessionEnd raise it.
     */
    private int eventCount = 0;
    private String simOperator;
    /**
     * Preference keys. keyDeviceIds stores the cached "did|mac|imei" string, and keyInfoTs is only
     * tested for a positive value.
     */
    private String keyEventCount = "sc";
    private String keyUserId = "uid";
    private String keyExtUserId = "puid";
    private String keyDeviceIds = "localDic";
    private String keyInfoTs = "info_ts";

    /**
     * Appends the class, method and line number of each frame, one frame per line, until the
     * running size passes 256. The size is checked before appending, so the frame that crosses the
     * limit is left out along with all later ones.
     */
    private void appendStackTrace(StringBuilder sb, Throwable t) {
        StackTraceElement[] stackTraces = t.getStackTrace();
        if (stackTraces == null) {
            return;
        }

        int size = 0;
        for (StackTraceElement ste : stackTraces) {
            String stackInfo = ste.getClassName();
            String method = ste.getMethodName();
            String line = String.valueOf(ste.getLineNumber());

            // Example: class "com.x.A" (7), method "run" (3) and line "42" (2) add 7+3+2+5 = 17 to
            // the running size.
            size += stackInfo.length() + method.length() + line.length() + 5;
            // 大约256字节就截断
            if (size > 256){
                break;
            }

            sb.append(stackInfo).append(" ");
            sb.append(method).append(" ");
            sb.append(line).append(" ");
            sb.append("\n ");
        }
    }

    /**
     * Returns the product key and channel from the application meta-data. Any exception, including
     * a missing meta-data bundle, yields the literal "null" for both, which setProductKey and
     * setAppChannel reject.
     */
    private String[] readMetaData(Context context) {
        String[] aobj;
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            aobj = new String[]{
                    appInfo.metaData.getString("BELNOREX_PRODUCT_KEY"),
                    appInfo.metaData.getString("BELNOREX_CHANNEL")
            };
        } catch (Exception exception) {
            aobj = (new String[]{
                    "null", "null"
            });
        }

        return aobj;
    }

    /**
     * Stores uid and puid in fields and prefs before the ext keys are copied, so both persist even
     * if copying fails. On any exception the error is logged and null is returned.
     */
    JSONObject buildUserEvent(String uid, String puid, JSONObject ext) {
        JSONObject jsonobj = null;
        try {
            jsonobj = new JSONObject();
            jsonobj.put("dt", "usr");

            JsonParams obj = new JsonParams();
            obj.put("uid", uid);
            this.uid = uid;
            this.puid = puid;

            prefs.edit().putString(keyUserId, this.uid).apply();
            prefs.edit().putString(keyExtUserId, this.puid).apply();

            if (ext != null) {
                String key;

                for (Iterator<String> it = ext.keys(); it.hasNext();) {
                    key = String.valueOf(it.next());
                    obj.put(key, ext.get(key));
                }
            }
            jsonobj.put("d", obj);
            return jsonobj;
        } catch (Exception exception) {
            Log.e(getClass().getName(), "标记用户出错，用户" + this.uid + "信息将被丢弃。", exception);
            jsonobj = null;
        }
        return jsonobj;
    }

    /**
     * Each call raises eventCount and saves it, so "sc" numbers events within the session: with a
     * count of 4, the next event carries sc 5. ext entries are added after sid, eid and sc.
     */
    JSONObject buildEvent(String eid, JSONObject ext) {
        JSONObject jsonobj = null;
        try {
            jsonobj = new JSONObject();
            jsonobj.put("dt", "evt");

            JsonParams obj = new JsonParams();
            obj.put("sid", sessionId);
            obj.put("eid", eid);

            eventCount ++;
            prefs.edit().putInt(TrackerPrefs.KEY_EVENT_COUNT, eventCount).apply();

            obj.put("sc", eventCount);

            if (ext != null) {
                String key;
                for (Iterator<String> it = ext.keys(); it.hasNext(); ) {
                    key = String.valueOf(it.next());
                    obj.put(key, ext.get(key));
                }
            }
            jsonobj.put("d", obj);
            return jsonobj;
        } catch (Exception exception) {
            Log.e(getClass().getName(), "生成自定义事件出错，事件" + eid + "将被丢弃。", exception);
            jsonobj = null;
        }
        return jsonobj;
    }

    /**
     * Builds an "abp" record from the exception's class name, localized message and truncated
     * stack text; t and isByKeyMethod are not read.
     */
    JSONObject buildCrashEvent(Thread t, Throwable ex, boolean isByKeyMethod) {
        JSONObject crashObj;
        try {
            crashObj = new JSONObject();
            crashObj.put("dt", "abp");

            StringBuilder sb = new StringBuilder();
            appendStackTrace(sb, ex);

            JsonParams obj = new JsonParams();
            obj.put("en", ex.getClass().getCanonicalName());
            obj.put("ed", ex.getLocalizedMessage());
            obj.put("es", sb.toString());
            crashObj.put("d", obj);
        } catch (Exception exception) {
            Log.e(getClass().getName(), "标记设备信息出错，设备" + did + "信息将被丢弃。", exception);
            crashObj = null;
        }

        return crashObj;
    }



    /**
     * Because of &&, the channel is only examined once the product key has been accepted.
     */
    boolean verifyConfig(Context context) {
        String[] config = readMetaData(context);
        return setProductKey(config[0]) && setAppChannel(config[1]);
    }

    boolean setProductKey(String k) {
        if (k != null && !"null".equals(k)) {
            pk = k;
            return  true;
        }
        return false;
    }

    /**
     * When prefs hold a positive keyInfoTs and imei is known, the id is a hash of imei followed by
     * the MAC address. Otherwise it is a UUID built from the device serial and a digit string
     * derived from build fields; that path also reads context for the permission check.
     */
    String generateDeviceId() {
        String androidId;
        if (prefs.getLong(keyInfoTs, -1) > 0L && imei != null) {
            androidId = PayloadEncoder.hash(imei + macAddress);
        } else {
            androidId = android.os.Build.SERIAL;

            if (Build.VERSION.SDK_INT >= 27 &&
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                            == PackageManager.PERMISSION_GRANTED) {
                androidId = Build.getSerial();
            }

            String board = Build.BOARD;
            String brand = Build.BRAND;
            String cpuAbi = Build.CPU_ABI;
            String device = Build.DEVICE;
            String display = Build.DISPLAY;
            String host = Build.HOST;
            String id = Build.ID;
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            String product = Build.PRODUCT;
            String tags = Build.TAGS;
            String type = Build.TYPE;
            String user = Build.USER;
            // each length digit is appended as text, not summed
            String m_szDevIDShort = "66";
            // Each field adds the last digit of its length, so a BOARD of length 7 adds "7" and a
            // BRAND of length 12 adds "2". The result is "66" followed by 13 digits.
            m_szDevIDShort += "" + (board.length() % 10) + (brand.length() % 10) + (cpuAbi.length() % 10) +
                    (device.length() % 10) + (display.length() % 10) + (host.length() % 10);
            m_szDevIDShort += "" + (id.length() % 10) + (manufacturer.length() % 10) + (model.length() % 10) +
                    (product.length() % 10) + (tags.length() % 10) + (type.length() % 10);
            m_szDevIDShort += (user.length() % 10);

            androidId = androidId == null ? "acme.serial" : androidId;
            // The two int hash codes are widened to long with sign extension and used as the UUID
            // halves. The same build fields and serial therefore always give the same id.
            UUID deviceUuid = new UUID((long) m_szDevIDShort.hashCode(), (long) androidId.hashCode());
            androidId = deviceUuid.toString();
        }
        return androidId;
    }

    boolean setAppChannel(String c) {
        if (c != null && !"null".equals(c)) {
            ac = c;
            return true;
        }
        return false;
    }

    public String getProductKey() {
        return pk;
    }

    public String getAppChannel() {
        return ac;
    }

    public String getDeviceId() {
        return did;
    }

    public NetworkHelper getNetworkHelper() {
        return networkHelper;
    }

    /**
     * Raw offset in milliseconds, without daylight saving, so UTC+8 gives 28800000.
     */
    static public int getTimezoneOffset() {
        TimeZone tz = TimeZone.getDefault();
        return tz.getRawOffset();
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    boolean debugMode = false;
    /**
     * sessionId starts at -1 and becomes the "sid" of page, event and session-start records.
     */
    long sessionId = -1;
    String pageName = "";
    long lastAccessTime = -1;

    JSONObject buildPageEvent(String pn) {
        JSONObject pageObj = null;
        try {
            pageObj = new JSONObject();
            pageObj.put("dt", "pg");

            JsonParams obj = new JsonParams();
            obj.put("sid", sessionId);
            obj.put("pn", pn);
            pageObj.put("d", obj);
        } catch (Exception exception) {
            Log.e(getClass().getName(), "生成自定义事件出错，页面" + pn + "将被丢弃。", exception);
            pageObj = null;
        }
        return pageObj;
    }

    /**
     * Resets eventCount to 0 in memory only, without saving it. "sid" comes from sessionId, not
     * from the name. A JSON error is logged, and the partly filled object is still returned.
     */
    JSONObject buildSessionStart(String sessionName) {
        JSONObject sessionObj = new JSONObject();
        try {
            eventCount = 0;
            sessionObj.put("dt", "ss");

            JsonParams obj = new JsonParams();
            obj.put("sid", sessionId);
            obj.put("sn", sessionName);
            sessionObj.put("d", obj);
        } catch (JSONException jsonException) {
            Log.e(getClass().getName(), "会话开始错误", jsonException);
        }
        return sessionObj;
    }

    /**
     * Reads a "start|end" string from prefs: for "1000|4000" the record has sid 1000 and dru 3000.
     * An empty value, or a start of 0 or less, returns null. Parsing runs outside the try, so a
     * value that is not two numbers separated by "|" throws to the caller. The counter is raised
     * before it is written, so ec is one above the events counted so far.
     */
    JSONObject buildSessionEnd() {
        String sessionDetail = prefs.getString(TrackerPrefs.KEY_SESSION, "");
        if (sessionDetail.equals("")) {
            return null;
        }

        String[] str_sess_detail = sessionDetail.split("\\|");
        long startTime = Long.parseLong(str_sess_detail[0]);
        long endTime = Long.parseLong(str_sess_detail[1]);

        if (startTime <= 0) {
            return null;
        }

        JSONObject sessionObj = new JSONObject();

        try {
            ++ eventCount;

            sessionObj.put("dt", "se");

            JsonParams obj = new JsonParams();
            obj.put("sid", startTime);
            obj.put("dru", endTime - startTime);
            obj.put("ec", eventCount);

            sessionObj.put("d", obj);
        } catch (JSONException jsonException) {
            sessionObj = null;
            Log.e(getClass().getName(), "会话结束事件错误。", jsonException);
        }
        return sessionObj;
    }

    /**
     * "dr" is read through the stored context, so setContext must come first. Any exception gives
     * null.
     */
    JSONObject buildDeviceInfo() {
        JSONObject jsonobj;
        try {
            jsonobj = new JSONObject();
            jsonobj.put("dt", "di");

            JsonParams obj = new JsonParams();
            obj.put("did", did);
            obj.put("imei", imei);
            obj.put("mac", macAddress);
            obj.put("ot", "Android");
            obj.put("ov", Build.VERSION.RELEASE);
            obj.put("sp", simOperator);
            obj.put("db", Build.BRAND);
            obj.put("dm", Build.MODEL);
            obj.put("dr", DisplayInfo.getResolution(context));

            jsonobj.put("d", obj);
        } catch (Exception exception) {
            Log.e(getClass().getName(), "标记设备信息出错，设备" + did + "信息将被丢弃。", exception);
            jsonobj = null;
        }
        return jsonobj;
    }

    /**
     * Loads or creates the cached "did|mac|imei" string. With no cache, it reads the MAC and the
     * IMEI when READ_PHONE_STATE is granted (else the literal "null"), generates did if unset and
     * saves all three. With a cache, it takes did from the first field. If the stored IMEI is
     * empty or "null" and permission is now granted, it re-reads it. Every exception is swallowed.
     */
    void loadDeviceIds(Context context) {
        String deviceInfo = prefs.getString(keyDeviceIds, null);
        try {
            if (deviceInfo == null || deviceInfo.length() <= 0) {
                MacAddressProvider macAddressProvider = new MacAddressProvider(context);
                macAddress = macAddressProvider.getMacAddress();
                if (context.checkPermission
                        (Manifest.permission.READ_PHONE_STATE, android.os.Process.myPid(), android.os.Process.myUid())
                        == PackageManager.PERMISSION_GRANTED) {
                    imei = telephonyManager.getDeviceId();
                } else {
                    imei = "null";
                }

                if (did == null) {
                    did = generateDeviceId();
                }
                deviceInfo = did + "|" + macAddress + "|" + imei;
                prefs.edit().putString(keyDeviceIds, deviceInfo).apply();
            } else {
                String[] infoArr = deviceInfo.split("\\|");
                String deviceId = infoArr[0];
                if (did == null) {
                    did = deviceId;
                }

                // String.split drops trailing empty fields, so a cache saved as "id|mac|" has only
                // two parts and leaves macAddress and imei unset.
                if (infoArr.length > 2) {
                    macAddress = infoArr[1];
                    imei = infoArr[2];
                    if (imei.length() == 0 || "null".equals(imei)) {
                        if (context.checkPermission
                                (Manifest.permission.READ_PHONE_STATE, android.os.Process.myPid(), android.os.Process.myUid())
                                == PackageManager.PERMISSION_GRANTED) {
                            imei = telephonyManager.getDeviceId();
                            deviceInfo = did + "|" + macAddress + "|" + imei;
                            prefs.edit().putString(keyDeviceIds, deviceInfo).apply();
                        } else {
                            imei = "";
                        }
                    }
                }
            }

            // The "null" marker stays in the saved cache but becomes an empty string in memory.
            if ("null".equals(imei)) {
                imei = "";
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Parses data as a JSON array of records and surrounds it with product, app, device and
     * network fields. If parsing fails, the error is logged and only pk and pid are present; a
     * later failing put likewise keeps the fields added so far.
     */
    JSONObject buildPayload(String data) {
        JsonParams obj = new JsonParams();
        try {
            obj.put("pk", pk);
            obj.put("pid", packageName);
            obj.put("data", new JSONArray(data));
            obj.put("debug", debugMode ? 1 : 0);
            obj.put("c", ac);
            obj.put("an", appName);
            obj.put("av", appVersion);
            obj.put("did", did);
            obj.put("net", Integer.toString(networkHelper.getNetworkType()));
            obj.put("mnet", Integer.toString(telephonyManager.getNetworkType()));
            obj.put("sdkv", "android-0.0.7");
            obj.put("pl", "android");
            obj.put("uid", uid);
            obj.put("tz", getTimezoneOffset());
        } catch (Exception exception) {
            Log.e(getClass().getName(), "组装数据出错", exception);
        }
        return obj;
    }

    /**
     * Must run after setProductKey, because the preferences file name is the prefix plus pk; with
     * pk null the name ends in "null". Also caches the SIM operator, using "(null)(null)" when
     * none is reported, and restores eventCount.
     */
    void initPrefs(Context c) {
        packageName = c.getApplicationInfo().packageName;
        PrefsPrefixProvider helper = new PrefsPrefixProvider(c);
        prefsPrefix = helper.getPrefix();
        prefs = c.getSharedPreferences(prefsPrefix + pk, Context.MODE_PRIVATE);
        networkHelper = new NetworkHelper(c);

        String ispId;

        telephonyManager = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
        ispId = telephonyManager.getSimOperator();
        if (ispId == null || ispId.length() == 0) {
            ispId = "(null)(null)";
        }
        simOperator = ispId;
        eventCount = prefs.getInt(keyEventCount, 0);

    }

    /**
     * Restores uid and puid from prefs, then reads the app label and version name. It needs prefs
     * from initPrefs, and any exception leaves the remaining fields unset.
     */
    void loadPackageInfo(Context c) {
        try {
            uid = prefs.getString(keyUserId, null);
            puid = prefs.getString(keyExtUserId, null);

            PackageManager packageManager = c.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(c.getPackageName(), 0);
            if (packageInfo != null) {
                appName = packageInfo.applicationInfo.loadLabel(c.getPackageManager()).toString();
                appVersion = packageInfo.versionName;
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Stores the context used by generateDeviceId and buildDeviceInfo and initializes TrackerPrefs
     * with it.
     */
    void setContext(Context context) {
        this.context = context;
        TrackerPrefs.init(context);
    }


}
