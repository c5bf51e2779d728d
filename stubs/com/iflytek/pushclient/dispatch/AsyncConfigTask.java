package com.iflytek.pushclient.dispatch;

/**
 * Stand-in for the vendor push client's missing AsyncConfigTask, which PushSdk.connect runs while
 * there is no did yet: the client's settings are fixed here (PushConfig) and the did is asked for
 * by the first bind (PushSdk.handleBind), so there is nothing to do.
 */
class AsyncConfigTask implements Runnable {

    AsyncConfigTask(PushSdk sdk) {
    }

    @Override
    public void run() {
    }
}
