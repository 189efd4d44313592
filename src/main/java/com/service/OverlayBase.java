/*
 * Inflates and binds the subclass's views inside the base constructor, before the subclass
 * constructor body runs, so bindViews cannot rely on fields that the subclass sets there. The
 * window spans the full width, wraps its height and never takes focus. It lets touches outside
 * pass to what lies below while still reporting them as ACTION_OUTSIDE. release detaches the card
 * only while it is attached.
 */
package com.service;

import android.app.Service;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * A card shown in an overlay window over other apps: inflates its layout into itself, binds it, and adds
 * itself to the window manager with the subclass's gravity. A touch outside the card dismisses it.
 */
public abstract class OverlayBase extends FrameLayout
{
	private final Service service;
	private final int gravity;
	private final WindowManager windowManager;

	public OverlayBase(Service service, int layoutRes, int gravity)
	{
		super(service);
		this.service = service;
		this.gravity = gravity;
		windowManager = (WindowManager)service.getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater.from(service).inflate(layoutRes, this, true);
		bindViews();

		WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
			WindowManager.LayoutParams.WRAP_CONTENT,
			Build.VERSION.SDK_INT>=Build.VERSION_CODES.O? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY: WindowManager.LayoutParams.TYPE_PHONE,
			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
			PixelFormat.TRANSLUCENT);
		// Read through getLayoutGravity, so a subclass that overrides it decides the placement
		// instead of the gravity argument.
		params.gravity = getLayoutGravity();
		windowManager.addView(this, params);
	}

	protected Service getService()
	{
		return service;
	}

	protected abstract void bindViews();

	protected abstract void refreshContent();

	protected void onDismiss()
	{
	}

	public int getLayoutGravity()
	{
		return gravity;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Only a visible card reacts to an outside touch. The base onDismiss does nothing, so
		// dismissing is up to subclasses.
		if (event.getActionMasked()==MotionEvent.ACTION_OUTSIDE && getVisibility()==VISIBLE)
		{
			onDismiss();
			return true;
		}
		return super.onTouchEvent(event);
	}

	public void release()
	{
		// A view that was already removed has no parent, so a second call does nothing.
		if (null!=getParent())
			windowManager.removeView(this);
	}
}
