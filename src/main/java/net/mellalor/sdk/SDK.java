/*
 * Keeps a registry of plug-in proxy objects that implement ISdkProxy, found at app start from
 * manifest meta-data and R.bool flags, and gives the Unity game static entry points that route
 * login, pay, share and free-form commands to a proxy by numeric id. Slot 0 of the proxy array is
 * never filled, so id 0 means "not found" and live ids run from 1 to _ProxySize - 1.
 * attachBaseContext loads the modules, then it and the other lifecycle hooks fan events out to the
 * registered listeners. The game must call Init with a receiver object name before sendToGame can
 * deliver messages without an explicit object name.
 */
package net.mellalor.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;

import net.mellalor.sdk.util.JsonNode;
import net.mellalor.sdk.util.JsonTable;
import net.mellalor.sdk.util.JsonValue;

/**
 * 提供SDK统一入口
 *
 */
@SuppressWarnings("all")
public final class SDK {
	/**
	 * Tag for log output; it equals the class's simple name, "SDK".
	 */
	public static final String LOG_TAG = SDK.class.getSimpleName();
	/**
	 * Method names invoked on the game object through UnitySendMessage; under MSG_INIT, "0"
	 * reports success and "1" reports failure.
	 */
	public static final String MSG_COMMON = "OnSdkMessage",
			MSG_PAY = "OnSdkPay",
			MSG_INIT = "OnSdkInit",
			MSG_LOGIN = "OnSdkLogin",
			MSG_LOGOUT = "OnSdkLogout",
			MSG_VERIFIED = "OnSdkVerified",
			MSG_RELOGIN = "OnSdkRelogin",
			MSG_EXIT = "OnSdkExit",

			MSG_PERMISSION_REQUEST = "OnSdkPermissionRequest",
			MSG_MEMORY_WARNING = "OnMemoryWarning";

    /**
     * Strips this package and the following dot, so proxy class net.mellalor.sdk.foo.Bar yields
     * "foo.Bar". A class outside the package keeps its full name.
     */
    public static String getSdkName(ISdkProxy proxy) {
        if (proxy == null)
            return null;

        String name = proxy.getClass().getName();
        if (!PACKAGE_NAME.equals(name) && name.startsWith(PACKAGE_NAME))
            name = name.substring(PACKAGE_NAME.length() + 1);

        return name;
    }

    /**
     * Accepts a short or full class name. A short name gets the package prepended, with a dot only
     * if the name does not already start with one: "foo.Bar" and ".foo.Bar" both become
     * "net.mellalor.sdk.foo.Bar". The match ignores case and returns the first matching slot, or
     * 0.
     */
    public static int getSdkId(String name) {
        if (name == null) return 0;
        // A size below 2 means nothing was ever added, because slot 0 is reserved.
        if (_ProxySize < 2) return 0;

        if (!name.startsWith(PACKAGE_NAME))
            name = PACKAGE_NAME + ('.' != name.charAt(0) ? "." : "") + name;

        // Slots emptied by unRegister hold null and are skipped.
        for (int i = 1; i < _ProxySize; i++) {
            if (_ProxyArr[i] == null) continue;
            if (name.equalsIgnoreCase(_ProxyArr[i].getClass().getName()))
                return i;
        }
        return 0;
    }

    /**
     * Matches by identity only, so an equal but distinct instance is not found; null slots simply
     * never match.
     */
    public static int getSdkId(ISdkProxy proxy) {
        if (proxy == null) return 0;
        if (_ProxySize < 2) return 0;

        for (int i = 1; i < _ProxySize; i++) {
            if (proxy == _ProxyArr[i])
                return i;
        }
        return 0;
    }

    /**
     * Requires the exact runtime class, so a subclass of a registered proxy class does not match.
     */
    public static int getSdkId(Class type) {
        if (type == null) return 0;
        if (_ProxySize < 2) return 0;

        for (int i = 1; i < _ProxySize; i++) {
            if (_ProxyArr[i] == null) continue;
            if (type == _ProxyArr[i].getClass())
                return i;
        }
        return 0;
    }

    public static ISdkProxy getSdk(String name) {
        return getSdk(getSdkId(name));
    }

    public static ISdkProxy getSdk(Class type) {
        return getSdk(getSdkId(type));
    }

