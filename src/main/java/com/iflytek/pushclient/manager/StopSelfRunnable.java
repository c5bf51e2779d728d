package com.iflytek.pushclient.manager;

/**
 * Wraps a PushService and calls its stopSelf() when run, which ends the started service.
 */
final class StopSelfRunnable
  implements Runnable
{
  final PushService service;

  StopSelfRunnable(PushService service)
  {
    this.service = service;
  }

  @Override
  public final void run()
  {
    this.service.stopSelf();
  }
}
