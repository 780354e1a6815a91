package draridor.carracingfree;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.security.Permission;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part for the game in Robolectric: it starts MainActivity, gives GameSurface a
 * display (ScreenShadow) and stops the app's System.exit, which would end the JVM. The tests and
 * Start build on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameHost.ScreenShadow.class)
public abstract class GameHost {

	ActivityController<MainActivity> controller;
	MainActivity activity;
	GameSurface game;
	ScreenShadow.Holder holder;

	static {
		// Since Java 18 this call needs -Djava.security.manager=allow, or it throws.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				// Only an exit with a GameSurface or MainActivity frame on the stack throws;
				// startsWith takes in their inner classes too.
				for (StackTraceElement e : new Throwable().getStackTrace()) {
					if (e.getClassName().startsWith(GameSurface.class.getName())
							|| e.getClassName().startsWith(MainActivity.class.getName())) {
						// The exception leaves through the call the test made, where assertThrows
						// meets it.
						throw new SecurityException("System.exit(" + status + ")");
					}
				}
			}
		});
	}

	/** MainActivity and GameSurface keep their state in static fields: each run starts afresh. */
	@Before
	public void start() {
		// Every static the game changes must be reset here, or one test's state reaches the next.
		MainActivity.page = 0;
		MainActivity.game = null;
		GameSurface.p5000 = false;
		ReflectionHelpers.setStaticField(GameSurface.class, "total_point", 0);
		ReflectionHelpers.setStaticField(GameSurface.class, "max_point", 5000);
		ReflectionHelpers.setStaticField(GameSurface.class, "crash_step", 0);
		ReflectionHelpers.setStaticField(GameSurface.class, "acc_index", -1);
		// MainActivity.game is read only after setup() has run the activity through onResume.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		game = MainActivity.game;
		holder = ScreenShadow.holder(game);
	}

	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		// Runs the work the touch posted to the main looper before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Touches the start image's left half and lets the display create the surface. */
	void startRace() {
		touch(activity.findViewById(R.id.imageView1), MotionEvent.ACTION_DOWN, 10, 10);
		// Robolectric creates no surface, so the test calls the callbacks; GameThread starts
		// drawing from here.
		holder.created();
	}

	/** The race with its first frame drawn by the test, not by GameThread. */
	void race() {
		startRace();
		// Stopping GameThread leaves frame() as the only drawer, so each test step repeats
		// exactly.
		holder.destroyed();
		frame();
	}

	Bitmap frame() {
		// Every frame paints the same bitmap, so read a returned frame before drawing the next.
		game.onDraw(holder.lockCanvas());
		return holder.bitmap;
	}

	static int score() {
		return ReflectionHelpers.getStaticField(GameSurface.class, "total_point");
	}

	/**
	 * Android's display for a SurfaceView, which Robolectric's holder leaves out: lockCanvas()
	 * hands out the same Canvas on a screen-sized Bitmap every time, as Android's Surface does,
	 * and getSurfaceFrame() is the screen.
	 */
	@Implements(SurfaceView.class)
	public static class ScreenShadow extends ShadowSurfaceView {

		private final Holder holder = new Holder();

		static Holder holder(SurfaceView view) {
			return ((ScreenShadow) Shadow.extract(view)).holder;
		}

		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}

		public class Holder extends FakeSurfaceHolder {

			Bitmap bitmap;
			private Canvas canvas;

			@Override
			public Rect getSurfaceFrame() {
				return new Rect(0, 0, realView.getResources().getDisplayMetrics().widthPixels,
						realView.getResources().getDisplayMetrics().heightPixels);
			}

			@Override
			public Canvas lockCanvas() {
				// Made once at the first lock, at the display size of that moment.
				if (canvas == null) {
					Rect frame = getSurfaceFrame();
					bitmap = Bitmap.createBitmap(frame.width(), frame.height(), Bitmap.Config.ARGB_8888);
					canvas = new Canvas(bitmap);
				}
				return canvas;
			}

			void created() {
				// Iterates a copy, so a callback may add or remove callbacks meanwhile.
				for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(getCallbacks())) {
					callback.surfaceCreated(this);
				}
			}

			void destroyed() {
				for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(getCallbacks())) {
					callback.surfaceDestroyed(this);
				}
			}
		}
	}
}