    /**
     * The range check turns every unknown id, including the 0 that lookups return for "not found",
     * into null.
     */
    public static ISdkProxy getSdk(int id) {
        return (id < 1 || id >= _ProxySize) ? null : _ProxyArr[id];
    }

    /**
     * _ProxySize never shrinks, so this stays false after proxies are unregistered.
     */
    public static boolean noAnySdk() {
        return _ProxySize < 2;
    }

    /* begin sdk register */

    private static ISdkProxy[] _ProxyArr = new ISdkProxy[8];
    /**
     * One past the highest slot ever used. It starts at 1 so that slot 0 stays empty.
     */
    private static int _ProxySize = 1;

    /**
     * Synchronized on the class so that concurrent adds cannot claim the same slot. Rejects null
     * and any proxy that is the same instance as, or equals, a stored one. The lowest slot freed
     * by unRegister is reused before appending.
     */
    private static synchronized boolean addProxy(ISdkProxy proxy) {
        if (proxy == null)
            return false;

        // First add: slot 1 always fits because the initial array has 8 entries.
        if (_ProxySize < 2) {
            _ProxySize = 2;
            _ProxyArr[1] = proxy;
            return true;
        }

        int nullIdx = 0;
        for (int i = 1; i < _ProxySize; i++) {
            if (_ProxyArr[i] == null) {
                if (nullIdx == 0)
                    nullIdx = i;
            } else if (proxy == _ProxyArr[i] || proxy.equals(_ProxyArr[i])) {
                return false;
            }
        }

        if (nullIdx == 0) {
            if (_ProxySize >= _ProxyArr.length) {
                // Grows by half when full: 8 becomes 12, then 18, keeping slot positions and
                // therefore ids.
                ISdkProxy[] newArr = new ISdkProxy[_ProxySize + (_ProxySize >> 1)];
                System.arraycopy(_ProxyArr, 0, newArr, 0, _ProxySize);
                _ProxyArr = newArr;
            }
            _ProxyArr[_ProxySize++] = proxy;
        } else {
            _ProxyArr[nullIdx] = proxy;
        }
        return true;
    }

