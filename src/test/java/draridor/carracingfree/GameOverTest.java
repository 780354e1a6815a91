/*
 * Drives the end of a race: once p5000 is set, the next frame is expected to call System.exit,
 * which GameHost's security manager turns into a SecurityException. Each test points
 * FileUpload.server at a fresh ShareServer on the loopback address, and stopServer shuts that
 * server after the test. The tests then check what was uploaded, which page was started and what
 * the screen shows once the main looper runs.
 */
package draridor.carracingfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;

import shareserver.ShareServer;

public class GameOverTest extends GameHost {

	private ShareServer server;

	@After
	public void stopServer() {
		if (server != null) server.stop();
	}

	@Test
	public void finalFrameIsSharedAndItsPageOpens() throws Exception {
		// Set before the race so the upload query carries it; FileUpload URL-encodes it and the
		// server decodes it, so it arrives unchanged.
		MainActivity.device_id = "device-7";
		race();
		// Port 0 lets the system pick a free port, and getPort reads it back for the address.
		server = new ShareServer(0);
		FileUpload.server = "http://localhost:" + server.getPort() + "/upload";
		GameSurface.p5000 = true;
		// frame() runs onDraw on the test thread, so the upload finishes here before the exit
		// throws, and the server already holds the picture.
		assertThrows(SecurityException.class, this::frame);

		assertEquals("device-7", server.device_ids.get(0));
		Bitmap shared = BitmapFactory.decodeByteArray(server.pictures.get(0), 0, server.pictures.get(0).length);
		// The shared picture is expected at half the screen in each side, for example 400 by 240
		// for an 800 by 480 screen.
		assertEquals(game.width / 2, shared.getWidth());
		assertEquals(game.height / 2, shared.getHeight());
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// The server numbers pictures from 0 and takes the host from the Host header, so the first
		// upload is answered with localhost, the port and /shared/0.png.
		assertEquals("http://localhost:" + server.getPort() + "/shared/0.png", page.getDataString());
		// share_result is posted through runOnUiThread; idling the main looper runs it.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(activity).getContentView() instanceof TextView);
		assertNull(MainActivity.game);
	}

	@Test
	public void raceRecreatedBeforeGameOverShowsTheResultOnTheNewScreen() throws Exception {
		race();
		// After recreate, controller.get() is the new activity, and the result screen is expected
		// there rather than on the old one.
		controller.recreate();
		server = new ShareServer(0);
		FileUpload.server = "http://localhost:" + server.getPort() + "/upload";
		GameSurface.p5000 = true;
		assertThrows(SecurityException.class, this::frame);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(controller.get()).getContentView() instanceof TextView);
	}

	@Test
	public void failedUploadOpensNothing() throws Exception {
		race();
		server = new ShareServer(0);
		// Stopping the server at once leaves nothing listening on its port, so the connection
		// fails with an IOException that FileUpload swallows. Nothing is started and share_result
		// is never posted.
		server.stop();
		FileUpload.server = "http://localhost:" + server.getPort() + "/upload";
		GameSurface.p5000 = true;
		assertThrows(SecurityException.class, this::frame);
		assertNull(shadowOf(activity).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(game, MainActivity.game);
	}
}
