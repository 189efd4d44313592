/*
 * Foreground service that keeps a draggable floating icon on screen and shows an overlay card for
 * copied text. onCreate registers a clipboard listener and builds a hidden OverlayView, and
 * onStartCommand adds the icon once and posts an ongoing notification. Each clipboard change, or a
 * clip that GetClipboardActivity hands over through the binder, reaches the overlay via showClip.
 * Stopping goes through stopOverlayService or the floating view's finish callback, and onDestroy
 * removes the icon, the listener and the overlay.
 */
package com.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;

import com.jaldaren.R;

import jp.co.recruit_mp.android.floatingview.FloatingViewListener;
import jp.co.recruit_mp.android.floatingview.FloatingViewManager;

public class ClipboardService extends Service implements FloatingViewListener
{
	/**
	 * Static handle to the running service. It is set in onCreate and cleared on destroy or stop,
	 * so an activity can reach the service through stopOverlayService.
	 */
	static ClipboardService instance = null;

	private OverlayView overlayView = null;
	private ClipboardManager clipboardManager = null;

	private final IBinder binder = new ClipboardBinder();
	private FloatingViewManager floatingView = null;

	/**
	 * Tapping the notification opens ClipboardStopActivity, which stops this service. The
	 * notification is ongoing, so it cannot be swiped away.
	 */
	private static Notification buildNotification(final Context context)
	{
		return new NotificationCompat.Builder(context, context.getString(R.string.default_floatingview_channel_id))
			.setWhen(System.currentTimeMillis())
			.setSmallIcon(R.drawable.media_manul)
			.setContentTitle(context.getString(R.string.app_name))
			.setContentText(context.getString(R.string.close_copy_dict_service))
			.setTicker(context.getString(R.string.copy_dict_service))
			.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, ClipboardStopActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
			.setOngoing(true)
			.setPriority(Notification.PRIORITY_MIN)
			.setCategory(android.app.Notification.CATEGORY_SERVICE)
			.build();
	}

	private void releaseFloatingView()
	{
		if (null!=floatingView)
		{
			floatingView.removeAllViewToWindow();
			floatingView = null;
		}
    }

	/**
	 * On Android 10 (API 29) and later, an icon tap starts GetClipboardActivity, which reads the
	 * clip once its window has focus and passes it back through the binder. On older versions the
	 * tap does nothing.
	 */
	private void onIconClick(final View v)
	{
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)
		{
			Intent intent = new Intent(this, GetClipboardActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	/**
	 * Removes the notification, then stops the service through onFinishFloatingView(). Exceptions are swallowed, so
	 * the static handle is cleared even when stopping fails.
	 */
	public static void stopOverlayService()
	{
		Service service = instance;
		if (null!=service)
		{
			try
			{
				service.stopForeground(true);
				instance.onFinishFloatingView();
			}
			catch (Exception ignored)
			{}
			instance = null;
		}
	}

	@Override
	public void onFinishFloatingView()
	{
		stopSelf();
	}

	@Override
	public void onTouchFinished(boolean is_large, int orientation, int angle)
	{
	}

	/**
	 * Returned by onBind so that a bound activity can call showClip on this same service object.
	 */
	class ClipboardBinder extends Binder
	{
		ClipboardService getService()
		{
			return ClipboardService.this;
		}
	}

	/**
	 * Shows only a non-empty clip, and only when the overlay is hidden or holds different text.
	 * Copying the same text again while the card is visible leaves the card unchanged. This relies
	 * on onCreate having built overlayView.
	 */
	public void showClip(String clip)
	{
		if (clip.length()>0 &&
			(overlayView.getVisibility()==View.GONE || !clip.equals(overlayView.getClipString())))
		{
			overlayView.setClipString(clip);
			overlayView.showOverlay();
		}
	}

	ClipboardManager.OnPrimaryClipChangedListener clipListener = new ClipboardManager.OnPrimaryClipChangedListener()
	{
		@Override
		public void onPrimaryClipChanged()
		{
			if (null!=clipboardManager && null!=overlayView && clipboardManager.hasPrimaryClip())
			{
				ClipData clip_data = clipboardManager.getPrimaryClip();
				if (clip_data.getItemCount()>0)
				{
					// Only the first item counts. coerceToText turns non-text items into text, and
					// trimming turns an all-space clip into an empty string, which showClip
					// ignores.
					final String clip = clip_data.getItemAt(0).coerceToText(ClipboardService.this.getApplicationContext()).toString().trim();
					showClip(clip);
				}
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		clipboardManager = (ClipboardManager)this.getSystemService(Service.CLIPBOARD_SERVICE);
		if (null!=clipboardManager)
			clipboardManager.addPrimaryClipChangedListener(clipListener);

		// The overlay starts hidden, so showClip's visibility check treats the first clip as new.
		overlayView = new OverlayView(this);
		overlayView.hideOverlay();
		instance = this;
	}

	@Override
	public void onDestroy()
	{
		try
		{
			releaseFloatingView();
			if (null!=clipboardManager)
				clipboardManager.removePrimaryClipChangedListener(clipListener);

			if (null!=overlayView)
			{
				overlayView.release();
				overlayView = null;
			}

			instance = null;
		}
		catch (Exception ignored)
		{}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A repeated start request keeps the existing icon rather than adding a second one.
		if (null!=floatingView)
			return Service.START_STICKY;

		// 화면 사이즈 체크
		DisplayMetrics metrics = new DisplayMetrics();
		final WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(metrics);

		final ImageView icon_view = (ImageView)LayoutInflater.from(this).inflate(R.layout.widget_chathead, null, false);

		// 아이콘 클릭
		icon_view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onIconClick(v);
			}
		});

		floatingView = new FloatingViewManager(this, this);
		floatingView.setFixedTrashIconImage(R.drawable.ic_trash_fixed);
		floatingView.setActionTrashIconImage(R.drawable.ic_trash_action);

		Rect rect = intent.getParcelableExtra("cutout_safe_area");
		floatingView.setSafeInsetRect(rect);
		final int size_dp = 16;
		FloatingViewManager.Options params = new FloatingViewManager.Options();
		// Over-margin is 16 dp converted to pixels: at density 2.0 that is 32 px.
		params.overMargin=(int)(metrics.density*size_dp);

		floatingView.addViewToWindow(icon_view, params);
		// The notification ID passed here is not the one the base class cancels.
		// stopOverlayService removes this notification through stopForeground(true).
		startForeground(9083150, buildNotification(this));
        // If the system kills the service, it restarts it with the last intent, so the cutout
        // extra read above is present again.
        return START_REDELIVER_INTENT;
	}
}