    /**
     * sdk proxy must implement ISdkProxy
     *
     * @param type
     */
    public static void register(Class<? extends ISdkProxy> type) {
        // Argument problems throw (null, interface, duplicate class, class outside the package),
        // but a failure while creating or adding the instance is only logged.
        Log.i(LOG_TAG, "begin register proxy " + (type == null ? "null" : type.getName()));

        if (type == null)
            throw new NullPointerException("type");
        if (type.isInterface())
            throw new IllegalArgumentException("type can not be interface");
        // Checked before instantiating so that a second registration never runs the proxy's
        // constructor.
        if (getSdkId(type) > 0)
            throw new IllegalStateException("type [" + type.getName() + "] was registered!");

        String name = type.getName();
        // A class must sit below the package; the package name itself is rejected.
        if (!PACKAGE_NAME.equals(name) && name.startsWith(PACKAGE_NAME)) {
            try {
                // Needs an accessible no-arg constructor; any exception it throws is caught and
                // logged below.
                ISdkProxy proxy = type.newInstance();
                if (addProxy(proxy)) {
                    // A proxy joins only one listener list: ISdkListener is tested first, so the
                    // activity list is used only for proxies that are not SDK listeners.
                    if (proxy instanceof ISdkListener)
                        addListener((ISdkListener) proxy);
                    else if (proxy instanceof ISdkActivityListener)
                        SdkActivity.addListener((ISdkActivityListener) proxy);

                    Log.i(LOG_TAG, "sdk [" + type.getName() + "] register success");
                } else {
                    Log.w(LOG_TAG, "type [" + type.getName() + "] add instance failed!");
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Register type [" + type.getName() + "] error:", e);
            }
        } else {
            throw new IllegalArgumentException("type [" + name + "] not start with " + PACKAGE_NAME);
        }
    }

    /**
     * Loads by name for loadModule and reports every failure as a log line plus a null result
     * instead of throwing. Unlike the public overload it does not check the package, because
     * loadModule filters keys before calling.
     */
    private static ISdkProxy register(String name) {
        try {
            // Class.forName throws ClassNotFoundException for unknown names, which the catch below
            // logs.
            Class<?> type = Class.forName(name);
            if (type == null) {
                Log.e(LOG_TAG, "sdk [" + name + "] can not be load");
                return null;
            }
            if (type.isInterface()) {
                Log.e(LOG_TAG, "sdk [" + name + "] can not be interface");
                return null;
            }
            // The name comes from configuration, so assignability is checked to make the cast at
            // instantiation valid.
            if (!ISdkProxy.class.isAssignableFrom(type)) {
                Log.e(LOG_TAG, "sdk [" + name + "] must implements ISdkProxy");
                return null;
            }

            // Returns null without instantiating when the class is already present, which also
            // stops both discovery sources from registering the same class twice.
            if (getSdkId(type) > 0) {
                Log.w(LOG_TAG, "type [" + type.getName() + "] was registered!");
                return null;
            }

            ISdkProxy proxy = (ISdkProxy) type.newInstance();
            if (addProxy(proxy)) {
                if (proxy instanceof ISdkListener)
                    addListener((ISdkListener) proxy);
                else if (proxy instanceof ISdkActivityListener)
                    SdkActivity.addListener((ISdkActivityListener) proxy);

                Log.i(LOG_TAG, "sdk [" + type.getName() + "] register success");
                return proxy;
            } else {
                Log.w(LOG_TAG, "type [" + type.getName() + "] add instance failed!");
                return null;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "sdk [" + name + "] register error : ", e);
            return null;
        }
    }

    /**
     * sdk proxy must implement ISdkProxy
     *
     * @param type
     */
    public static boolean unRegister(Class<? extends ISdkProxy> type) {
        // Removes the first proxy of exactly this class and detaches it from both listener lists.
        // The slot becomes null while _ProxySize stays, so other ids keep their numbers and
        // addProxy can reuse the freed slot.
        if (type == null)
            throw new NullPointerException("type");

        int size = _ProxySize;
        for (int i = 1; i < size; i++) {
            if (_ProxyArr[i] == null)
                continue;
            if (type == _ProxyArr[i].getClass()) {
                // Both instanceof checks run, so a proxy in either listener list is detached.
                if (_ProxyArr[i] instanceof ISdkListener) removeListener((ISdkListener) _ProxyArr[i]);
                if (_ProxyArr[i] instanceof ISdkActivityListener) SdkActivity.removeListener((ISdkActivityListener) _ProxyArr[i]);
                _ProxyArr[i] = null;
                return true;
            }
        }
        return false;
    }

    /**
     * Matches by identity; an equal but different instance is not removed and false is returned.
     */
    public static boolean unRegister(ISdkProxy proxy) {
        if (proxy == null)
            return false;

        for (int i = 1; i < _ProxySize; i++) {
            if (proxy == _ProxyArr[i]) {
                if (proxy instanceof ISdkListener) removeListener((ISdkListener) proxy);
                if (proxy instanceof ISdkActivityListener) SdkActivity.removeListener((ISdkActivityListener) proxy);
                _ProxyArr[i] = null;
                return true;
            }
        }
        return false;
    }

    /* end sdk register */

    /* begin out listener */

    private final static ArrayList<ISdkListener> _Listener = new ArrayList<ISdkListener>();

    /**
     * Duplicates are detected with equals through contains, so each listener is notified once per
     * event.
     */
    public static void addListener(ISdkListener listener) {
        if (_Listener.contains(listener))
            return;

        _Listener.add(listener);
    }

    public static boolean removeListener(ISdkListener listener) {
        return _Listener.remove(listener);
    }

    /* end out listener */

    /* begin game callback */

    public static Activity mainActivity() {
        // Every dispatch method below passes this Unity-held activity to the proxy.
        return com.unity3d.player.UnityPlayer.currentActivity;
    }

    /**
     * Targets an explicitly named game object, so it works before Init.
     */
    public static void sendToGame(String name, String method, String data) {
        com.unity3d.player.UnityPlayer.UnitySendMessage(name, method, data);
    }

    /**
     * Game object name set by Init; it stays null until Init receives a non-empty receiver.
     */
    private static String _Receiver = null;

    /**
     * Drops the message with a warning rather than sending it to an unknown object.
     */
    public static void sendToGame(String method, String data) {
        if (_Receiver == null) {
            Log.w(LOG_TAG, "you must call SDK.Init and pass a receiver");
            return;
        }
        com.unity3d.player.UnityPlayer.UnitySendMessage(_Receiver, method, data);
    }

    /**
     * Same as above, but always uses the MSG_COMMON method name.
     */
    public static void sendToGame(String data) {
        if (_Receiver == null) {
            Log.w(LOG_TAG, "you must call SDK.Init and pass a receiver");
            return;
        }
        com.unity3d.player.UnityPlayer.UnitySendMessage(_Receiver, MSG_COMMON, data);
    }

    /* end game callback */

    /* about permission, runtime checks only on android 6.0 and above */
    public static String GetPermissions() {
        // Builds a JSON object that maps each permission requested in the manifest to whether it
        // is granted now. It returns null when the manifest lists none or when any step throws.
        try {
            Activity activity = com.unity3d.player.UnityPlayer.currentActivity;
            android.content.pm.PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS);
            String[] permissions = info.requestedPermissions;
            if (permissions == null)
                return null;

            JsonTable table = new JsonTable(0, permissions.length);
            for (int i = 0; i < permissions.length; ++i) {
                table.set(permissions[i], CheckPermission(permissions[i]));
            }
            // Logs the same JSON at error level before returning it.
            Log.e(LOG_TAG, table.toJson());
            return table.toJson();
        } catch (Exception e) {
            Log.e(LOG_TAG, "SDK.GetPermissions error : ", e);
            return null;
        }
    }

