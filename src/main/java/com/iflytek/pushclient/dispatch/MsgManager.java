/*
 * Turns push traffic into broadcasts to the apps that own each message, and records receipts,
 * actions and errors through LogUploader. onMessageBatch converts each PushMessage to a
 * CachedMessage and drops ids already seen, using a five-entry store in PreferenceStore. It then
 * maps the app id to a package through AppRegistry and sends either a notification-show broadcast
 * or a raw message broadcast. Commands in the batch are handed to PushService after that.
 * Notification click and delete callbacks parse the cached JSON back and record the action; a
 * click is also forwarded to the app and its action is run. Bind and unbind results are relayed to
 * the app as RECEIVE broadcasts.
 */
package com.iflytek.pushclient.dispatch;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.protobuf.ByteString;
import com.iflytek.pushclient.util.ActionHandler;
import com.iflytek.pushclient.util.Logger;
import com.iflytek.pushclient.util.PreferenceStore;
import com.iflytek.pushclient.core.app.AppInfo;
import com.iflytek.pushclient.core.protocol.ActionType;
import com.iflytek.pushclient.core.protocol.MessageBatch;
import com.iflytek.pushclient.core.protocol.MessageType;
import com.iflytek.pushclient.core.protocol.PushCommand;
import com.iflytek.pushclient.core.protocol.PushMessage;
import com.iflytek.pushclient.core.report.LogUploader;
import com.iflytek.pushclient.model.CachedMessage;
import com.iflytek.pushclient.manager.PushService;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class MsgManager
  implements MsgListener
{
  private final String TAG = "MsgManager";
  private Context context;
  /**
   * Maps app ids to package names for delivery, and supplies this package's own app id when
   * command receipts are recorded.
   */
  private AppRegistry registry;

  public MsgManager(Context context, AppRegistry registry)
  {
    this.context = context;
    this.registry = registry;
  }

  /**
   * For every non-null command, starts PushService with method_cmd and the command name, then
   * records the receipt. A null or empty list does nothing, and null entries are skipped without a
   * receipt.
   */
  private void dispatchCommands(List<PushCommand> commands)
  {
    if ((commands == null) || (commands.isEmpty()))
      return;
    Iterator localIterator = commands.iterator();
    while (localIterator.hasNext())
    {
      PushCommand localPushCommand = (PushCommand)localIterator.next();
      if (localPushCommand != null)
      {
        Intent localIntent = new Intent();
        this.context.startService(localIntent.setClass(this.context, PushService.class).putExtra("method", "method_cmd").putExtra("method_cmd_name", localPushCommand.getCommand().toString()));
        Context localContext = this.context;
        String id = localPushCommand.getId();
        String source = localPushCommand.getSource();
        String cmd = localPushCommand.getCommand().toString();
        long time = System.currentTimeMillis();
        AppInfo localAppInfo = this.registry.getAppInfo(this.context.getPackageName());
        // An unregistered host package still gets its receipt recorded, with an empty app id.
        String appId = localAppInfo == null ? "" : localAppInfo.getAppId();
        LogUploader.recordReceive(localContext, id, source, cmd, time, appId);
      }
    }
  }

  // Remembers the ids of the last five messages; when full, the entry with the oldest receive time is evicted.
  private boolean isRecentMsg(CachedMessage msg)
  {
    // Locking on the class rather than the instance keeps the read-modify-write of the shared
    // preference entry from interleaving across MsgManager instances in this process. Without it,
    // two threads could each write back a map missing the other's id.
    synchronized (MsgManager.class)
    {
      PreferenceStore localPreferenceStore = PreferenceStore.of(this.context);
      String recentMsgs = localPreferenceStore.get("com.iflytek.pushclient.recent_msgs");
      // On the first message, or when the entry is empty, store the message alone and report it as
      // new.
      if (TextUtils.isEmpty(recentMsgs))
      {
        JSONObject localJSONObject2 = new JSONObject();
        try
        {
          localJSONObject2.put(msg.getMsgId(), msg.getRecvTime());
        }
        catch (JSONException localJSONException2)
        {
          localJSONException2.printStackTrace();
        }
        localPreferenceStore.putString("com.iflytek.pushclient.recent_msgs", localJSONObject2.toString());
        return false;
      }
      try
      {
        JSONObject localJSONObject1 = new JSONObject(recentMsgs);
        // A duplicate id returns true before anything is written, so the stored receive time stays
        // the first one.
        if (localJSONObject1.has(msg.getMsgId()))
          return true;
        if (localJSONObject1.length() < 5)
        {
          localJSONObject1.put(msg.getMsgId(), msg.getRecvTime());
        }
        else
        {
          // Scan for the smallest receive time; strict less-than keeps the first key met on ties.
          // Example: stored times 10, 20, 30, 40, 50 and a new id at 60 drop the 10 entry, leaving
          // five.
          Iterator localIterator = localJSONObject1.keys();
          String oldestId = "";
          long oldestTime = Long.MAX_VALUE;
          while (localIterator.hasNext())
          {
            String id = (String)localIterator.next();
            long time = localJSONObject1.optLong(id);
            if (time < oldestTime)
            {
              oldestTime = time;
              oldestId = id;
            }
          }
          localJSONObject1.remove(oldestId);
          localJSONObject1.put(msg.getMsgId(), msg.getRecvTime());
        }
        localPreferenceStore.putString("com.iflytek.pushclient.recent_msgs", localJSONObject1.toString());
        return false;
      }
      catch (JSONException localJSONException1)
      {
        localJSONException1.printStackTrace();
        // Unparseable stored JSON makes every message count as new and leaves the bad entry in
        // place, since nothing is written on this path.
        return false;
      }
    }
  }

  /**
   * Handles a tap on a shown notification. If the JSON does not parse, nothing is recorded or
   * broadcast. Otherwise the click is recorded first, then the package is looked up from the appId
   * argument, not the app id inside the JSON. Without a package the method stops before any
   * broadcast or action. After the CLICK broadcast, at most one of StartApp, OpenWeb or CUSTOM
   * runs.
   */
  public final void handleNotificationClick(String message, String appId, String msgId)
  {
    Intent localIntent = new Intent("com.iflytek.pushclient.action.notification.CLICK");
    localIntent.putExtra("message", message);
    localIntent.putExtra("appId", appId);
    localIntent.putExtra("msgId", msgId);
    CachedMessage localCachedMessage = CachedMessage.fromJson(message);
    Logger.debug("MsgManager", "handelNotificationClick | msg = " + message);
    if (localCachedMessage == null)
      return;
    Context localContext1 = this.context;
    String cachedMsgId = localCachedMessage.getMsgId();
    String actionType = localCachedMessage.getActionType();
    long recvTime = localCachedMessage.getRecvTime();
    long actTime = System.currentTimeMillis();
    String cachedAppId = localCachedMessage.getAppId();
    LogUploader.recordAction(localContext1, cachedMsgId, actionType, recvTime, actTime, cachedAppId);
    String pkgName = this.registry.findPackageByAppId(appId);
    if (TextUtils.isEmpty(pkgName))
    {
      Logger.error("MsgManager", "handelNotificationClick | it cannot find package by appId(" + appId + ")");
      return;
    }
    // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach an app that is stopped or never
    // launched; setPackage limits delivery to that one app.
    localIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
    localIntent.setPackage(pkgName);
    Context localContext2 = this.context;
    try
    {
      localContext2.sendBroadcast(localIntent);
    }
    catch (Exception localException)
    {
      Logger.error("MsgManager", "dispatchPushMsg | error", localException);
    }
    // Case-insensitive comparison of the action with StartApp
    CharSequence startApp = ActionType.StartApp.toString();
    CharSequence startAppAction = localCachedMessage.getActionType();
    boolean isStartApp;
    if ((startApp != null) && (startAppAction != null))
    {
      // Using the longer length makes strings of different length fail, because regionMatches
      // returns false when the region runs past either string. For example, "startapp" matches
      // "StartApp", but "StartApp2" does not.
      int length = Math.max(startApp.length(), startAppAction.length());
      if ((startApp instanceof String) && (startAppAction instanceof String))
        isStartApp = ((String)startApp).regionMatches(true, 0, (String)startAppAction, 0, length);
      else
        isStartApp = startApp.toString().regionMatches(true, 0, startAppAction.toString(), 0, length);
    }
    else
    {
      isStartApp = startApp == startAppAction;
    }
    if (isStartApp)
    {
      ActionHandler.startApp(this.context, pkgName);
      return;
    }
    String openWeb = ActionType.OpenWeb.toString();
    String openWebAction = localCachedMessage.getActionType();
    // Unlike StartApp, OpenWeb and CUSTOM are compared case-sensitively.
    if (openWeb == null ? openWebAction == null : openWeb.equals(openWebAction))
    {
      // The message's action parameter is passed straight through, to openUrl here and to
      // handleCustom below.
      ActionHandler.openUrl(this.context, localCachedMessage.getActionParam());
      return;
    }
    String custom = ActionType.CUSTOM.toString();
    String customAction = localCachedMessage.getActionType();
    if (custom == null ? customAction == null : custom.equals(customAction))
      ActionHandler.handleCustom(this.context, localCachedMessage.getActionParam());
  }

  /**
   * Records a "Clear" action for a dismissed notification; nothing is broadcast. Both msgId and
   * message must be non-empty, and the recorded id and app id come from the parsed JSON, not from
   * the msgId argument.
   */
  public final void handleNotificationDelete(String message, String msgId)
  {
    Logger.debug("MsgManager", "handelNotificationDelete | strMsg = " + message);
    if ((!TextUtils.isEmpty(msgId)) && (!TextUtils.isEmpty(message)))
    {
      CachedMessage localCachedMessage = CachedMessage.fromJson(message);
      if (localCachedMessage != null)
      {
        long recvTime = localCachedMessage.getRecvTime();
        long actTime = System.currentTimeMillis();
        Logger.debug("MsgManager", "handelNotificationDelete | recvTime = " + recvTime + ", actTime = " + actTime);
        LogUploader.recordAction(this.context, localCachedMessage.getMsgId(), "Clear", recvTime, actTime, localCachedMessage.getAppId());
      }
    }
  }

  /**
   * Tells the app the bind result with a RECEIVE broadcast carrying method_bind, app id, did and
   * error code. PushSdk sends a null did with the failure code on failure, and 0 on success. Send
   * failures are logged and swallowed.
   */
  @Override
  public final void onAppBind(String pkgName, String appId, String did, int errorCode)
  {
    Logger.debug("MsgManager", "onAppBind | pkgName = " + pkgName + ", appId = " + appId + ", did = " + did + ", errorcode = " + errorCode);
    try
    {
      Intent localIntent = new Intent("com.iflytek.pushclient.action.RECEIVE");
      localIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
      localIntent.setPackage(pkgName);
      localIntent.putExtra("method", "method_bind");
      localIntent.putExtra("appId", appId);
      localIntent.putExtra("did", did);
      localIntent.putExtra("errorCode", errorCode);
      this.context.sendBroadcast(localIntent);
      Logger.debug("MsgManager", "onAppBind | send bind message  to " + pkgName);
    }
    catch (Exception localException)
    {
      Logger.error("MsgManager", "onAppBind | error", localException);
    }
  }

  /**
   * Unbind is only reported on success, so the error code is fixed at 0 and no did is sent.
   */
  @Override
  public final void onAppUnbind(String pkgName, String appId)
  {
    Logger.debug("MsgManager", "onAppUnBind | pkgName = " + pkgName + ", appId = " + appId + ", errorcode = 0");
    try
    {
      Intent localIntent = new Intent("com.iflytek.pushclient.action.RECEIVE");
      localIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
      localIntent.setPackage(pkgName);
      localIntent.putExtra("method", "method_unbind");
      localIntent.putExtra("appId", appId);
      localIntent.putExtra("errorCode", 0);
      this.context.sendBroadcast(localIntent);
      Logger.debug("MsgManager", "onAppUnBind | send unbind message  to " + pkgName);
    }
    catch (Exception localException)
    {
      Logger.error("MsgManager", "onAppUnBind | error", localException);
    }
  }

  /**
   * Messages are handled in list order before commands, and commands run even when the batch holds
   * no messages.
   */
  @Override
  public final void onMessageBatch(MessageBatch batch)
  {
    if (batch == null)
      return;
    List localList1 = batch.getMessages();
    if ((localList1 != null) && (!localList1.isEmpty()))
    {
      Iterator localIterator1 = localList1.iterator();
      while (localIterator1.hasNext())
      {
        PushMessage localPushMessage = (PushMessage)localIterator1.next();
        if (localPushMessage == null)
          continue;
        CachedMessage localCachedMessage;
        if (localPushMessage == null)
        {
          localCachedMessage = null;
        }
        else
        {
          // Title, description, icon, content and extras are decoded as UTF-8. The receive time is
          // stamped locally here, and isRecentMsg later uses it to choose evictions.
          localCachedMessage = new CachedMessage();
          localCachedMessage.setAppId(localPushMessage.getAppId());
          localCachedMessage.setMsgId(localPushMessage.getMsgId());
          if (localPushMessage.getMsgType() != null)
            localCachedMessage.setMsgType(localPushMessage.getMsgType().toString());
          if (localPushMessage.getTitle() != null)
            localCachedMessage.setTitle(localPushMessage.getTitle().toStringUtf8());
          if (localPushMessage.getDescription() != null)
            localCachedMessage.setDescription(localPushMessage.getDescription().toStringUtf8());
          if (localPushMessage.getSource() != null)
            localCachedMessage.setSource(localPushMessage.getSource().toString());
          localCachedMessage.setActionType(localPushMessage.getActionType());
          localCachedMessage.setActionParam(localPushMessage.getActionParam());
          if (localPushMessage.getIcon() != null)
            localCachedMessage.setIcon(localPushMessage.getIcon().toStringUtf8());
          localCachedMessage.setRecvTime(System.currentTimeMillis());
          localCachedMessage.setExpireTime(localPushMessage.getExpireTime());
          localCachedMessage.setBuilderId(localPushMessage.getBuilderId());
          if (localPushMessage.getContent() != null)
            localCachedMessage.setContent(localPushMessage.getContent().toStringUtf8());
          if (localPushMessage.getExtras() != null)
            localCachedMessage.setExtras(localPushMessage.getExtras().toStringUtf8());
        }
        // Duplicates are skipped silently, before any receipt is recorded.
        if ((localCachedMessage == null) || (isRecentMsg(localCachedMessage)))
          continue;
        Context localContext1 = this.context;
        String msgId = localCachedMessage.getMsgId();
        String source = localCachedMessage.getSource();
        String msgType = localCachedMessage.getMsgType();
        long recvTime = localCachedMessage.getRecvTime();
        String appId = localPushMessage.getAppId();
        LogUploader.recordReceive(localContext1, msgId, source, msgType, recvTime, appId);
        String msgAppId = localPushMessage.getAppId();
        String pkgName = this.registry.findPackageByAppId(msgAppId);
        // The receipt is already recorded even when no package is registered for the app id; such
        // a message is then dropped.
        if (TextUtils.isEmpty(pkgName))
        {
          Logger.error("MsgManager", "dispatchPushMsg | it cannot find package by appId(" + msgAppId + ")");
          continue;
        }
        // Notifications go out as SHOW with the whole message serialized to JSON. Every other type
        // goes out as MESSAGE with only the id and the raw content bytes.
        if (localPushMessage.getMsgType() == MessageType.NOTIFICATION)
        {
          Context localContext2 = this.context;
          Intent localIntent2 = new Intent("com.iflytek.pushclient.action.notification.SHOW");
          localIntent2.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
          localIntent2.setPackage(pkgName);
          localIntent2.putExtra("message", localCachedMessage.toJson());
          // Along with the message, the receiver gets this process's package name and the
          // PushService class name.
          localIntent2.putExtra("pkgName", localContext2.getPackageName());
          localIntent2.putExtra("className", "com.iflytek.pushclient.manager.PushService");
          try
          {
            localContext2.sendBroadcast(localIntent2);
          }
          catch (Exception localException1)
          {
            Logger.error("MsgManager", "dispatchPushMsg | error", localException1);
          }
          Logger.debug("MsgManager", "dispatchNotifyMessage | send msg " + localCachedMessage.getMsgId() + " to " + pkgName);
          continue;
        }
        Context localContext3 = this.context;
        Intent localIntent1 = new Intent("com.iflytek.pushclient.action.MESSAGE");
        localIntent1.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        localIntent1.setPackage(pkgName);
        String pushMsgId = localPushMessage.getMsgId();
        localIntent1.putExtra("msgId", pushMsgId);
        ByteString localByteString = localPushMessage.getContent();
        // With no content, the MESSAGE intent carries only msgId.
        if (localByteString != null)
          localIntent1.putExtra("msgContent", localByteString.toByteArray());
        try
        {
          localContext3.sendBroadcast(localIntent1);
        }
        catch (Exception localException2)
        {
          Logger.error("MsgManager", "dispatchPushMsg | error", localException2);
        }
        Logger.debug("MsgManager", "dispatchTranserMessage | send msg " + pushMsgId + " to " + pkgName);
      }
    }
    dispatchCommands(batch.getCommands());
  }

  /**
   * Error type 0 is recorded as code 1000 and any other value as 1001; a null exception records a
   * null message.
   */
  @Override
  public final void onMsgError(int errorType, String path, Exception e)
  {
    String error = e == null ? null : e.getLocalizedMessage();
    int code = errorType == 0 ? 1000 : 1001;
    LogUploader.recordError(this.context, code, error, path, System.currentTimeMillis());
  }
}
