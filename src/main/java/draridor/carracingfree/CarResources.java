package draridor.carracingfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.SoundPool;

/**
 * The car pictures in their drawn size and the game's sounds.
 */
public class CarResources {

	private static final int[] CARS = {R.drawable.car0, R.drawable.car1, R.drawable.car2, R.drawable.car3,
			R.drawable.car4, R.drawable.car5, R.drawable.car6};
	private static final float IDLE_RATE = 0.7f;

	public int CAR_WIDTH;
	public int CAR_HEIGHT;
	// by model, same direction or oncoming, brake lights off or on
	private Bitmap[][][] cars = new Bitmap[CARS.length][2][2];
	private SoundPool sounds;
	private int engine_sound;
	private int coin_sound;
	private int engine_stream = 0;
	private float engine_rate = IDLE_RATE;

	public CarResources(GameSurface game) {
		// the room GameSurface.max_x leaves at the road's right edge
		CAR_WIDTH = game.height / 10;
		CAR_HEIGHT = CAR_WIDTH * 2;

		Paint light = new Paint();
		light.setColor(Color.RED);
		Matrix turn = new Matrix();
		turn.postRotate(180);
		for (int model = 0; model < CARS.length; model++) {
			Bitmap car = GameSurface.getResizedBitmap(game.getResourceBitmap(CARS[model]), CAR_WIDTH, CAR_HEIGHT);
			// A mutable copy, so the lights are painted on it and car stays without them.
			Bitmap braking = car.copy(Bitmap.Config.ARGB_8888, true);
			int size = CAR_WIDTH / 4;
			Canvas lights = new Canvas(braking);
			// Squares a quarter of the width in both bottom corners, the rear of a car facing up:
			// width 48 gives 12-pixel squares.
			lights.drawRect(0, CAR_HEIGHT - size, size, CAR_HEIGHT, light);
			lights.drawRect(CAR_WIDTH - size, CAR_HEIGHT - size, CAR_WIDTH, CAR_HEIGHT, light);
			cars[model][0][0] = car;
			cars[model][0][1] = braking;
			// The 180° turn for oncoming cars moves the lights to the top edge.
			cars[model][1][0] = Bitmap.createBitmap(car, 0, 0, CAR_WIDTH, CAR_HEIGHT, turn, false);
			cars[model][1][1] = Bitmap.createBitmap(braking, 0, 0, CAR_WIDTH, CAR_HEIGHT, turn, false);
		}

		sounds = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		engine_sound = sounds.load(game.getContext(), R.raw.engine, 1);
		coin_sound = sounds.load(game.getContext(), R.raw.coin, 1);
	}

	public Bitmap getCar(int model, double rotate, int vector, boolean drag) {
		// vector 1 picks the same-direction images, any other value the turned ones.
		Bitmap car = cars[model][vector == 1 ? 0 : 1][drag ? 1 : 0];
		// Untilted cars share one image; a tilt makes a new bitmap on each call, sized to the
		// rotated bounds.
		if (rotate == 0) return car;
		Matrix tilt = new Matrix();
		tilt.postRotate((float) rotate);
		return Bitmap.createBitmap(car, 0, 0, CAR_WIDTH, CAR_HEIGHT, tilt, true);
	}

	/**
	 * -1 starts the engine loop when it is not playing, -2 sets the idle note, a level of 0 or more
	 * (km/H divided by 6) raises the note with it.
	 */
	public void engine(int level) {
		if (level == -1) {
			// engine_stream 0 means nothing plays; loop -1 repeats until stopped.
			if (engine_stream == 0) engine_stream = sounds.play(engine_sound, 1, 1, 1, -1, engine_rate);
			return;
		}
		// Rate 0.7 + level/15, capped at 2: level 6 gives 1.1, level 20 and up give 2.
		engine_rate = level == -2 ? IDLE_RATE : Math.min(2f, IDLE_RATE + level / 15f);
		// The rate is kept while stopped, and the next start plays at it.
		if (engine_stream != 0) sounds.setRate(engine_stream, engine_rate);
	}

	public void coin() {
		sounds.play(coin_sound, 1, 1, 2, 0, 1);
	}

	public void sound_stop() {
		if (engine_stream != 0) sounds.stop(engine_stream);
		// Cleared so that engine(-1) starts the loop again.
		engine_stream = 0;
	}
}