    public static boolean CheckPermission(String permission) {
        // Before API 23 permissions are granted at install time, so every requested one counts as
        // held.
        if (android.os.Build.VERSION.SDK_INT < 23) return true;
        return com.unity3d.player.UnityPlayer.currentActivity.checkSelfPermission(permission) == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    public static void RequestPermissions(String permissions) {
        if (permissions == null || permissions.isEmpty()) return;
        // Runtime requests exist only from API 23 on; on older versions this call does nothing.
        if (android.os.Build.VERSION.SDK_INT < 23) return;
        // permissions is a comma-separated list and entries are not trimmed. The request code is
        // always REQUEST_CODE_PERMISSION.
        com.unity3d.player.UnityPlayer.currentActivity.requestPermissions(permissions.split(","), SdkActivity.REQUEST_CODE_PERMISSION);
    }

    /*
     * 初始化，设置回调通道，并对配置中指定的每个Proxy进行checkInit;
     * config 为数组，元素为 {"sdkId":id, "sdkNm":name, ...} 或 sdk id / sdk 名称
     */
    public static void Init(String receiver, String config) {
        // Stores the receiver, then calls checkInit on each proxy named in the config array.
        // Object entries are also passed to checkInit as its params; plain id or name entries get
        // null params.
        Log.e("SDK", "InitInit ");
        if (receiver == null || receiver.isEmpty()) {
            Log.e(LOG_TAG, "SDK.Init, arg 1 receiver can not be null or empty");
            sendToGame(SDK.MSG_INIT, "1");
            return;
        }

        // Set before any checks so that the failure and success messages below can reach the game.
        _Receiver = receiver; //init receiver

        boolean errored = false;

            /*
            target sdk id and init params
            config[i] = { sdkId:id, sdkNm:name, ... }
            or
            config[i] = id / name;
             */
        if (_ProxySize > 1) {
            // With no proxies registered, or a null or empty config, no checkInit runs and "0" is
            // sent.
            Activity activity = mainActivity();
            JsonTable cfgs = (config == null || config.isEmpty()) ? null : new JsonTable(config);
            if (cfgs != null && cfgs.arraySize() > 0) {
                int size = cfgs.arraySize();
                Log.i(LOG_TAG, "SDK.Init, cfg size = " + size);
                for (int i = 0; i < size; i++) {
                    JsonNode cfg = cfgs.get(i);
                    try {
                        int sdkid = 0;
                        JsonTable params = null;
                        if (cfg instanceof JsonTable) {
                            params = (JsonTable) cfg;
                            JsonNode sdkId = params.get("sdkId");
                            // A missing or non-positive sdkId falls back to the sdkNm lookup, so
                            // {"sdkNm":"foo.Bar"} resolves through getSdkId(String).
                            sdkid = (sdkId == null ? 0 : sdkId.intValue());
                            if (sdkid <= 0) sdkid = getSdkId(params.getString("sdkNm"));
                        } else if (cfg instanceof JsonValue) {
                            // A string entry is looked up as a name and a numeric entry is taken
                            // as the id; any other node kind is skipped.
                            sdkid = ((JsonValue) cfg).isStr() ? getSdkId(cfg.value()) : cfg.intValue();
                        } else continue;

                        // Unknown or freed ids are logged and skipped without counting as a
                        // failure.
                        if (sdkid < 1 || sdkid >= _ProxySize || _ProxyArr[sdkid] == null) {
                            Log.e(LOG_TAG, "SDK.Init, target sdk [" + cfg.toJson() + "] can not find");
                            continue;
                        }

                        // errored latches: after one checkInit returns false it stays true for the
                        // remaining entries.
                        errored = _ProxyArr[sdkid].checkInit(activity, params) ? errored : true;
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "SDK.Init, target sdk [" + cfg.toJson() + "] error : ", e);
                        // An exception in any entry stops the loop, reports "1", and leaves later
                        // entries unchecked.
                        sendToGame(SDK.MSG_INIT, "1");
                        return;
                    }
                }
            }
        }
        // When a checkInit returned false, no MSG_INIT message is sent, neither "0" nor "1".
        if (errored) return;

        sendToGame(SDK.MSG_INIT, "0");//return 0 is success, any other value is failed
    }

