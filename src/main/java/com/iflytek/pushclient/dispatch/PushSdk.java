/*
 * Process-wide push client that wires device-id fetching, app binding, the server connection and
 * message dispatch together, and keeps them alive with an alarm-driven heartbeat. Its single
 * instance builds DidManager, AppRegistry, ConnectManager and a MsgManager that serves as the
 * connection's message listener. A did must exist before binding or connecting. Binds requested
 * without one are queued in pendingTasks and run once onGetDidSuccess or connect finds a did. A
 * named local server socket decides which process acts as the main push service; the others start
 * a client task instead.
 */
package com.iflytek.pushclient.dispatch;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Handler;
import android.text.TextUtils;

import com.iflytek.pushclient.util.DeviceInfo;
import com.iflytek.pushclient.util.Logger;
import com.iflytek.pushclient.util.NetworkUtil;
import com.iflytek.pushclient.util.PreferenceStore;
import com.iflytek.pushclient.util.TaskExecutor;
import com.iflytek.pushclient.util.TimeFormatter;
import com.iflytek.pushclient.core.callback.BindCallback;
import com.iflytek.pushclient.core.callback.DidCallback;
import com.iflytek.pushclient.core.config.ConfigManager;
import com.iflytek.pushclient.core.config.PushConfig;
import com.iflytek.pushclient.core.protocol.CmdType;
import com.iflytek.pushclient.core.daemon.DaemonHelper;
import com.iflytek.pushclient.core.report.LogUploader;
import com.iflytek.pushclient.manager.PushService;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PushSdk
  implements BindCallback, DidCallback, ConnectCallback
{
  private static PushSdk instance = null;
  /**
   * Delay in milliseconds before the heartbeat task runs after connectivity returns.
   */
  private final int retryDelay = 3000;
  /**
   * Name that every process tries to bind in initLocalServer; only one can hold it at a time.
   */
  private final String socketName = "com.iflytek.pushclient.manager.PushService.singelinstance";
  private final String TAG = "PushSDK";
  private Context context;
  DidManager didManager;
  private DaemonHelper daemonHelper;
  ConnectManager connectManager;
  private MsgListener msgListener;
  private MsgManager msgManager;
  private PushRouter routerTask;
  LocalServerSocket localServerSocket;
  LocalSocket localSocket = null;
  boolean isSlave;
  boolean reloginFlag = false;
  /**
   * Queued bind tasks waiting for a did or retried after a -9000 failure, drained front to back by
   * runPendingTasks.
   */
  private List pendingTasks;
  private Thread localClientThread;
  private PendingIntent alarmIntent;
  private Runnable clientTask = new LocalClientTask(this);
  private Handler handler;
  /**
   * Shift applied to baseInterval while offline; it resets to 0 whenever the network is up and is
   * capped at 5.
   */
  int intervalIndex = 0;
  /**
   * Heartbeat interval from config, also handed to ConnectManager.
   */
  private int baseInterval;
  private Runnable heartbeatTask = new HeartbeatTask(this);
  private PushConfig config;
  AppRegistry registry;

  private PushSdk(Context context)
  {
    // Keeping the application context means the singleton does not hold on to a shorter-lived
    // context.
    this.context = context.getApplicationContext();
    ConfigManager localConfigManager = ConfigManager.getInstance();
    // Initializes ConfigManager if nothing has done so yet; the server addresses and heartbeat
    // interval below all come from its config.
    if (localConfigManager == null)
      localConfigManager = ConfigManager.init(this.context);
    this.config = localConfigManager.getConfig();
    this.handler = new Handler();
    this.didManager = new DidManager(this.context, this.config.getServers().getDidServer());
    this.registry = AppRegistry.getInstance(this.context);
    this.registry.setBindServer(this.config.getServers().getBindServer());
    this.connectManager = new ConnectManager(this.context, this.config.getServers().getConnectServer());
    this.msgManager = new MsgManager(this.context, this.registry);
    this.routerTask = new PushRouter(this.context, this.connectManager);
    this.pendingTasks = new CopyOnWriteArrayList();
    this.baseInterval = this.config.getHeartbeat().getInterval();
    this.connectManager.setHeartbeatInterval(this.baseInterval);
    Intent localIntent = new Intent();
    localIntent.putExtra("com.iflytek.pushclient.ALARM_ALERT", "OK");
    localIntent.setClass(this.context, PushService.class);
    // FLAG_CANCEL_CURRENT replaces any earlier pending intent of this kind, and scheduleHeartbeat
    // cancels and re-sets this exact object.
    this.alarmIntent = PendingIntent.getService(this.context, 0, localIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    // MsgManager is both the listener given to ConnectManager and the target of the bind and
    // unbind callbacks below.
    this.msgListener = this.msgManager;
    this.connectManager.setMsgListener(this.msgListener);
    this.connectManager.setRouter(this.routerTask);
  }

  /**
   * Double-checked creation under the class lock; the context argument only matters on the first
   * call.
   */
  public static PushSdk getInstance(Context context)
  {
    if (instance == null)
    {
      synchronized (PushSdk.class)
      {
        if (instance == null)
          instance = new PushSdk(context);
      }
    }
    return instance;
  }

  /**
   * Static, so tasks holding the instance can close it. The field is nulled only when close
   * succeeds, so after a failed close initLocalServer still returns true.
   */
  static void closeLocalServerSocket(PushSdk sdk)
  {
    if (sdk.localServerSocket != null)
    {
      try
      {
        sdk.localServerSocket.close();
        sdk.localServerSocket = null;
      }
      catch (Exception localException)
      {
        Logger.warn("PushSDK", "closeLocalServerSocket | localServerSocket close error");
      }
    }
  }

  /**
   * The empty-list branch skips the duplicate check. Otherwise a task already in the list, as
   * judged by BindTask's equals, is not added again.
   */
  private void queueBindTask(String pkgName, String appId)
  {
    if (this.pendingTasks.isEmpty())
    {
      this.pendingTasks.add(new BindTask(this, this, pkgName, appId));
      return;
    }
    BindTask localBindTask = new BindTask(this, this, pkgName, appId);
    if (!this.pendingTasks.contains(localBindTask))
      this.pendingTasks.add(localBindTask);
  }

  /**
   * Reports only once a did exists and client config is present; the app id comes from
   * PreferenceStore and defaults to an empty string.
   */
  private void reportAppInfo()
  {
    String did = this.didManager.getDid();
    if ((!TextUtils.isEmpty(did)) && (this.config != null) && (this.config.getClient() != null))
    {
      String version = this.config.getClient().getVersion();
      String appId = PreferenceStore.getInstance().getString("appId", "");
      String deviceInfo = DeviceInfo.getInfo(this.context);
      LogUploader.recordAppInfo(this.context, did, version, appId, deviceInfo);
    }
  }

  /**
   * Sent without setPackage, so every receiver of the METHOD action gets it, stopped apps
   * included.
   */
  final void sendCheckMainService()
  {
    Logger.debug("PushSDK", "sendCheckMainPushService");
    try
    {
      Intent localIntent = new Intent("com.iflytek.pushclient.action.METHOD");
      localIntent.putExtra("method", "method_check_pushservice");
      localIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
      this.context.sendBroadcast(localIntent);
    }
    catch (Exception localException)
    {
      Logger.error("PushSDK", "onPushAppRemoved | error", localException);
    }
  }

  // Re-arms the heartbeat alarm; while offline the interval doubles on each call, up to a shift of 5.
  final void scheduleHeartbeat()
  {
    // Cancelling first leaves at most one heartbeat alarm pending.
    Logger.debug("PushSDK", "cancelAlarm");
    ((AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE)).cancel(this.alarmIntent);
    Calendar localCalendar = Calendar.getInstance();
    int millis = localCalendar.get(Calendar.MILLISECOND);
    int interval;
    if (NetworkUtil.isConnected(this.context))
    {
      this.intervalIndex = 0;
      Logger.debug("PushSDK", "getInterval | interval = " + this.baseInterval + ", intervalIndex = " + this.intervalIndex);
      interval = this.baseInterval;
    }
    else
    {
      // The post-increment uses the old index, then clamps. With a base of 60000 ms, successive
      // offline calls give 60000, 120000, 240000, 480000, 960000, then 1920000 ms from then on.
      interval = this.baseInterval << this.intervalIndex++;
      if (this.intervalIndex >= 5)
        this.intervalIndex = 5;
      Logger.debug("PushSDK", "getInterval | interval = " + interval + ", intervalIndex = " + this.intervalIndex);
    }
    // Calendar is lenient by default, so a millisecond value past 999 rolls over into seconds,
    // minutes and so on, giving now plus interval.
    localCalendar.set(Calendar.MILLISECOND, millis + interval);
    long alarmTime = localCalendar.getTimeInMillis();
    ((AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, alarmTime, this.alarmIntent);
    Logger.debug("PushSDK", "setHeartbeatAlarm | next alarm time = " + TimeFormatter.format(alarmTime));
  }

  /**
   * Same pattern as closeLocalServerSocket. The field is cleared only after a successful close,
   * and initLocalServer checks it before starting another client thread.
   */
  static void closeLocalSocket(PushSdk sdk)
  {
    if (sdk.localSocket != null)
    {
      try
      {
        sdk.localSocket.close();
        sdk.localSocket = null;
      }
      catch (IOException localIOException)
      {
        Logger.warn("PushSDK", "localSocketTask.run | close localSocket error");
      }
    }
  }

  /**
   * Offline, the alarm is re-armed with backoff. Online, removing before posting collapses bursts
   * of events into one heartbeat task, run after 3000 ms on the looper of the thread that created
   * the instance.
   */
  private void handleConnectivityChange()
  {
    if (!NetworkUtil.isConnected(this.context))
    {
      Logger.debug("PushSDK", "handleConnecteChanged | network is not connected");
      scheduleHeartbeat();
    }
    else
    {
      this.handler.removeCallbacks(this.heartbeatTask);
      this.handler.postDelayed(this.heartbeatTask, this.retryDelay);
    }
  }

  /**
   * Hands each queued task to TaskExecutor in order, removing it as it goes. This loop does not
   * wait for the tasks to finish.
   */
  private void runPendingTasks()
  {
    Logger.debug("PushSDK", "runTask()...");
    synchronized (this.pendingTasks)
    {
      while (!this.pendingTasks.isEmpty())
      {
        Runnable localRunnable = (Runnable)this.pendingTasks.get(0);
        this.pendingTasks.remove(0);
        TaskExecutor.EXECUTOR.execute(localRunnable);
      }
    }
  }

  /**
   * Missing config or a missing client section counts as disabled, not just a false flag.
   */
  private boolean isDaemonDisabled()
  {
    if ((this.config == null) || (this.config.getClient() == null) || (!this.config.getClient().isDaemonEnabled()))
    {
      Logger.debug("PushSDK", "startDaemonService | daemon == false");
      return true;
    }
    return false;
  }

  /**
   * With a did, it connects, replays queued binds and reports app info; without one,
   * AsyncConfigTask runs instead. In both cases the heartbeat alarm is re-armed.
   */
  public final void connect()
  {
    Logger.debug("PushSDK", "connect");
    if (this.didManager.hasDid())
    {
      this.connectManager.setDid(this.didManager.getDid());
      this.connectManager.connect();
      // binds queued after a network error run again now
      runPendingTasks();
      reportAppInfo();
    }
    else
    {
      TaskExecutor.EXECUTOR.execute(new AsyncConfigTask(this));
    }
    scheduleHeartbeat();
  }

  /**
   * Code -9000 is the one retried: the bind is queued and replayed on the next connect or did
   * success, and the app hears nothing yet. Any other code is passed to the app with a null did.
   */
  @Override
  public final void onBindFailed(int code, String info, String pkgName, String appId)
  {
    Logger.debug("PushSDK", "onBindFailed | code = " + code + ", info = " + info + ", pkgName = " + pkgName + ", appId = " + appId);
    if (code == -9000)
    {
      queueBindTask(pkgName, appId);
      Logger.debug("PushSDK", "onBindFailed | it is notwork error, add bind task, rebind");
    }
    else if (this.msgListener != null)
    {
      this.msgListener.onAppBind(pkgName, appId, null, code);
    }
  }

  /**
   * Only ReLogin is acted on; other command names are only logged. ReLogin drops the did and all
   * bindings, sets reloginFlag, resets the connection and broadcasts BIND_SYNC with method relogin
   * to every receiver.
   */
  public final void handleCmd(String cmd)
  {
    Logger.debug("PushSDK", "handleCmd | cmd = " + cmd);
    if (CmdType.ReLogin.toString().equals(cmd))
    {
      this.didManager.clear();
      this.registry.clear();
      this.reloginFlag = true;
      this.connectManager.reset();
      try
      {
        Intent localIntent = new Intent("com.iflytek.pushclient.action.BIND_SYNC");
        localIntent.putExtra("method", "relogin");
        localIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        this.context.sendBroadcast(localIntent);
      }
      catch (Exception localException)
      {
        Logger.debug("PushSDK", "handleCmd error", localException);
      }
    }
  }

  /**
   * Forwarded to MsgManager, which broadcasts method_unbind to the app.
   */
  @Override
  public final void onUnbindSuccess(String pkgName, String appId)
  {
    Logger.debug("PushSDK", "onBindSuccess | pkgName = " + pkgName + ", appId = " + appId);
    if (this.msgListener != null)
      this.msgListener.onAppUnbind(pkgName, appId);
  }

  /**
   * Reports success to the app first, then starts a connection if none is up.
   */
  @Override
  public final void onBindSuccessWithDid(String pkgName, String appId, String did)
  {
    Logger.debug("PushSDK", "onBindSuccess | pkgName = " + pkgName + "did = " + did + ", appId = " + appId);
    if (this.msgListener != null)
      this.msgListener.onAppBind(pkgName, appId, did, 0);
    if (!this.connectManager.isConnected())
    {
      Logger.debug("PushSDK", "onBindSuccess | connect");
      connect();
    }
  }

  /**
   * There are three paths. An app already bound is answered at once with the current did. With a
   * known did, the app is registered on a background RegisterTask. With no did, the bind is queued
   * and DidTask fetches one with this instance as callback, and onGetDidSuccess then drains the
   * queue.
   */
  public final void handleBind(String pkgName, String appId)
  {
    Logger.debug("PushSDK", "handleBind | pkgName = " + pkgName + ", appId = " + appId);
    if (this.registry.isBound(pkgName, appId))
    {
      Logger.debug("PushSDK", "handleBind | " + pkgName + " has bind");
      onBindSuccessWithDid(pkgName, appId, this.didManager.getDid());
      return;
    }
    if (this.didManager.hasDid())
    {
      AppRegistry localAppRegistry = this.registry;
      String did = this.didManager.getDid();
      TaskExecutor.EXECUTOR.execute(new RegisterTask(localAppRegistry, pkgName, appId, did, this));
      return;
    }
    Logger.debug("PushSDK", "handleBind | did is empty, request did first!");
    queueBindTask(pkgName, appId);
    TaskExecutor.EXECUTOR.execute(new DidTask(this, this, appId));
  }

  public final void onNotificationClick(String message, String appId, String msgId)
  {
    this.msgManager.handleNotificationClick(message, appId, msgId);
  }

  // Only the process that wins the named local server socket becomes the main push service.
  public final boolean initLocalServer()
  {
    Logger.debug("PushSDK", "initPushSDK");
    // Already holding the socket means this process is the main service.
    if (this.localServerSocket != null)
      return true;
    try
    {
      // Creating the LocalServerSocket throws when another process already holds the name, which
      // sends control to the catch block.
      this.localServerSocket = new LocalServerSocket(this.socketName);
      // Records this package as the current main service in shared preferences.
      PreferenceStore.getInstance().putString("com.iflytek.pushclient.cur_pkg", this.context.getPackageName());
      Logger.debug("PushSDK", "initPushSDK | Main PushService is " + this.context.getPackageName());
      this.isSlave = false;
      Thread localThread = new Thread(new LocalServerTask(this));
      localThread.setName("LocalServerThread");
      localThread.start();
      // The daemon starts only when client config enables it; handleHeartbeat stops it once config
      // disables it.
      if (!isDaemonDisabled())
      {
        if (this.daemonHelper == null)
          this.daemonHelper = new DaemonHelper(this.context, this.socketName);
        this.daemonHelper.start();
      }
      return true;
    }
    catch (Exception localException)
    {
      Logger.warn("PushSDK", "initSocket | I am a slave:" + this.context.getPackageName());
      this.isSlave = false;
      // Avoids a second client thread while one is alive or its socket is still open.
      if ((this.localClientThread != null) && (this.localClientThread.isAlive()))
      {
        Logger.debug("PushSDK", "startLocalClientSocket | localClientSocket is alive-->return!");
        return false;
      }
      if ((this.localSocket != null) && (!this.localSocket.isClosed()))
      {
        Logger.debug("PushSDK", "startLocalClientSocket | localSocket is work--->return!");
        return false;
      }
      Logger.debug("PushSDK", "startLocalClientSocket | create localClientSocket");
      this.localClientThread = new Thread(this.clientTask);
      this.localClientThread.setName("localClientSocket");
      this.localClientThread.start();
    }
    // Every path where this process is not the main service returns false.
    return false;
  }

  public final void handleConnectChanged()
  {
    Logger.debug("PushSDK", "handleConnectChanged");
    handleConnectivityChange();
  }

  /**
   * Unbinding goes through AppRegistry with this instance as callback; on success the app hears
   * about it through onUnbindSuccess.
   */
  public final void unbindApp(String pkgName, String appId)
  {
    AppRegistry localAppRegistry = this.registry;
    this.didManager.getDid();
    localAppRegistry.unbind(pkgName, appId, this);
  }

  /**
   * Runs on each heartbeat alarm. It re-checks connectivity, which re-arms the alarm when offline,
   * and broadcasts method_heart_beat to every METHOD receiver. It stops the daemon when config
   * disables it, creating the helper first if needed.
   */
  public final void handleHeartbeat()
  {
    Logger.debug("PushSDK", "handleHeartbeatAlarm");
    handleConnectivityChange();
    try
    {
      Intent localIntent = new Intent("com.iflytek.pushclient.action.METHOD");
      localIntent.putExtra("method", "method_heart_beat");
      localIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
      this.context.sendBroadcast(localIntent);
    }
    catch (Exception localException)
    {
      Logger.error("PushSDK", "onPushAppRemoved | error", localException);
    }
    if (isDaemonDisabled())
    {
      if (this.daemonHelper == null)
        this.daemonHelper = new DaemonHelper(this.context, this.socketName);
      this.daemonHelper.stop();
    }
  }

  /**
   * Connects with the did held by didManager, then replays queued binds and reports app info: the
   * same sequence connect runs when a did already exists.
   */
  @Override
  public final void onGetDidSuccess(String did, String sid)
  {
    Logger.debug("PushSDK", "onGetDidSuccess | did = " + did + ", sid = " + sid);
    this.connectManager.setDid(this.didManager.getDid());
    this.connectManager.connect();
    runPendingTasks();
    reportAppInfo();
  }

  /**
   * Failure only logs; queued binds stay queued until a later did success or connect.
   */
  @Override
  public final void onGetDidFailed()
  {
    Logger.debug("PushSDK", "onGetDidFailed");
  }

  public final void onNotificationDelete(String message, String msgId)
  {
    this.msgManager.handleNotificationDelete(message, msgId);
  }

  /**
   * Resuming is handled the same way as a connectivity change.
   */
  public final void handleOnResume()
  {
    Logger.debug("PushSDK", "handleOnResume");
    handleConnectivityChange();
  }
}
