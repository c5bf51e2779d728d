/*
 * Runs the push client's background service, which uses pushConnection.initLocalServer() to decide
 * whether this process is the main push service. Only the main instance connects and acts on start
 * intents, notification click and delete intents, alarm heartbeats and bind, unbind, command or
 * resume requests. A non-main instance answers only unbind and check requests, and both retry the
 * local server claim so it can take over when the old owner is gone. onCreate must run before
 * onStartCommand because it sets up the stores and the pushConnection that every branch uses. The
 * return value makes the service sticky only when it handled the intent.
 */
package com.iflytek.pushclient.manager;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.iflytek.pushclient.dispatch.PushSdk;
import com.iflytek.pushclient.core.config.PushConfig;
import com.iflytek.pushclient.core.report.LogUploader;
import com.iflytek.pushclient.util.Logger;
import com.iflytek.pushclient.util.PreferenceStore;

public final class PushService extends Service {
    private Handler handler;
    private PushSdk pushConnection;
    // Only the instance that owns the local server socket handles push requests.
    private boolean mainService;
    /**
     * Counts alarm heartbeats on the main instance. On the 24th heartbeat it uploads logs and
     * drops back to 0, so logs go up once every 24 alarms.
     */
    private int heartbeatCount = 0;
    private Runnable stopSelfTask = new StopSelfRunnable(this);

    public PushService() {
        // The no-argument Handler binds to the looper of the thread that builds the service, which
        // is the main thread for Android services.
        handler = new Handler();
    }

    /**
     * Returns false only when this instance is not main and still cannot claim the local server,
     * so the caller answers START_NOT_STICKY.
     */
    private boolean handleUnBind(Intent intent) {
        boolean handled = true;
        String appId = intent.getStringExtra("appId");
        String pkgName = intent.getStringExtra("pkgName");
        if (mainService) {
            Logger.debug("PushService", "handleUnBind | I am main PushService, unbind this app");
            pushConnection.unbindApp(pkgName, appId);
        } else {
            Logger.debug("PushService", "handleUnBind | I am not main PushService, re init LocalServerSocket!");
            // A retried claim can succeed once the process holding the socket has gone. The log
            // below reads that as the old main service's app being removed.
            mainService = pushConnection.initLocalServer();
            if (mainService) {
                Logger.info("PushService", "handleUnBind |Main PushService app is uninstall");
                pushConnection.unbindApp(pkgName, appId);
                // The new main instance must connect here, because onCreate skipped connect() when
                // its own claim failed.
                pushConnection.connect();
                Logger.info("PushService", "handleUnBind | I am a new ain PushService, unbind app and connect");
            } else {
                handled = false;
            }
        }
        return handled;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind. The service is reached only through
        // startService intents.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        Logger.debug("PushService", "onCreate");
        // Both stores are initialised before the connection object is obtained and used.
        PreferenceStore.init(getApplicationContext());
        PushConfig.init(getApplicationContext());
        pushConnection = PushSdk.getInstance(getApplicationContext());
        // The socket is claimed once at creation, and the result routes every later intent.
        mainService = pushConnection.initLocalServer();
        if (mainService) {
            pushConnection.connect();
        }
    }

    @Override
    public final void onDestroy() {
        Logger.debug("PushService", "onDestroy");
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent. That skips all routing and keeps
        // START_NOT_STICKY.
        int startMode = Service.START_NOT_STICKY;
        boolean handled = false;
        Logger.debug("PushService", "onStartCommand");
        if(intent != null) {
            String method;
            if(mainService) {
                method = intent.getAction();
                // The action and the "method" extra are tested independently, so one intent can
                // trigger both an action branch and a method branch.
                if("com.iflytek.pushclient.action.START".equals(method)) {
                    pushConnection.connect();
                } else if("com.iflytek.pushclient.action.notification.CLICK".equals(method)) {
                    String message = intent.getStringExtra("message");
                    String appId = intent.getStringExtra("appId");
                    String msgId = intent.getStringExtra("msgId");
                    pushConnection.onNotificationClick(message, appId, msgId);
                } else if("com.iflytek.pushclient.action.notification.DELETE"
                        .equals(method)) {
                    String message = intent.getStringExtra("message");
                    String appId = intent.getStringExtra("appId");
                    String msgId = intent.getStringExtra("msgId");
                    pushConnection.onNotificationDelete(message, msgId);
                }
                // An alarm intent is recognised only by this extra being "OK", whatever its
                // action.
                if ("OK".equals(intent.getStringExtra("com.iflytek.pushclient.ALARM_ALERT"))) {
                    pushConnection.handleHeartbeat();
                    heartbeatCount++;
                    if (heartbeatCount == 24) {
                        Logger.debug("PushService", "mHeartbeatCount | send log");
                        LogUploader.upload(this);
                        heartbeatCount = 0;
                    }
                }
                String methodName = intent.getStringExtra("method");
                if ("method_bind".equals(methodName)) {
                    String appId = intent.getStringExtra("appId");
                    String pkgName = intent.getStringExtra("pkgName");
                    pushConnection.handleBind(pkgName, appId);
                } else if ("method_unbind".equals(methodName)) {
                    handleUnBind(intent);
                } else if ("method_cmd".equals(methodName)) {
                    method = intent.getStringExtra("method_cmd_name");
                    Logger.debug("PushService", "handleCmd | cmd = "+method);
                    pushConnection.handleCmd(method);
                } else if ("method_onresume".equals(methodName)) {
                    pushConnection.handleOnResume();
                }
                // The main instance always reports handled, even when nothing matched, so it stays
                // sticky.
                handled = true;
            } else {
                method = intent.getStringExtra("method");
                if ("method_unbind".equals(method)) {
                    handled = handleUnBind(intent);
                } else if ("method_check_pushservice".equals(method)) {
                    Logger.debug("PushService", "handleCheckPushService");
                    // A check request is a chance to become main: if the claim now succeeds, this
                    // instance connects and stays sticky.
                    mainService = pushConnection.initLocalServer();
                    if (mainService) {
                        pushConnection.connect();
                        Logger.info("PushService", "handleUnBind | I am a new ain PushService, unbind app and connect");
                    }
                    handled = mainService;
                } else {
                    Logger.debug("PushService", "onStartCommand | I am not a main PushService");
                }
            }
            if (handled) {
                startMode = Service.START_STICKY;
            } else {
                startMode = Service.START_NOT_STICKY;
            }
        }
        return startMode;
    }
}
