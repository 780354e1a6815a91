/*
 * Checks MainActivity through Robolectric: the start screen's text, image, banner, orientation,
 * fullscreen flag and wake lock. It also covers the two halves of the start image, the exit dialog
 * on back, and pause and resume of the accelerometer listener and wake lock. The last test checks
 * that recreating the activity during the race shows the same GameSurface again.
 */
package draridor.carracingfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Process;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;

public class MainActivityTest extends GameHost {

	@Test
	public void startScreenShowsTextImageAndBanner() {
		assertEquals("Shake the phone to the left and right",
				((TextView) activity.findViewById(R.id.textView111)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView1).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.progressBar1).getVisibility());
		LinearLayout layout = activity.findViewById(R.id.mainLayout);
		// The banner is expected as the main layout's last child; the AdView here draws nothing
		// and takes no touches.
		assertTrue(layout.getChildAt(layout.getChildCount() - 1) instanceof AdView);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void leftHalfStartsTheRaceRightHalfExits() {
		View image = activity.findViewById(R.id.imageView1);
		// A touch near the right edge of the image is expected to call System.exit, which GameHost
		// turns into a SecurityException. The page stays 0.
		assertThrows(SecurityException.class,
				() -> touch(image, MotionEvent.ACTION_DOWN, image.getWidth() - 10, 10));
		assertEquals(0, MainActivity.page);

		touch(image, MotionEvent.ACTION_DOWN, 10, 10);
		// The left half is expected to show a FrameLayout holding the game, with the banner as its
		// second child, and to set page 1.
		FrameLayout race = (FrameLayout) game.getParent();
		assertSame(race, shadowOf(activity).getContentView());
		assertTrue(race.getChildAt(1) instanceof AdView);
		assertEquals(1, MainActivity.page);
	}

	@Test
	public void backAsksBeforeExiting() {
		activity.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to exit?", shadowOf(dialog).getMessage().toString());
		// The negative button is expected to close the dialog without killing the process or
		// finishing the activity.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		// The positive button is expected to kill the app's own process, which ShadowProcess
		// records.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void pauseStopsTheAccelerometerAndWakeLockResumeRestartsThem() {
		SensorManager sensors = activity.getSystemService(SensorManager.class);
		// The accelerometer listener is expected to be registered once the activity is set up.
		assertTrue(shadowOf(sensors).hasListener(activity));
		controller.pause();
		assertFalse(shadowOf(sensors).hasListener(activity));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.resume();
		assertTrue(shadowOf(sensors).hasListener(activity));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void recreatedOnTheRacePageReturnsToTheRace() {
		startRace();
		// The surface is destroyed first so GameThread stops before the activity is recreated. The
		// new activity is expected to show the very same GameSurface, which MainActivity keeps in
		// a static field.
		holder.destroyed();
		controller.recreate();
		assertSame(game, shadowOf(controller.get()).getContentView());
	}
}
