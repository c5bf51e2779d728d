/*
 * Application subclass that stores a static reference to itself and creates its
 * GestureLockManager; both are set in onCreate.
 */
package com.obdavex.smarttt;

import android.app.Application;

import com.obdavex.smarttt.pattern.view.GestureLockManager;

public class App extends Application {
	private static App instance;
	private GestureLockManager gestureLockManager;
	
	/**
	 * Returns null if called before onCreate has stored the instance.
	 */
	public static App getInstance() {
		return instance;
	}

	public GestureLockManager getGestureLockManager() {
		return gestureLockManager;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		gestureLockManager = new GestureLockManager(this);
	}
}
