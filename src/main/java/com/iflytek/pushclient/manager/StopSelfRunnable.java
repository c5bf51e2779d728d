package com.iflytek.pushclient.manager;

final class StopSelfRunnable
  implements Runnable
{
  final PushService service;

  StopSelfRunnable(PushService paramPushService)
  {
    this.service = paramPushService;
  }

  @Override
  public final void run()
  {
    this.service.stopSelf();
  }
}
