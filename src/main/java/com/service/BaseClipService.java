/*
 * Base class for services that post a notification: on destruction it cancels the notification
 * whose ID a subclass keeps in notificationId, then finishes normal service teardown.
 */
package com.service;

import android.app.NotificationManager;
import android.app.Service;

public abstract class BaseClipService extends Service
{
	protected boolean serviceRunning = false;       ///< 서비스 중입니다.
	protected boolean foregroundStarted = false;    ///< 포그라운드 서비스 상태
	protected int notificationId = 0;
	private boolean stopped = false;

	/**
	 * Service destroyed
	 */
	@Override
	public void onDestroy()
	{
		NotificationManager notif_manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		notif_manager.cancel(notificationId);

		super.onDestroy();
	}
}
