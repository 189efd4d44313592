// Stand-in for the FloatingView library (recruit-lifestyle/FloatingView, jp.co.recruit_mp.android.floatingview,
// not available here): the listener of the floating icon.
package jp.co.recruit_mp.android.floatingview;

public interface FloatingViewListener {
	void onFinishFloatingView();

	void onTouchFinished(boolean isFinishing, int x, int y);
}
