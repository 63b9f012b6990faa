/*
 * Holds process-wide state and services for the app. The signed-in user, the platform config and
 * the local settings are cached in memory and saved as objects in one SharedPreferences file, next
 * to a lazily built network request queue and request context. On start it fetches a user token,
 * routes push messages to broadcasts, speech and in-app navigation, and schedules a timer whose
 * ticks post to a handler that registers a one-shot location listener. Each fix is uploaded for a
 * logged-in driver, and the location client stops once no listener is left. handleUrl maps server
 * links to screens through openActivity and falls back to a web view, adding the user token for
 * links on the same server.
 */
package com.renlario.hyapp;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.Poi;
import com.baidu.mapapi.SDKInitializer;
import com.renlario.hyapp.activity.BaseActivity;
import com.renlario.hyapp.activity.CarTeamActivity;
import com.renlario.hyapp.activity.DeliveryInfoDetailActivity;
import com.renlario.hyapp.activity.DeliveryInfoEditActivity;
import com.renlario.hyapp.activity.DeliveryInfoListActivity;
import com.renlario.hyapp.activity.DeliveryOrderDetailActivity;
import com.renlario.hyapp.activity.DeliveryOrdersActivity;
import com.renlario.hyapp.activity.LoginActivity;
import com.renlario.hyapp.activity.MainActivity;
import com.renlario.hyapp.activity.MyDeliveryInfosActivity;
import com.renlario.hyapp.activity.MyFollowsActivity;
import com.renlario.hyapp.activity.MyInfoBidsActivity;
import com.renlario.hyapp.activity.MyWalletActivity;
import com.renlario.hyapp.activity.ServiceListActivity;
import com.renlario.hyapp.activity.V2MainActivity;
import com.renlario.hyapp.activity.WebViewActivity;
import com.renlario.hyapp.model.BaseR;
import com.renlario.hyapp.model.LocalStore;
import com.renlario.hyapp.model.PlatformConfig;
import com.renlario.hyapp.model.PushMsg;
import com.renlario.hyapp.model.User;
import com.renlario.hyapp.model.UserR;
import com.renlario.hyapp.net.Constants;
import com.renlario.hyapp.net.RequestContext;
import com.renlario.hyapp.utils.NavigateUtils;
import com.renlario.hyapp.utils.ParamUtils;
import com.renlario.hyapp.utils.StrUtils;
import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;
import com.iflytek.sunflower.FlowerCollector;
import com.sin.android.sinlibs.exutils.PreferencesWarp;
import com.tencent.smtt.sdk.QbSdk;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Application extends MultiDexApplication {
    /**
     * Static cache of the signed-in user; getUser_2 fills it from storage on first read and
     * setUser replaces it.
     */
    private static User user;

    /**
     * Routing patterns for handleUrl, tested against the URL with the server prefix removed. The
     * news-tab and login patterns are unanchored, so any path containing them matches. The others
     * must match the whole path, and the deliveryinfo and deliveryorder ones capture the numeric
     * id in group 1.
     */
    private static Pattern P_NEWSTAB = Pattern.compile("/news-tab/");
    private static Pattern P_LOGIN = Pattern.compile("/login/");
    private static Pattern P_DELIVERY = Pattern.compile("^/delivery/$");
    private static Pattern P_FINDDELIVERY = Pattern.compile("^/finddelivery/$");
    private static Pattern P_DELIVERYINFO = Pattern.compile("^/deliveryinfo/(\\d+)$");
    private static Pattern P_DELIVERYORDER = Pattern.compile("^/deliveryorder/(\\d+)$");
    private static Pattern P_DELIVERYORDERLIST = Pattern.compile("^/deliveryorder/$");
    private static Pattern P_TEAMMANAGE = Pattern.compile("^/me/teammanage/$");
    private static Pattern P_SERVICE = Pattern.compile("^/service/$");
    private static Pattern P_INFOBIDSS = Pattern.compile("^/me/infobids/$");
    private static Pattern P_MYFOLLOWS = Pattern.compile("^/me/follows/$");
    private static Pattern P_MYMONEY = Pattern.compile("^/me/money/$");
    private static Pattern P_MYDELIVERYINFOS = Pattern.compile("^/me/deliveryinfo/$");
    private static Pattern P_NAVIGATE = Pattern.compile("^navigate://");

    /**
     * Filled with the device token by the push registration callback; stays empty until
     * registration succeeds.
     */
    String pushToken = "";
    String fontPath = "Zawgyi-One.ttf";

    /**
     * Message code the timer posts to the handler to trigger one location upload.
     */
    private static final int MSG_LOCATIONTICKS = 1000;

    /**
     * Uploads each fix it receives, but only while the stored user is logged in and is a driver.
     * Its getListenTTS value of -1 makes it one-shot: the location callback drops it after the
     * first fix, so each timer tick leads to a single upload.
     */
    LocationListener locationTicksListener = new LocationListener() {
        @Override
        public int getListenTTS() {
            return -1;
        }

        @Override
        public void onReceiveLocation(LocationInfo location) {
            if (getUser_2().isLogined() && getUser_2().isDriver()) {
                // The reply is ignored; coordinates are sent with Values.COORDTYPE, the same
                // coordinate type the location client is configured with in initLocation.
                getRequestContext().add("locationTicks", new com.renlario.hyapp.net.Callback<BaseR>() {
                    @Override
                    public boolean callback(BaseR obj) {
                        return true;
                    }
                }, BaseR.class, ParamUtils.freeParam(null
                        , "latitude", location.latitude
                        , "longitude", location.longitude
                        , "coordtype", Values.COORDTYPE
                ));
            }
        }
    };

    /**
     * Receives the timer ticks, so registering the listener happens on the thread this handler was
     * created on and not on the timer's own background thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_LOCATIONTICKS) {
                registerLocationListener(locationTicksListener);
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Initial timer and task, scheduled in onCreate; onConfigChanged cancels them and installs new
     * ones.
     */
    Timer timer = new Timer();
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            Message message = new Message();
            message.what = MSG_LOCATIONTICKS;
            handler.sendMessage(message);
        }
    };

    /**
     * Lazily created by getPushAgent; onCreate reads this field directly, so getPushAgent must run
     * before it.
     */
    PushAgent mPushAgent = null;

    public PushAgent getPushAgent() {
        if (mPushAgent == null) {
            mPushAgent = PushAgent.getInstance(this);
        }
        return mPushAgent;
    }

    /**
     * Restarts the location timer with the current platformConfig period. The ACT_CONFIGCHANGED
     * broadcast triggers it, and so does a successful push registration. Example: a locationperiod
     * of 30 gives a first tick after 10 s and then one every 30000 ms.
     */
    public void onConfigChanged() {
        Log.i(getTag(), "onConfigChanged");
        getUser_2().isLogined();
        try {
            timer.cancel();
            // A cancelled Timer or a used TimerTask cannot be scheduled again, so a new pair is
            // taken each time, or the driver location ticks would stop for good here.
            timer = new Timer();
            task = new TimerTask() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(MSG_LOCATIONTICKS);
                }
            };
            // Timer.schedule throws IllegalArgumentException for a period of zero or less, for
            // example locationperiod 0; the catch below logs it and leaves the new timer with
            // nothing scheduled.
            timer.schedule(task, 10000, getPlatformConfig().locationperiod * 1000L);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    BroadcastReceiver configChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onConfigChanged();
        }
    };

    /**
     * Rebinds the per-user receiver so only the current user's change broadcasts are heard.
     * Example: user id 12 gives the action USER12, which matches a push "changed" message with key
     * user12 once that key is upper-cased.
     */
    public void registerUserInfoChangedReceiver() {
        try {
            // Android throws IllegalArgumentException when the receiver is not registered, as on
            // the first call; catching it lets the register step below still run.
            unregisterReceiver(userinfoChangedReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // A logged-out user gets no receiver, so user-change pushes go unheard until this runs
        // again while a user is logged in.
        if (getUser_2().isLogined()) {
            registerReceiver(userinfoChangedReceiver, new IntentFilter(("User" + getUser_2().id).toUpperCase()));
        }
    }

    /**
     * Refetches the user when a change broadcast arrives. On success it stores the result through
     * setUser, which keeps the old token when the new one is empty, and then announces
     * ACT_USERSTATUSCHANGED.
     */
    BroadcastReceiver userinfoChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getRequestContext().add("getUserInfo", new com.renlario.hyapp.net.Callback<UserR>() {
                @Override
                public boolean callback(UserR obj) {
                    if (obj != null && obj.isSuccess()) {
                        setUser(obj.data);
                        sendBroadcast(new Intent("ACT_USERSTATUSCHANGED"));
                    }
                    return true;
                }
            }, UserR.class, null);
        }
    };

    // The promoter id is carried in the name of a META-INF/promote_user_<id> entry of the installed APK
    public static String getPromoteUserId(Context context) {
        String promote_ID = "";

        String sourceDir = context.getApplicationInfo().sourceDir;

        ZipFile zipfile = null;
        try {
            zipfile = new ZipFile(sourceDir);
            Enumeration<?> entries = zipfile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = ((ZipEntry) entries.nextElement());
                String entryName = entry.getName();
                // Only the first matching entry is used; the loop stops there.
                if (entryName.startsWith("META-INF/promote_user_")) {
                    promote_ID = entryName;
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (zipfile != null) {
                try {
                    zipfile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Stripping the prefix leaves the id, so META-INF/promote_user_88 gives 88; with no such
        // entry, or when the APK cannot be read, the result is the empty string.
        return promote_ID.replace("META-INF/promote_user_", "");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Requests the user token first; getUserToken's callback stores the reply when it arrives.
        configApi();
        registerUserInfoChangedReceiver();

        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, "YOUR_UMENG_PUSH_SECRET");


        // The promoter id is read from the APK only while none is stored, and it reaches storage
        // on the next saveLocalData call.
        if(getLocalStore().Promote_User == null){
            getLocalStore().Promote_User = getPromoteUserId(this);
        }

        // Config-change broadcasts restart the location timer through onConfigChanged.
        IntentFilter filterConfigChanged = new IntentFilter("ACT_CONFIGCHANGED");
        registerReceiver(configChangedReceiver, filterConfigChanged);


        // Sets up the speech library at start, before startSpeak or startListenCommand create a
        // synthesizer or recognizer.
        SpeechUtility.createUtility(this, "appid=" + Values.XFAPPID);

        // First tick 10 s after start, then one every locationperiod seconds; the period comes
        // from the stored config or from a new PlatformConfig's defaults.
        timer.schedule(task, 10000, getPlatformConfig().locationperiod * 1000L);

        // Called to fill mPushAgent, which the lines below use directly.
        getPushAgent();


        mPushAgent.setPushIntentServiceClass(null);

        // On success the token is kept, the location timer is restarted and the token is sent to
        // the server; a failure is only logged.
        mPushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                pushToken = deviceToken;
                Log.i("sintest", "deviceToken: " + deviceToken);
                onConfigChanged();
                getRequestContext().add("registerPushToken", new com.renlario.hyapp.net.Callback<BaseR>() {
                    @Override
                    public boolean callback(BaseR obj) {
                        return false;
                    }
                }, BaseR.class, ParamUtils.freeParam(null
                        , "pushtoken", deviceToken
                ));
            }

            @Override
            public void onFailure(String s, String s1) {
                Log.e(Application.getTag(), "register onFailure " + s + ", " + s1);
            }
        });


        // A tapped notification that carries a URL is routed through handleUrl like any in-app
        // link.
        mPushAgent.setNotificationClickHandler(new UmengNotificationClickHandler() {
            @Override
            public void openUrl(Context context, UMessage msg) {
                Log.i(Application.getTag(), "openUrl");
                if (!StrUtils.isNullOrEmpty(msg.url)) {
                    handleUrl(msg.url);
                }
            }
        });

        // Custom payloads are parsed as JSON into a PushMsg. Type changed rebroadcasts the
        // upper-cased key as an intent action, so user12 becomes USER12 for
        // userinfoChangedReceiver. Type speak reads its value aloud through startSpeak. Parse
        // errors are logged and skipped.
        mPushAgent.setMessageHandler(new UmengMessageHandler() {
            @Override
            public void handleMessage(Context context, UMessage uMessage) {

                Log.i(Application.getTag(), "handleMessage");
                try {
                    if (!StrUtils.isNullOrEmpty(uMessage.custom)) {
                        PushMsg msg = StrUtils.Str2Obj(uMessage.custom, PushMsg.class);
                        if (msg != null) {
                            if ("changed".equals(msg.type)) {
                                Log.i(Application.getTag(), "changed " + msg.key);
                                sendBroadcast(new Intent(msg.key.toUpperCase()));
                            } else if ("speak".equals(msg.type) && !StrUtils.isNullOrEmpty(msg.value)) {
                                Log.i(Application.getTag(), "speak " + msg.value);
                                startSpeak(msg.value);
                            } else {
                                Log.e(Application.getTag(), "unknow msg.type " + msg.type);
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The library's default handling runs only when the local pushable setting is on,
                // whether or not the custom payload was handled above.
                if(getLocalStore().pushable){
                    super.handleMessage(context, uMessage);
                }
            }
        });

        mPushAgent.onAppStart();

        startService(new Intent(this, HYService.class));



        SDKInitializer.initialize(getApplicationContext());


        // The web-core setup callback only logs the result; nothing in this class waits on it.
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {

            @Override
            public void onViewInitFinished(boolean isX5) {
                Log.d("app", " onViewInitFinished is " + isX5);

            }

            @Override
            public void onCoreInitFinished() {

            }
        };
        QbSdk.initX5Environment(getApplicationContext(), cb);

    }

    /**
     * Snapshot handed to each LocationListener; lasttime is the location client's time text,
     * passed on as received.
     */
    public class LocationInfo {
        public double latitude;
        public double longitude;
        public String lasttime;
    }

    /**
     * getListenTTS sets a listener's lifetime: a value above zero keeps it registered after a fix,
     * while zero or less removes it once the fix is delivered.
     */
    public interface LocationListener {
        int getListenTTS();

        void onReceiveLocation(LocationInfo location);
    }


    /**
     * Listeners waiting for fixes; register, unregister and the location callback all change it,
     * and the client is stopped whenever the list is empty after a fix.
     */
    private List<LocationListener> locationListeners = new ArrayList<LocationListener>();

    /**
     * Built on the first requestLocation call by initLocation.
     */
    LocationClient mLocationClient = null;
    /**
     * Handles each fix from the location client. It logs a diagnostic text whose extra fields
     * depend on the fix type, then notifies and prunes the listeners.
     */
    private BDLocationListener locationListener = new BDLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            StringBuffer sb = new StringBuffer(256);
            sb.append("time : ");
            sb.append(location.getTime());
            sb.append("\nerror code : ");
            sb.append(location.getLocType());
            sb.append("\nlatitude : ");
            sb.append(location.getLatitude());
            sb.append("\nlongtitude : ");
            sb.append(location.getLongitude());
            sb.append("\nradius : ");
            sb.append(location.getRadius());
            if (location.getLocType() == BDLocation.TypeGpsLocation) {
                sb.append("\nspeed : ");
                sb.append(location.getSpeed());
                sb.append("\nsatellite : ");
                sb.append(location.getSatelliteNumber());
                sb.append("\nheight : ");
                sb.append(location.getAltitude());
                sb.append("\ndirection : ");
                sb.append(location.getDirection());
                sb.append("\naddr : ");
                sb.append(location.getAddrStr());
                sb.append("\ndescribe : ");
                sb.append("gps定位成功");

            } else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
                sb.append("\naddr : ");
                sb.append(location.getAddrStr());
                sb.append("\noperationers : ");
                sb.append(location.getOperators());
                sb.append("\ndescribe : ");
                sb.append("网络定位成功");
            } else if (location.getLocType() == BDLocation.TypeOffLineLocation) {
                sb.append("\ndescribe : ");
                sb.append("离线定位成功，离线定位结果也是有效的");
            } else if (location.getLocType() == BDLocation.TypeServerError) {
                sb.append("\ndescribe : ");
                sb.append("服务端网络定位失败，可以反馈IMEI号和大体定位时间到loc-bugs@baidu.com，会有人追查原因");
            } else if (location.getLocType() == BDLocation.TypeNetWorkException) {
                sb.append("\ndescribe : ");
                sb.append("网络不同导致定位失败，请检查网络是否通畅");
            } else if (location.getLocType() == BDLocation.TypeCriteriaException) {
                sb.append("\ndescribe : ");
                sb.append("无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机");
            }
            sb.append("\nlocationdescribe : ");
            sb.append(location.getLocationDescribe());
            List<Poi> list = location.getPoiList();
            if (list != null) {
                sb.append("\npoilist size = : ");
                sb.append(list.size());
                for (Poi p : list) {
                    sb.append("\npoi= : ");
                    sb.append(p.getId() + " " + p.getName() + " " + p.getRank());
                }
            }
            // The log tag carries the listener count before notification.
            Log.i("locationListeners " + locationListeners.size(), sb.toString());
            if (locationListeners.size() != 0) {
                LocationInfo info = new LocationInfo();
                info.latitude = location.getLatitude();
                info.longitude = location.getLongitude();
                info.lasttime = location.getTime();
                // Removals are collected and applied after the loop, because removing from the
                // list while iterating over it would throw ConcurrentModificationException.
                List<LocationListener> toBeRemove = new ArrayList<LocationListener>();
                for (LocationListener locationListener : locationListeners) {
                    locationListener.onReceiveLocation(info);
                    // Example: locationTicksListener returns -1, so it is removed after this
                    // single call.
                    if (locationListener.getListenTTS() <= 0) {
                        toBeRemove.add(locationListener);
                    }
                }
                locationListeners.removeAll(toBeRemove);
            }

            // This also runs when no listener was registered, so a fix that arrives with an empty
            // list stops the client at once.
            if (locationListeners.size() == 0) {
                stopLocation();
            }
            Log.i("locationListeners " + locationListeners.size(), "end");
        }
    };

    /**
     * Null and duplicates are not added, but requestLocation runs in every case, null included.
     */
    public void registerLocationListener(LocationListener locationListener) {
        if (locationListener != null && !locationListeners.contains(locationListener))
            locationListeners.add(locationListener);
        requestLocation();
    }

    /**
     * Null acts as a wildcard that clears every listener; the client is not stopped here, only at
     * the next fix, when the list is found empty.
     */
    public void unregisterLocationListener(LocationListener locationListener) {
        if (locationListener != null)
            locationListeners.remove(locationListener);
        else
            locationListeners.clear();
    }

    /**
     * Builds the client on first use; the start and one immediate request happen only when the
     * client is not already running, so calls made while it runs change nothing.
     */
    public void requestLocation() {
        if (mLocationClient == null) {
            initLocation();
        }
        if (!mLocationClient.isStarted()) {
            mLocationClient.start();
            mLocationClient.requestLocation();
        }
    }

    /**
     * Does nothing before the client exists; registered listeners are kept.
     */
    public void stopLocation() {
        if (mLocationClient != null) {
            mLocationClient.stop();
        }
    }

    public void getLocation(LocationListener locationListener) {
        registerLocationListener(locationListener);
        requestLocation();
    }

    /**
     * High-accuracy mode with GPS on and a 10000 ms scan span, so a started client keeps reporting
     * every 10 s until stopLocation. Coordinates use Values.COORDTYPE, matching what the uploads
     * declare.
     */
    private void initLocation() {
        mLocationClient = new LocationClient(getApplicationContext());
        mLocationClient.registerLocationListener(locationListener);
        LocationClientOption option = new LocationClientOption();

        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType(Values.COORDTYPE);
        option.setScanSpan(10000);
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        option.setLocationNotify(true);
        option.setIsNeedLocationDescribe(true);
        option.setIsNeedLocationPoiList(true);
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(false);
        option.setEnableSimulateGps(false);
        mLocationClient.setLocOption(option);
    }

    private RequestQueue requestQueue = null;

    /**
     * Created once on first use; getRequestContext builds on it.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    private RequestContext requestContext = null;

    /**
     * One lazily built RequestContext over the shared queue; every server call in this class goes
     * through it.
     */
    public RequestContext getRequestContext() {
        if (requestContext == null) {
            requestContext = new RequestContext(this, getRequestQueue());
        }
        return requestContext;
    }

    /**
     * Static, so every Application instance shares one handle to the private preferences file.
     */
    private static SharedPreferences preferences = null;

    public SharedPreferences getLocalStorage() {
        if (preferences == null) {
            preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        }
        return preferences;
    }

    private PreferencesWarp preferencesWarp = null;

    /**
     * Object-storing wrapper over that file; the user, platformconfig and localstore objects are
     * kept under those keys.
     */
    public PreferencesWarp getPreferencesWarp() {
        if (preferencesWarp == null) {
            preferencesWarp = new PreferencesWarp(this, getLocalStorage());
        }
        return preferencesWarp;
    }

    /**
     * Keeps the current token when the incoming user has none, so a reply without a token keeps
     * the stored one. It then saves the user, the config and the local store together. With null,
     * saveLocalData's call to getUser_2 reloads the stored user, or a new User, into the field and
     * writes it back, so null does not clear the stored user.
     */
    public void setUser(User user) {
        if (Application.user != null) {
            if (user != null) {
                if (StrUtils.isNullOrEmpty(user.token)) {
                    user.token = Application.user.token;
                }
            }
        }
        Application.user = user;
        saveLocalData();
    }

    /**
     * Never returns null: it loads the stored user once, or a new User when nothing is stored.
     * Later calls return the same cached object, so edits to it reach storage only through
     * saveLocalData.
     */
    public User getUser_2() {
        if (user == null) {
            user = getPreferencesWarp().getObj("user", User.class);
            if (user == null) {
                user = new User();
            }
        }
        return user;
    }

    private PlatformConfig platformConfig = null;

    /**
     * Same load-once pattern as getUser_2; a missing stored config yields the defaults of a new
     * PlatformConfig.
     */
    public PlatformConfig getPlatformConfig() {
        if (platformConfig == null) {
            platformConfig = getPreferencesWarp().getObj("platformconfig", PlatformConfig.class);
            if (platformConfig == null) {
                platformConfig = new PlatformConfig();
            }
        }
        return platformConfig;
    }

    /**
     * Replaces only the cached copy; storage changes on the next saveLocalData, and a null here
     * makes the next getPlatformConfig reload from storage.
     */
    public void setPlatformConfig(PlatformConfig platformConfig) {
        this.platformConfig = platformConfig;
    }

    private LocalStore localStore = null;

    public LocalStore getLocalStore() {
        if (localStore == null) {
            localStore = getPreferencesWarp().getObj("localstore", LocalStore.class);
            if (localStore == null) {
                localStore = new LocalStore();
            }
        }
        return localStore;
    }

    /**
     * Same as setPlatformConfig: only the cache changes until saveLocalData runs.
     */
    public void setLocalStore(LocalStore localStore) {
        this.localStore = localStore;
    }

    /**
     * Writes all three cached objects; each getter fills its cache first, so an empty field is
     * reloaded rather than written as null.
     */
    public void saveLocalData() {
        Log.e(getTag(), "saveLocalData");
        getPreferencesWarp().setObj("user", getUser_2());
        getPreferencesWarp().setObj("platformconfig", getPlatformConfig());
        getPreferencesWarp().setObj("localstore", getLocalStore());
    }

    /**
     * Default form, in which links that match no route open in the in-app web view.
     */
    public boolean handleUrl(String url) {
        return handleUrl(url, false);
    }

    public boolean handleUrl(String url, boolean canntEnWebView) {
        if (StrUtils.isNullOrEmpty(url)) {
            return false;
        }
        String path = url.replace(Constants.getSerUrl(), "");
        if (P_DELIVERYINFO.matcher(path).find()) {
            // A second matcher is used because the first served only for the test; find() must run
            // on it before group(1) can be read.
            Matcher matcher = P_DELIVERYINFO.matcher(path);
            matcher.find();
            Intent intent = new Intent();
            intent.putExtra("id", matcher.group(1));
            openActivity(intent, DeliveryInfoDetailActivity.class);
            return true;
        } else if (P_DELIVERYORDER.matcher(path).find()) {
            Matcher matcher = P_DELIVERYORDER.matcher(path);
            matcher.find();
            Intent intent = new Intent();
            intent.putExtra("id", matcher.group(1));
            openActivity(intent, DeliveryOrderDetailActivity.class);
            return true;
        } else if (P_TEAMMANAGE.matcher(path).find()) {
            Intent intent = new Intent();
            openActivity(intent, CarTeamActivity.class);
            return true;
        } else if (P_SERVICE.matcher(path).find()) {
            Intent intent = new Intent();
            openActivity(intent, ServiceListActivity.class);
            return true;
        } else if (P_DELIVERY.matcher(path).find()) {
            Intent intent = new Intent();
            openActivity(intent, DeliveryInfoEditActivity.class);
            return true;
        } else if (P_LOGIN.matcher(path).find()) {
            Intent intent = new Intent();
            openActivity(intent, LoginActivity.class);
            return true;
        } else if (P_NEWSTAB.matcher(path).find()) {
            // Only a V2MainActivity can switch tabs; otherwise nothing happens, yet the URL still
            // counts as handled.
            if (MainActivity.getMainActivity() instanceof V2MainActivity) {
                V2MainActivity v2MainActivity = (V2MainActivity) MainActivity.getMainActivity();
                v2MainActivity.switchToNews();
            }
            return true;
        } else if (P_FINDDELIVERY.matcher(path).find()) {
            Intent intent = new Intent();
            openActivity(intent, DeliveryInfoListActivity.class);
            return true;
        } else if (P_NAVIGATE.matcher(path).find()) {
            NavigateUtils.handlUlr(this, path);
            return true;
        } else if (P_INFOBIDSS.matcher(path).find()) {
            openActivity(null, MyInfoBidsActivity.class);
            return true;
        }
 else if (P_MYFOLLOWS.matcher(path).find()) {
            openActivity(null, MyFollowsActivity.class);
            return true;
        } else if (P_MYMONEY.matcher(path).find()) {
            openActivity(null, MyWalletActivity.class);
            return true;
        } else if (P_MYDELIVERYINFOS.matcher(path).find()) {
            openActivity(null, MyDeliveryInfosActivity.class);
            return true;
        } else if (P_DELIVERYORDERLIST.matcher(path).find()) {
            boolean isDriver = getUser_2().isDriver();
            boolean isShipper = getUser_2().isShipper();
            // A user who is neither driver nor shipper gets the current activity's checkIsDriver
            // instead of the list; with no current activity nothing opens, and true is still
            // returned.
            if (!(isDriver || isShipper)) {
                if (BaseActivity.getCurActivity() != null) {
                    BaseActivity.getCurActivity().checkIsDriver();
                }
            } else {
                openActivity(null, DeliveryOrdersActivity.class);
            }
            return true;
        } else if (canntEnWebView && !url.contains("_newtab")) {
            return false;
        } else {
            Intent intent = new Intent();
            String weburl = StrUtils.getUrl(path);
            User user = getUser_2();
            if (!StrUtils.isNullOrEmpty(user.token)) {
                if (isServerUrl(weburl) && !weburl.contains("_token")) {
                    if (weburl.contains("?")) {
                        weburl = weburl + "&_token=" + user.token;
                    } else {
                        weburl = weburl + "?_token=" + user.token;
                    }
                }
            }

            intent.putExtra("url", weburl);
            // clearTask false leaves the current stack under the web view.
            openActivity(intent, WebViewActivity.class, false);
            return true;
        }

    }

    private static boolean isServerUrl(String weburl) {
        String serUrl = Constants.getSerUrl();
        if (StrUtils.isNullOrEmpty(serUrl) || !weburl.startsWith(serUrl)) {
            return false;
        }
        Uri server = Uri.parse(serUrl);
        Uri target = Uri.parse(weburl);
        return server.getHost() != null
                && server.getHost().equalsIgnoreCase(target.getHost())
                && TextUtils.equals(server.getScheme(), target.getScheme())
                && server.getPort() == target.getPort();
    }

    /**
     * Defaults clearTask to true.
     */
    public void openActivity(Intent intent, Class<?> c) {
        openActivity(intent, c, true);
    }

    /**
     * Started from an activity, the new screen opens with request code CODE_EMPTY, and
     * FLAG_ACTIVITY_CLEAR_TOP is added when clearTask is set. Started from the application
     * context, Android requires FLAG_ACTIVITY_NEW_TASK, and clearTask has no effect there.
     */
    public void openActivity(Intent intent, Class<?> c, boolean clearTask) {
        if (intent == null) {
            intent = new Intent();
        }
        BaseActivity curActivity = BaseActivity.getCurActivity();
        if (curActivity != null) {
            intent.setClass(curActivity, c);
            if (clearTask) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            curActivity.startActivityForResult(intent, Tags.CODE_EMPTY, true);
        } else {
            intent.setClass(this, c);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Startup API setup, which consists only of fetching the user token.
     */
    public void configApi() {
        getUserToken();
    }

    /**
     * Asks the server for a token; a successful reply with data writes it into the cached user and
     * saves everything, while any other reply leaves the stored token unchanged.
     */
    public void getUserToken() {
        getRequestContext().add("getUserToken", new com.renlario.hyapp.net.Callback<UserR>() {
            @Override
            public boolean callback(UserR obj) {
                if (obj != null) {
                    if (obj.isSuccess()) {
                        if (obj.data != null) {
                            getUser_2().token = obj.data.token;
                            saveLocalData();
                        }
                    }
                }
                return true;
            }
        }, UserR.class, null);

    }

    /**
     * Reports true when the top activity of the top task belongs to another package or has no
     * package name.
     */
    public static boolean isBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        ActivityManager.RunningTaskInfo task = tasks.get(0);
        String topActivity = task.topActivity.getPackageName();
        if (TextUtils.isEmpty(topActivity) || !topActivity.equals(context.getPackageName())) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Created on the first startSpeak call and reused afterwards.
     */
    private SpeechSynthesizer _SpeechSynthesizer = null;


    /**
     * Speaks the text unless speech is off, or unless the app is in the background and background
     * speech is off. On the first call the text is spoken from onInit once creation succeeds,
     * while later calls speak at once on the existing synthesizer. A failed init shows a toast
     * with the error code.
     */
    public void startSpeak(final String text) {
        if (!getLocalStore().speakable) {
            return;
        }
        if (isBackground(this) && !getLocalStore().backspeakable) {
            return;
        }
        final InitListener initListener = new InitListener() {

            @Override
            public void onInit(int code) {
                Log.d(Application.getTag(), "InitListener init() code = " + code);
                if (code != ErrorCode.SUCCESS) {
                    Toast.makeText(Application.this, "SpeechSynthesizer init fail：" + code, Toast.LENGTH_SHORT).show();
                } else {
                    if (_SpeechSynthesizer != null && text != null) {
                        _SpeechSynthesizer.startSpeaking(text, synthesizerListener);
                    }
                }
            }
        };

        if (_SpeechSynthesizer == null) {
            _SpeechSynthesizer = SpeechSynthesizer.createSynthesizer(this, initListener);

            // The voice, speed 50, volume 80 and the cloud engine are set once, when the
            // synthesizer is created.
            _SpeechSynthesizer.setParameter(SpeechConstant.VOICE_NAME, "xiaoyan");

            _SpeechSynthesizer.setParameter(SpeechConstant.SPEED, "50");
            _SpeechSynthesizer.setParameter(SpeechConstant.VOLUME, "80");

            _SpeechSynthesizer.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD);
        } else {
            _SpeechSynthesizer.startSpeaking(text, synthesizerListener);
        }
    }

    /**
     * Only logs playback events; completion, even with an error, triggers nothing else.
     */
    SynthesizerListener synthesizerListener = new SynthesizerListener() {

        @Override
        public void onSpeakBegin() {
            Log.i(Application.getTag(), "onSpeakBegin");
        }


        @Override
        public void onBufferProgress(int percent, int beginPos, int endPos, String info) {
            Log.i(Application.getTag(), "onBufferProgress");

        }

        @Override
        public void onSpeakPaused() {
            Log.i(Application.getTag(), "onSpeakPaused");
        }

        @Override
        public void onSpeakResumed() {
            Log.i(Application.getTag(), "onSpeakResumed");
        }

        @Override
        public void onSpeakProgress(int percent, int beginPos, int endPos) {
            Log.i(Application.getTag(), "onSpeakProgress");

        }

        @Override
        public void onCompleted(SpeechError error) {

            Log.i(Application.getTag(), "onCompleted");
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
            Log.i(Application.getTag(), "onEvent");
        }
    };


    /**
     * Receives every word recognised during one dialog session, in order.
     */
    public interface CommandListener {
        void onCommand(List<String> cmds);
    }

    /**
     * Shows a recognition dialog in the given activity and collects its words. The recognizer is
     * set to English when the stored language starts with en, and to Mandarin otherwise. It uses
     * silence limits of 4000 ms before speech and 1000 ms after it, and saves the audio as wav to
     * msc/iat.wav on external storage.
     */
    public void startListenCommand(final BaseActivity context, final CommandListener commandListener) {

        FlowerCollector.onEvent(this, "iat_recognize");
        final InitListener initListener = new InitListener() {

            @Override
            public void onInit(int code) {
                Log.d(Application.getTag(), "SpeechRecognizer mIat.init() code = " + code);
                if (code != ErrorCode.SUCCESS) {
                    Toast.makeText(context, "SpeechRecognizer mIat.init() code = " + code, Toast.LENGTH_SHORT).show();
                }
            }
        };
        SpeechRecognizer _SpeechRecognizer = SpeechRecognizer.createRecognizer(context, initListener);
        _SpeechRecognizer.setParameter(SpeechConstant.PARAMS, null);
        _SpeechRecognizer.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD);
        _SpeechRecognizer.setParameter(SpeechConstant.RESULT_TYPE, "json");
        // The recognizer follows the app language.
        if (String.valueOf(getLocalStore().lang).startsWith("en")) {
            _SpeechRecognizer.setParameter(SpeechConstant.LANGUAGE, "en_us");
        } else {
            _SpeechRecognizer.setParameter(SpeechConstant.LANGUAGE, "zh_cn");
            _SpeechRecognizer.setParameter(SpeechConstant.ACCENT, "zh_cn");
        }
        _SpeechRecognizer.setParameter(SpeechConstant.VAD_BOS, "4000");
        _SpeechRecognizer.setParameter(SpeechConstant.VAD_EOS, "1000");
        _SpeechRecognizer.setParameter(SpeechConstant.ASR_PTT, "0");
        _SpeechRecognizer.setParameter(SpeechConstant.AUDIO_FORMAT, "wav");
        _SpeechRecognizer.setParameter(SpeechConstant.ASR_AUDIO_PATH, Environment.getExternalStorageDirectory() + "/msc/iat.wav");


        RecognizerDialog _RecognizerDialog = new RecognizerDialog(context, new InitListener() {

            @Override
            public void onInit(int code) {
                Log.d(Application.getTag(), "SpeechRecognizer mIatDialog.init() code = " + code);
                if (code != ErrorCode.SUCCESS) {
                    Toast.makeText(context, "SpeechRecognizer mthisIatDialog.init() code = " + code, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Shared by all partial results of this dialog, so words pile up until the last result.
        final List<String> texts = new ArrayList<String>();
        _RecognizerDialog.setListener(new RecognizerDialogListener() {

            @Override
            public void onResult(RecognizerResult results, boolean isLast) {

                try {

                    // Each result is JSON with a ws array. For each word only the first candidate
                    // in its cw array is kept, trimmed, and blanks are dropped. Example:
                    // {ws:[{cw:[{w:' go '}]},{cw:[{w:' '}]}]} adds just go.
                    String result = results.getResultString();
                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray words = jsonObject.getJSONArray("ws");
                    for (int i = 0; i < words.length(); i++) {
                        JSONObject word = words.getJSONObject(i);
                        JSONArray candidates = word.getJSONArray("cw");
                        JSONObject candidate = candidates.getJSONObject(0);
                        String text = candidate.getString("w").trim();
                        if (!StrUtils.isNullOrEmpty(text)) {
                            texts.add(text);
                        }
                    }
                    // Only the final result hands over the whole list; with no listener the words
                    // are shown in a toast, joined by |.
                    if (isLast) {
                        if (commandListener != null) {
                            commandListener.onCommand(texts);
                        } else {
                            Toast.makeText(context, StrUtils.joinWith("|", texts), Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (JSONException e) {
                    // A result that fails to parse is skipped; if it was the last one, onCommand
                    // never fires for this session.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(SpeechError error) {
                // Errors show the library's plain description and end the flow without calling the
                // listener.
                Toast.makeText(context, error.getPlainDescription(true), Toast.LENGTH_SHORT).show();
            }

        });
        _RecognizerDialog.show();

    }

    /**
     * Log tag shared by the log calls in this class.
     */
    private static String getTag() {
        return "BaseApplication";
    }
}
