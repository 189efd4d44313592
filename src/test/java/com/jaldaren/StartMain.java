/*
 * Runs the app's start once with native graphics so the decor view really draws into a bitmap;
 * every wait goes through TestHost.await.
 */
package com.jaldaren;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.valrivel.TestHost;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start (README): MainActivity launched as a phone would, storage mounted, permissions granted, the
 * stand-in web server up; waits for the dictionary load, prints the texts on screen, writes target/start.png.
 * Not named *Test: the normal run skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMain
{
	@Test public void start() throws Exception
	{
		TestHost.start();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// visible() attaches and lays out the window, which gives the decor view the nonzero size
		// that createBitmap requires.
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		TestHost.await(() -> a.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
		TestHost.await(() -> true);
		// WindowManagerGlobal's private mViews holds every attached window root, so dialogs and
		// popups are printed as well as the activity.
		List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
		for (View root : roots) print(root);
		View v = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		// The path is relative to the working directory, and the target directory must already
		// exist.
		try (FileOutputStream o = new FileOutputStream("target/start.png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
		System.out.println("screen: target/start.png");
	}

	private static void print(View v)
	{
		// A view that is not VISIBLE is skipped together with all of its children.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
	}
}