    /**
     * Returns a JSON object keyed by each live proxy's sdkName. Each value holds the proxy's id
     * and flags showing whether it implements ISdkAuth, ISdkShare or ISdkPay. Returns null when
     * nothing was ever registered.
     */
    public static String GetAllSdk() {
        if (_ProxySize < 2) return null;

        JsonTable table = new JsonTable(0, _ProxySize - 1);
        for (int i = 1; i < _ProxySize; i++) {
            ISdkProxy proxy = _ProxyArr[i];
            if (proxy == null) continue;

            JsonTable sdkInfo = new JsonTable(0, 4);
            sdkInfo.set("id", i);
            sdkInfo.set("name", proxy.sdkName());
            sdkInfo.set("hasAuth", proxy instanceof ISdkAuth);
            sdkInfo.set("hasShare", proxy instanceof ISdkShare);
            sdkInfo.set("hasPay", proxy instanceof ISdkPay);

            table.set(proxy.sdkName(), sdkInfo);
        }

        return table.toJson();
    }

    /**
     * Indexes the array directly: id 0 or a freed slot logs and returns null, and an id past the
     * array length throws ArrayIndexOutOfBoundsException.
     */
    public static String GetChannel(int sdkid, String arg) {
        ISdkProxy proxy = _ProxyArr[sdkid];
        if (proxy == null) {
            Log.e(LOG_TAG, "SDK.GetChannel, can not get sdk with sdkId : " + sdkid);
            return null;
        }

        //it's not ISdkAuth mean NG
        if (!(proxy instanceof ISdkAuth)) return null;

        return ((ISdkAuth) proxy).GetChannel(mainActivity(), arg);
    }

    public static String GetSubChannel(int sdkid, String arg) {
        ISdkProxy proxy = _ProxyArr[sdkid];
        if (proxy == null) {
            Log.e(LOG_TAG, "SDK.GetSubChannel, can not get sdk with sdkId : " + sdkid);
            return null;
        }

        //it's not ISdkAuth mean NG
        if (!(proxy instanceof ISdkAuth)) return null;

        return ((ISdkAuth) proxy).GetSubChannel(mainActivity(), arg);
    }

    /**
     * Returns false both when the slot is empty and when the proxy lacks ISdkAuth; otherwise it
     * returns the proxy's own result.
     */
    public static boolean Login(int sdkid, String arg) {
        ISdkProxy proxy = _ProxyArr[sdkid];
        if (proxy == null) {
            Log.e(LOG_TAG, "SDK.Login, can not get sdk with sdkId : " + sdkid);
            return false;
        }

        //it's not ISdkAuth mean NG
        if (!(proxy instanceof ISdkAuth)) return false;

        return ((ISdkAuth) proxy).Login(mainActivity(), arg);
    }

    /**
     * Same lookup and ISdkAuth gate as Login.
     */
    public static boolean Logout(int sdkid, String arg) {
        ISdkProxy proxy = _ProxyArr[sdkid];
        if (proxy == null) {
            Log.e(LOG_TAG, "SDK.Login, can not get sdk with sdkId : " + sdkid);
            return false;
        }

        //it's not ISdkAuth mean NG
        if (!(proxy instanceof ISdkAuth)) return false;

        return ((ISdkAuth) proxy).Logout(mainActivity(), arg);
    }

