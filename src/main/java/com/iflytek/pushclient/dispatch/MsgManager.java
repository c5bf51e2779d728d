package com.iflytek.pushclient.dispatch;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.e.codec.ByteSequence;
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
  private AppRegistry registry;

  public MsgManager(Context paramContext, AppRegistry paramAppRegistry)
  {
    this.context = paramContext;
    this.registry = paramAppRegistry;
  }

  private void dispatchCommands(List<PushCommand> paramList)
  {
    if ((paramList == null) || (paramList.isEmpty()))
      return;
    Iterator localIterator = paramList.iterator();
    while (localIterator.hasNext())
    {
      PushCommand localPushCommand = (PushCommand)localIterator.next();
      if (localPushCommand != null)
      {
        Intent localIntent = new Intent();
        this.context.startService(localIntent.setClass(this.context, PushService.class).putExtra("method", "method_cmd").putExtra("method_cmd_name", localPushCommand.getCommand().toString()));
        Context localContext = this.context;
        String str1 = localPushCommand.getId();
        String str2 = localPushCommand.getSource();
        String str3 = localPushCommand.getCommand().toString();
        long l = System.currentTimeMillis();
        AppInfo localAppInfo = this.registry.getAppInfo(this.context.getPackageName());
        String str4 = localAppInfo == null ? "" : localAppInfo.getAppId();
        LogUploader.recordReceive(localContext, str1, str2, str3, l, str4);
      }
    }
  }

  // Remembers the ids of the last five messages; when full, the entry with the oldest receive time is evicted.
  private boolean isRecentMsg(CachedMessage paramCachedMessage)
  {
    synchronized (MsgManager.class)
    {
      PreferenceStore localPreferenceStore = PreferenceStore.of(this.context);
      String str1 = localPreferenceStore.get("com.iflytek.pushclient.recent_msgs");
      if (TextUtils.isEmpty(str1))
      {
        JSONObject localJSONObject2 = new JSONObject();
        try
        {
          localJSONObject2.put(paramCachedMessage.getMsgId(), paramCachedMessage.getRecvTime());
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
        JSONObject localJSONObject1 = new JSONObject(str1);
        if (localJSONObject1.has(paramCachedMessage.getMsgId()))
          return true;
        if (localJSONObject1.length() < 5)
        {
          localJSONObject1.put(paramCachedMessage.getMsgId(), paramCachedMessage.getRecvTime());
        }
        else
        {
          Iterator localIterator = localJSONObject1.keys();
          String str2 = "";
          long l1 = Long.MAX_VALUE;
          while (localIterator.hasNext())
          {
            String str3 = (String)localIterator.next();
            long l2 = localJSONObject1.optLong(str3);
            if (l2 < l1)
            {
              l1 = l2;
              str2 = str3;
            }
          }
          localJSONObject1.remove(str2);
          localJSONObject1.put(paramCachedMessage.getMsgId(), paramCachedMessage.getRecvTime());
        }
        localPreferenceStore.putString("com.iflytek.pushclient.recent_msgs", localJSONObject1.toString());
        return false;
      }
      catch (JSONException localJSONException1)
      {
        localJSONException1.printStackTrace();
        return false;
      }
    }
  }

  public final void handleNotificationClick(String paramString1, String paramString2, String paramString3)
  {
    Intent localIntent = new Intent("com.iflytek.pushclient.action.notification.CLICK");
    localIntent.putExtra("message", paramString1);
    localIntent.putExtra("appId", paramString2);
    localIntent.putExtra("msgId", paramString3);
    CachedMessage localCachedMessage = CachedMessage.fromJson(paramString1);
    Logger.debug("MsgManager", "handelNotificationClick | msg = " + paramString1);
    if (localCachedMessage == null)
      return;
    Context localContext1 = this.context;
    String str1 = localCachedMessage.getMsgId();
    String str2 = localCachedMessage.getActionType();
    long l1 = localCachedMessage.getRecvTime();
    long l2 = System.currentTimeMillis();
    String str4 = localCachedMessage.getAppId();
    LogUploader.recordAction(localContext1, str1, str2, l1, l2, str4);
    String str5 = this.registry.findPackageByAppId(paramString2);
    if (TextUtils.isEmpty(str5))
    {
      Logger.error("MsgManager", "handelNotificationClick | it cannot find package by appId(" + paramString2 + ")");
      return;
    }
    localIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
    localIntent.setPackage(str5);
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
    CharSequence str6 = ActionType.StartApp.toString();
    CharSequence str7 = localCachedMessage.getActionType();
    boolean bool2;
    if ((str6 != null) && (str7 != null))
    {
      int j = Math.max(str6.length(), str7.length());
      if ((str6 instanceof String) && (str7 instanceof String))
        bool2 = ((String)str6).regionMatches(true, 0, (String)str7, 0, j);
      else
        bool2 = str6.toString().regionMatches(true, 0, str7.toString(), 0, j);
    }
    else
    {
      bool2 = str6 == str7;
    }
    if (bool2)
    {
      ActionHandler.startApp(this.context, str5);
      return;
    }
    String localObject = ActionType.OpenWeb.toString();
    String str8 = localCachedMessage.getActionType();
    if (localObject == null ? str8 == null : localObject.equals(str8))
    {
      ActionHandler.openUrl(this.context, localCachedMessage.getActionParam());
      return;
    }
    String localObject2 = ActionType.CUSTOM.toString();
    String str9 = localCachedMessage.getActionType();
    if (localObject2 == null ? str9 == null : localObject2.equals(str9))
      ActionHandler.handleCustom(this.context, localCachedMessage.getActionParam());
  }

  public final void handleNotificationDelete(String paramString1, String paramString2)
  {
    Logger.debug("MsgManager", "handelNotificationDelete | strMsg = " + paramString1);
    if ((!TextUtils.isEmpty(paramString2)) && (!TextUtils.isEmpty(paramString1)))
    {
      CachedMessage localCachedMessage = CachedMessage.fromJson(paramString1);
      if (localCachedMessage != null)
      {
        long l1 = localCachedMessage.getRecvTime();
        long l2 = System.currentTimeMillis();
        Logger.debug("MsgManager", "handelNotificationDelete | recvTime = " + l1 + ", actTime = " + l2);
        LogUploader.recordAction(this.context, localCachedMessage.getMsgId(), "Clear", l1, l2, localCachedMessage.getAppId());
      }
    }
  }

  @Override
  public final void onAppBind(String paramString1, String paramString2, String paramString3, int paramInt)
  {
    Logger.debug("MsgManager", "onAppBind | pkgName = " + paramString1 + ", appId = " + paramString2 + ", did = " + paramString3 + ", errorcode = " + paramInt);
    try
    {
      Intent localIntent = new Intent("com.iflytek.pushclient.action.RECEIVE");
      localIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
      localIntent.setPackage(paramString1);
      localIntent.putExtra("method", "method_bind");
      localIntent.putExtra("appId", paramString2);
      localIntent.putExtra("did", paramString3);
      localIntent.putExtra("errorCode", paramInt);
      this.context.sendBroadcast(localIntent);
      Logger.debug("MsgManager", "onAppBind | send bind message  to " + paramString1);
    }
    catch (Exception localException)
    {
      Logger.error("MsgManager", "onAppBind | error", localException);
    }
  }

  @Override
  public final void onAppUnbind(String paramString1, String paramString2)
  {
    Logger.debug("MsgManager", "onAppUnBind | pkgName = " + paramString1 + ", appId = " + paramString2 + ", errorcode = 0");
    try
    {
      Intent localIntent = new Intent("com.iflytek.pushclient.action.RECEIVE");
      localIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
      localIntent.setPackage(paramString1);
      localIntent.putExtra("method", "method_unbind");
      localIntent.putExtra("appId", paramString2);
      localIntent.putExtra("errorCode", 0);
      this.context.sendBroadcast(localIntent);
      Logger.debug("MsgManager", "onAppUnBind | send unbind message  to " + paramString1);
    }
    catch (Exception localException)
    {
      Logger.error("MsgManager", "onAppUnBind | error", localException);
    }
  }

  @Override
  public final void onMessageBatch(MessageBatch paramMessageBatch)
  {
    if (paramMessageBatch == null)
      return;
    List localList1 = paramMessageBatch.getMessages();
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
          localCachedMessage = new CachedMessage();
          localCachedMessage.setAppId(localPushMessage.getAppId());
          localCachedMessage.setMsgId(localPushMessage.getMsgId());
          if (localPushMessage.getMsgType() != null)
            localCachedMessage.setMsgType(localPushMessage.getMsgType().toString());
          if (localPushMessage.getTitle() != null)
            localCachedMessage.setTitle(localPushMessage.getTitle().getString());
          if (localPushMessage.getDescription() != null)
            localCachedMessage.setDescription(localPushMessage.getDescription().getString());
          if (localPushMessage.getSource() != null)
            localCachedMessage.setSource(localPushMessage.getSource().toString());
          localCachedMessage.setActionType(localPushMessage.getActionType());
          localCachedMessage.setActionParam(localPushMessage.getActionParam());
          if (localPushMessage.getIcon() != null)
            localCachedMessage.setIcon(localPushMessage.getIcon().getString());
          localCachedMessage.setRecvTime(System.currentTimeMillis());
          localCachedMessage.setExpireTime(localPushMessage.getExpireTime());
          localCachedMessage.setBuilderId(localPushMessage.getBuilderId());
          if (localPushMessage.getContent() != null)
            localCachedMessage.setContent(localPushMessage.getContent().getString());
          if (localPushMessage.getExtras() != null)
            localCachedMessage.setExtras(localPushMessage.getExtras().getString());
        }
        if ((localCachedMessage == null) || (isRecentMsg(localCachedMessage)))
          continue;
        Context localContext1 = this.context;
        String str1 = localCachedMessage.getMsgId();
        String str2 = localCachedMessage.getSource();
        String str3 = localCachedMessage.getMsgType();
        long l = localCachedMessage.getRecvTime();
        String str4 = localPushMessage.getAppId();
        LogUploader.recordReceive(localContext1, str1, str2, str3, l, str4);
        String str5 = localPushMessage.getAppId();
        String str6 = this.registry.findPackageByAppId(str5);
        if (TextUtils.isEmpty(str6))
        {
          Logger.error("MsgManager", "dispatchPushMsg | it cannot find package by appId(" + str5 + ")");
          continue;
        }
        if (localPushMessage.getMsgType() == MessageType.NOTIFICATION)
        {
          Context localContext2 = this.context;
          Intent localIntent2 = new Intent("com.iflytek.pushclient.action.notification.SHOW");
          localIntent2.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
          localIntent2.setPackage(str6);
          localIntent2.putExtra("message", localCachedMessage.toJson());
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
          Logger.debug("MsgManager", "dispatchNotifyMessage | send msg " + localCachedMessage.getMsgId() + " to " + str6);
          continue;
        }
        Context localContext3 = this.context;
        Intent localIntent1 = new Intent("com.iflytek.pushclient.action.MESSAGE");
        localIntent1.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        localIntent1.setPackage(str6);
        String str8 = localPushMessage.getMsgId();
        localIntent1.putExtra("msgId", str8);
        ByteSequence localByteSequence = localPushMessage.getContent();
        if (localByteSequence != null)
          localIntent1.putExtra("msgContent", localByteSequence.getBytes());
        try
        {
          localContext3.sendBroadcast(localIntent1);
        }
        catch (Exception localException2)
        {
          Logger.error("MsgManager", "dispatchPushMsg | error", localException2);
        }
        Logger.debug("MsgManager", "dispatchTranserMessage | send msg " + str8 + " to " + str6);
      }
    }
    dispatchCommands(paramMessageBatch.getCommands());
  }

  @Override
  public final void onMsgError(int paramInt, String paramString, Exception paramException)
  {
    String str = paramException == null ? null : paramException.getLocalizedMessage();
    int i = paramInt == 0 ? 1000 : 1001;
    LogUploader.recordError(this.context, i, str, paramString, System.currentTimeMillis());
  }
}
