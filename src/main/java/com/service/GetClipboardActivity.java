package com.service;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Short-lived activity used on Android 10 and later, where the clipboard can be read only while a
 * window of the app has focus. It binds to ClipboardService, reads the clip once on focus and
 * finishes.
 */
public class GetClipboardActivity extends Activity
{
	ClipboardService overlayService = null;
	boolean serviceBound = false;
	String pendingClip = null;

	private ServiceConnection connection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The cast holds because ClipboardService.onBind always returns its ClipboardBinder.
			ClipboardService.ClipboardBinder clipboard_binder = (ClipboardService.ClipboardBinder)binder;
			overlayService = clipboard_binder.getService();
			serviceBound = true;
			// pendingClip is filled only in onWindowFocusChanged. If focus was already seen, a
			// non-empty clip is handed to the service and the activity closes.
			if (null!=pendingClip && null!=overlayService)
			{
				if (pendingClip.length()>0)
					overlayService.showClip(pendingClip);
				GetClipboardActivity.this.finish();
            }
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			overlayService = null;
		}
	};

	@Override
	protected void onStart()
	{
		super.onStart();
		Intent intent = new Intent(this, ClipboardService.class);
		// Bound in onStart and unbound in onStop, so the connection lives only while the activity
		// is visible. BIND_AUTO_CREATE creates the service if it is not running.
		serviceBound = bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Called when the activity is no longer visible to the user.  This is generally
	 * tied to {@link #onStart} like {@link #onResume} is tied to {@link #onStart}, but
	 * also can be called when the activity is being destroyed.
	 *
	 * <p>Derived classes must call through to the super class's
	 * implementation of this method.  If they do not, an exception will be
	 * thrown.</p>
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		// Unbinds whenever the bind request succeeded. The flag is reset so a later onStop does
		// not unbind again.
		if (serviceBound)
		{
			unbindService(connection);
			serviceBound = false;
		}
	}

	/**
	 * Called when the current {@link Window} of the activity gains or loses
	 * focus.  This is the best indicator of whether this activity is visible
	 * to the user.  The default implementation clears the key tracking
	 * state, so should always be called.
	 *
	 * <p>Note that this provides information about global focus state, which
	 * is managed independently of activity lifecycles.  As such, while focus
	 * changes will generally have some relation to lifecycle changes (an
	 * activity that is stopped will not generally get window focus), you
	 * should not rely on any particular order between the callbacks here and
	 * those in the other lifecycle methods such as {@link #onResume}.
	 *
	 * <p>As a general rule, however, a resumed activity will have window
	 * focus...  unless it has displayed other dialogs or popups that take
	 * input focus, in which case the activity itself will not have focus
	 * when the other windows have it.  Likewise, the system may display
	 * system-level windows (such as the status bar notification panel or
	 * a system alert) which will temporarily take window input focus without
	 * pausing the foreground activity.
	 *
	 * @param hasFocus Whether the window of this activity has focus.
	 * @see #hasWindowFocus()
	 * @see #onResume
	 * @see View#onWindowFocusChanged(boolean)
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
		{
			// The clip is read now; it is shown here if the service is bound, else on connection.
			ClipboardManager manager = (ClipboardManager)GetClipboardActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
			pendingClip = "";
			if (null!=manager && manager.hasPrimaryClip())
			{
				ClipData clip_data = manager.getPrimaryClip();

				if (clip_data.getItemCount()>0)
				{
					// Trimmed first item. A whitespace-only clip becomes empty and is not
					// shown.
					pendingClip = clip_data.getItemAt(0).coerceToText(getApplicationContext()).toString().trim();
				}
			}
			if (null!=overlayService)
			{
				if (pendingClip.length()>0)
					overlayService.showClip(pendingClip);
				// Finishes after one attempt, whether or not the clipboard held text.
				this.finish();
			}
		}
	}
}