    /**
     * Only proxies implementing ISdkPay can pay; any other proxy gives false.
     */
    public static boolean Pay(int sdkid, String arg) {
        ISdkProxy proxy = _ProxyArr[sdkid];
        if (proxy == null) {
            Log.e(LOG_TAG, "SDK.Pay, can not get sdk with sdkId : " + sdkid);
            return false;
        }

        //it's not ISdkPay mean NG
        if (!(proxy instanceof ISdkPay)) return false;

        return ((ISdkPay) proxy).Pay(mainActivity(), arg);
    }

    /**
     * Requires ISdkAuth and returns the proxy's result, or false.
     */
    public static boolean ShowAccountCenter(int sdkid, String arg) {
        ISdkProxy proxy = _ProxyArr[sdkid];
        if (proxy == null) {
            Log.e(LOG_TAG, "SDK.ShowAccountCenter, can not get sdk with sdkId : " + sdkid);
            return false;
        }

        //it's not ISdkAuth mean NG
        if (!(proxy instanceof ISdkAuth)) return false;

        return ((ISdkAuth) proxy).ShowAccountCenter(mainActivity(), arg);
    }

    /**
     * Same ISdkAuth gate; returns false when the proxy cannot show the view.
     */
    public static boolean ShowExitView(int sdkid, String arg) {
        ISdkProxy proxy = _ProxyArr[sdkid];
        if (proxy == null) {
            Log.e(LOG_TAG, "SDK.ShowExitView, can not get sdk with sdkId : " + sdkid);
            return false;
        }

        //it's not ISdkAuth mean NG
        if (!(proxy instanceof ISdkAuth)) return false;

        return ((ISdkAuth) proxy).ShowExitView(mainActivity(), arg);
    }

    /**
     * Returns nothing, so a missing slot or a proxy without ISdkShare is visible only in the log,
     * or not at all.
     */
    public static void Share(int sdkid, String arg) {
        ISdkProxy proxy = _ProxyArr[sdkid];
        if (proxy == null) {
            Log.e(LOG_TAG, "SDK.Share, can not get sdk with sdkId : " + sdkid);
            return;
        }

        //it's not ISdkShare mean NG
        if (!(proxy instanceof ISdkShare)) return;

        ((ISdkShare) proxy).Share(mainActivity(), arg);
    }

    /**
     * Same ISdkShare gate as Share.
     */
    public static void Invite(int sdkid, String arg) {
        ISdkProxy proxy = _ProxyArr[sdkid];
        if (proxy == null) {
            Log.e(LOG_TAG, "SDK.Invite, can not get sdk with sdkId : " + sdkid);
            return;
        }

        //it's not ISdkShare mean NG
        if (!(proxy instanceof ISdkShare)) return;

        ((ISdkShare) proxy).Invite(mainActivity(), arg);
    }

    /**
     * A generic command channel that any registered proxy accepts, with no capability interface
     * needed. It returns whatever string the proxy produces.
     */
    public static String Invoke(int sdkid, String cmd, String args) {
    	Log.e("SDK", cmd);
        ISdkProxy proxy = _ProxyArr[sdkid];
        if (proxy == null) {
            Log.e(LOG_TAG, "SDK.Invoke, can not get sdk with sdkId : " + sdkid);
            return null;
        }
        return proxy.Invoke(mainActivity(), cmd, args);
    }

    /**
     * Base package for proxy class names, manifest meta-data keys and R.bool field prefixes.
     */
    public final static String PACKAGE_NAME = SDK.class.getPackage().getName();

