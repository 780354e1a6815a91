/*
 * Tests the race screen one frame at a time. Most tests call race(), so GameThread stops and the
 * test draws each frame itself with frame(). They clear game.cars to drop the traffic GameSurface
 * spawns and place their own cars with car(). Passing, crashes, braking, sounds and the drawn
 * pixels are then checked against expected values.
 */
package draridor.carracingfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.media.SoundPool;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

public class GameSurfaceTest extends GameHost {

	/**
	 * Colours expected beside the road and on it; the road's markings are white.
	 */
	private static final int VERGE = Color.rgb(158, 130, 98);
	private static final int ROAD = Color.rgb(90, 90, 90);

	@Test
	public void gameThreadDrawsFramesUntilTheSurfaceIsDestroyed() throws Exception {
		startRace();
		long deadline = System.currentTimeMillis() + 10000;
		// GameThread draws here, so the test polls for up to 10 s until pixel 0,0 shows the verge
		// colour.
		while (holder.bitmap == null || holder.bitmap.getPixel(0, 0) != VERGE) {
			assertTrue("no frame drawn", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
		holder.destroyed();
		// The frame is erased and the test waits 300 ms, about eight frames of 37 ms (1000 / 27).
		// A thread still running would repaint the verge in that time.
		holder.bitmap.eraseColor(0);
		Thread.sleep(300);
		assertEquals(0, holder.bitmap.getPixel(0, 0));
	}

	@Test
	public void roadSpansItsWidthAndScrollsWithTheDistance() {
		race();
		game.cars.clear();
		Bitmap frame = frame();
		// The road is centred, so its left edge is half the screen width minus half the road
		// width. The pixels just outside both edges are expected to be verge.
		int left = game.width / 2 - game.getRoadWidth() / 2;
		int y = game.height / 2;
		assertEquals(VERGE, frame.getPixel(left - 1, y));
		assertEquals(VERGE, frame.getPixel(left + game.getRoadWidth(), y));
		for (int x = left; x < left + game.getRoadWidth(); x++) {
			assertTrue(frame.getPixel(x, y) == ROAD || frame.getPixel(x, y) == Color.WHITE);
		}
		int dash = dashTop(frame);
		// Adding 10 to the player's distance is expected to move the dashes 10 pixels down the
		// screen.
		game.player.s += 10;
		assertEquals(dash + 10, dashTop(frame()));
	}

	/**
	 * Scans the centre column down from y = 1 for a white pixel with road grey above it, which is
	 * the top of a dash.
	 */
	private int dashTop(Bitmap frame) {
		int y = 1;
		while (frame.getPixel(game.width / 2, y) != Color.WHITE || frame.getPixel(game.width / 2, y - 1) != ROAD) y++;
		return y;
	}

	@Test
	public void gasSpeedsUpToTheTopSpeedLettingGoCoastsBrakeStops() {
		race();
		// The lower right corner is taken as the gas. GAS adds 0.2 a frame, so 200 frames cover
		// the 125 it takes to go from 0 to 25.
		touch(game, MotionEvent.ACTION_DOWN, game.width - 20, game.height - 20);
		Bitmap frame = race(200);
		assertEquals(25, game.player.v, 0);
		assertEquals(Color.rgb(130, 230, 130), frame.getPixel(game.width - 90, game.height - 60));

		touch(game, MotionEvent.ACTION_UP, game.width - 20, game.height - 20);
		// After letting go, IDLE's -0.05 a frame for five frames is expected to leave 24.75.
		race(5);
		assertTrue(game.player.v > 24 && game.player.v < 25);

		// The lower left corner is taken as the brake. BRAKE's -1 a frame needs 25 of the 30
		// frames to reach 0, and move clamps the speed there.
		touch(game, MotionEvent.ACTION_DOWN, 20, game.height - 20);
		frame = race(30);
		assertEquals(0, game.player.v, 0);
		assertTrue(game.player.drag);
		assertEquals(Color.rgb(255, 150, 150), frame.getPixel(20, game.height - 60));
	}

	/** Frames without traffic. */
	private Bitmap race(int frames) {
		Bitmap frame = null;
		for (int i = 0; i < frames; i++) {
			// Cars spawned during one frame are removed before the next, so they cannot slow the
			// player or crash into it.
			game.cars.clear();
			frame = frame();
		}
		return frame;
	}

	@Test
	public void tiltSteersWithinTheRoad() {
		race();
		// The second value tilts toward the right. move adds acc_rotate * height / 200 a frame and
		// clamps x at max_x, so 60 frames reach the edge. LANES maps the rightmost quarter to lane
		// 3.
		tilt(5, 3, 9);
		race(60);
		assertEquals(game.max_x, game.player.x_pos, 0);
		assertTrue(game.player.rotate > 0);
		assertEquals(3, game.player.road_line);

		tilt(5, -3, 9);
		race(60);
		// At min_x the player is in the leftmost quarter, which LANES maps to lane 1.
		assertEquals(game.min_x, game.player.x_pos, 0);
		assertTrue(game.player.rotate < 0);
		assertEquals(1, game.player.road_line);
	}

	private void tilt(float... values) {
		// Builds an accelerometer event and passes it straight to the activity's listener method.
		activity.onSensorChanged(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(values).build());
	}

	private Car car(int lane, int speed, long s, int vector) {
		// Places lane 2 at the screen centre and moves a quarter road width per lane from there.
		// For an 800 wide screen with a 400 wide road, lanes 0 to 3 get x 200, 300, 400 and 500.
		// speed serves as both v and max_v, and with acceleration 1 the car holds that speed.
		int x = game.width / 2 + game.getRoadWidth() / 4 * (lane - 2);
		Car car = new Car(game, 0, lane, speed, s, speed, 1, x, vector, false);
		game.cars.add(car);
		return car;
	}

	@Test
	public void trafficComesEvery200mAndBrakesBehindASlowerCarInItsLane() {
		race();
		assertTrue(game.cars.size() >= 2);
		game.cars.clear();
		game.player.s = 4000;
		// A distance of 4000 is 200 m (s / 20), and this frame is expected to spawn traffic again.
		frame();
		assertTrue(game.cars.size() >= 2);
		game.cars.clear();
		long s = game.player.s + 1000;
		Car slow = car(2, 5, s, 1);
		// The follower is one car height behind the slow car, inside the two-height gap move
		// checks. Its speed is capped to 5 and BRAKE takes it to 4. The car in lane 3 has nothing
		// ahead in its lane and is expected to keep 20.
		Car follower = car(2, 20, s - game.getCarHeight(), 1);
		Car other = car(3, 20, s - game.getCarHeight(), 1);
		frame();
		assertTrue(follower.drag);
		assertTrue(follower.v <= slow.v);
		assertFalse(other.drag);
		assertEquals(20, other.v, 0);
	}

	@Test
	public void passingScoresByLaneOnceWithTheCoinSound() {
		race();
		game.cars.clear();
		game.player.x_pos = game.width / 2;
		ShadowSoundPool sounds = sounds();
		// Each row gives the lane, the car's x offset from the player and the points expected over
		// two frames. The coin sound is expected exactly when the points are above zero.
		int[][] cases = {{3, 1, 100}, {2, -1, 300}, {2, 1, 1000}, {1, 1, 2000}, {1, -1, 0}, {0, 1, 0}};
		for (int[] c : cases) {
			sounds.clearPlayed();
			// The car sits ten units beyond one car height behind the player, so checkCrash's gap
			// test fails and no crash mixes in. Lanes above 1 drive with the player and lanes 0
			// and 1 come toward it.
			Car car = car(c[0], 0, game.player.s - game.getCarHeight() - 10, c[0] > 1 ? 1 : -1);
			car.x_pos = game.player.x_pos + c[1];
			int before = score();
			frame();
			frame();
			assertEquals("lane " + c[0], c[2], score() - before);
			assertEquals(c[2] > 0, sounds.wasResourcePlayed(R.raw.coin));
			game.cars.clear();
		}
	}

	@Test
	public void crashMarksTheCarOnceAndCostsCrashStepOnlyPast5000() {
		race();
		game.cars.clear();
		game.player.x_pos = game.width / 2;
		game.player.v = 10;
		// The car shares the player's x and is 12 ahead, less than a car height, so checkCrash
		// halves the player's speed. No points are lost while p5000 is false.
		Car car = car(2, 0, game.player.s + 12, 1);
		frame();
		assertTrue(car.crashed);
		assertTrue(game.player.v < 10);
		assertEquals(0, score());

		game.cars.clear();
		GameSurface.p5000 = true;
		ReflectionHelpers.setStaticField(GameSurface.class, "total_point", 6000);
		ReflectionHelpers.setStaticField(GameSurface.class, "crash_step", 600);
		car = car(2, 0, game.player.s, 1);
		frame();
		// Two overlapping frames are expected to cost crash_step only once, taking 6000 to 5400.
		// crashed is set on the first frame, so only that one passes true to game.crash.
		frame();
		assertEquals(5400, score());
		car.s = game.player.s - game.getCarHeight() - 10;
		// Moving the crashed car behind the player is expected to leave the score at 5400.
		frame();
		assertEquals(5400, score());
	}

	private ShadowSoundPool sounds() {
		// Reads GameSurface's private carResources and its SoundPool by reflection so that
		// Robolectric's shadow can list the sounds played.
		Object resources = ReflectionHelpers.getField(game, "carResources");
		return shadowOf((SoundPool) ReflectionHelpers.getField(resources, "sounds"));
	}

	@Test
	public void engineLoopsFromTheFirstFrameAndStartsAgainAfterPause() {
		race();
		ShadowSoundPool sounds = sounds();
		// A loop of -1 plays the engine sound endlessly.
		assertEquals(-1, sounds.getResourcePlaybacks(R.raw.engine).get(0).loop);
		sounds.clearPlayed();
		frame();
		// engine(-1) plays only while engine_stream is 0, so later frames do not start the sound
		// again. After pause the stream is expected to be stopped and the next frame starts it
		// anew.
		assertFalse(sounds.wasResourcePlayed(R.raw.engine));
		controller.pause();
		frame();
		assertTrue(sounds.wasResourcePlayed(R.raw.engine));
	}

	@Test
	public void brakeLightsShowAtTheRearOfSameDirectionAndOncomingCars() {
		race();
		game.cars.clear();
		int h = game.getCarHeight();
		game.player.x_pos = game.width / 2 - game.getRoadWidth() / 4 + 2;
		Car oncoming = car(0, 3, game.player.s + h * 3 / 2, -1);
		// The parked lane 3 car is 10/3 h ahead and the braking car 11/6 h ahead, a gap of 1.5 h.
		// That is under the two car heights at which move brakes.
		car(3, 0, game.player.s + h * 10 / 3, 1);
		Car braking = car(3, 5, game.player.s + h * 11 / 6, 1);
		Bitmap frame = frame();
		assertTrue(oncoming.drag && braking.drag);
		// CarResources paints red squares a quarter of the car's width at the rear corners, so
		// sampling an eighth in falls inside one. Same-direction cars have their lights at the
		// bottom of the picture. Oncoming cars use the picture turned 180 degrees, so theirs are
		// at the top.
		int light = game.getCarWidth() / 8;
		assertEquals(Color.RED, frame.getPixel((int) braking.x_pos + light, y(braking) + h - light));
		assertNotEquals(Color.RED, frame.getPixel((int) braking.x_pos + light, y(braking) + light));
		assertEquals(Color.RED, frame.getPixel((int) oncoming.x_pos + light, y(oncoming) + light));
		assertNotEquals(Color.RED, frame.getPixel((int) oncoming.x_pos + light, y(oncoming) + h - light));
	}

	private int y(Car car) {
		// The screen top of a car: a larger s places it higher above the player's row car_y.
		return (int) (game.getDistance() - car.s + game.car_y);
	}
}