    /**
     * Reads two sources in order. First come manifest meta-data keys naming a class below this
     * package whose value is "proxy" or "proxy_main". Then come the app's R.bool fields named
     * after the class with underscores and set to true. A failure to read either source is logged
     * and that source is skipped.
     */
    static void loadModule(Context context) {
        final String packageName = context.getPackageName();
        Bundle bundle = null;
        try {
            Log.i(LOG_TAG, "try get bundle from " + packageName);
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            bundle = info.metaData;
            if (bundle == null) {
                Log.e(LOG_TAG, "can not get bundle from " + packageName);
            } else {
                Log.i(LOG_TAG, "get bundle success");
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "get bundle failed", e);
        }

        Class<?> rbc = null;
        try {
            Log.i(LOG_TAG, "try get R from " + packageName);
            // R$bool is the generated nested class that holds the app's boolean resource ids.
            rbc = Class.forName(context.getPackageName() + ".R$bool");
        } catch (Exception e) {
            Log.e(LOG_TAG, "get rbc failed");
        }

        if (bundle != null) {
            for (String key : bundle.keySet()) {
                if (PACKAGE_NAME.equals(key) || !key.startsWith(PACKAGE_NAME))
                    continue;

                try {
                    // Bundle.getString gives null for a value that is not a string, so such
                    // entries fall into the disabled branch.
                    String msg = bundle.getString(key);
                    if ("proxy".equals(msg) || "proxy_main".equals(msg)) {
                        register(key);
                    } else {
                        Log.i(LOG_TAG, "sdk [" + key + "]=" + msg + " disabled");
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "sdk [" + key + "] load error : ", e);
                }
            }
        }

        if (rbc != null) {
            Field[] fls = rbc.getFields();
            if (fls.length < 1) {
                Log.w(LOG_TAG, "try get R.bool.Fields is empty");
            } else {
                // R.bool field names cannot contain dots, so the package is written with
                // underscores. For example "net_mellalor_sdk_foo_Bar" maps back to
                // "net.mellalor.sdk.foo.Bar". Because every '_' becomes '.', class names containing
                // underscores cannot be enabled this way.
                String packTag = PACKAGE_NAME.replace('.', '_');
                for (int i = 0; i < fls.length; i++) {
                    String key = fls[i].getName();
                    if (packTag.equals(key) || !key.startsWith(packTag))
                        continue;

                    try {
                        // getInt(null) reads the static resource id, and getBoolean resolves its
                        // value for the current configuration.
                        if (context.getResources().getBoolean(fls[i].getInt(null))) {
                            register(key.replace('_', '.'));
                        } else {
                            Log.i(LOG_TAG, "sdk [" + key + "] disabled");
                        }
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "sdk [" + key + "] load error : ", e);
                    }
                }
            }
        }
        // Counts used slots; at load time these are all live proxies.
        Log.i(LOG_TAG, "sdk load proxy done, qty = " + (_ProxySize - 1));
    }

    /**
     * Modules load first, so proxies that registered as listeners already receive this call. Only
     * ISdkAppListener listeners are called, and each one's exception is logged without stopping
     * the rest.
     */
    static void attachBaseContext(Application appCtx, Context baseCtx) {
        loadModule(baseCtx);

        if (_Listener.size() < 1)
            return;

        for (int i = 0; i < _Listener.size(); i++) {
            ISdkListener li = _Listener.get(i);
            if (!(li instanceof ISdkAppListener)) continue;
            try {
                ((ISdkAppListener) li).attachBaseContext(appCtx, baseCtx);
            } catch (Exception e) {
                Log.e(LOG_TAG, "attachBaseContext error : ", e);
            }
        }
    }

    /**
     * Same fan-out as attachBaseContext, limited to ISdkAppListener listeners, with each failure
     * isolated.
     */
    static void onAppCreate(Application appCtx) {
        if (_Listener.size() < 1)
            return;

        for (int i = 0; i < _Listener.size(); i++) {
            ISdkListener li = _Listener.get(i);
            if (!(li instanceof ISdkAppListener)) continue;
            try {
                ((ISdkAppListener) li).onAppCreate(appCtx);
            } catch (Exception e) {
                Log.e(LOG_TAG, "onAppCreate error : ", e);
            }
        }
    }

    /**
     * Forwards the broadcast to every ISdkReceiveListener in registration order; one listener's
     * exception does not stop the others.
     */
    static void onReceive(Context ctx, Intent data) {
        if (_Listener.size() < 1)
            return;
        for (int i = 0; i < _Listener.size(); i++) {
            ISdkListener li = _Listener.get(i);
            if (!(li instanceof ISdkReceiveListener)) continue;
            try {
                ((ISdkReceiveListener) li).onReceive(ctx, data);
            } catch (Exception e) {
                Log.e(LOG_TAG, "onReceive error : ", e);
            }
        }
    }
}
