package draridor.carracingfree;

/**
 * The player's car (auto false, steered by tilt, gas and brake) or a traffic car (auto true,
 * keeping its lane and slowing behind the car ahead of it). s is the distance along the road and v
 * the speed, both in the units that GameSurface draws with.
 */
public class Car {

	private static final double GAS = 0.2;
	private static final double BRAKE = -1;
	private static final double IDLE = -0.05;
	// lanes of the road's quarters, left to right
	private static final int[] LANES = {1, 0, 2, 3};

	GameSurface game;
	public int model;
	public int road_line;
	public int road_line_2;
	private double max_v;
	public long s;
	public double v;
	private double acceleration;
	private double auto_acceleration;
	public float x_pos;
	public int vector;
	public double rotate = 0;
	public boolean drag = false;
	public boolean crashed = false;
	public boolean show_point = false;
	public boolean VISIBLE = false;

	public Car(GameSurface game, int model, int road_line, int max_v, long s, int v, int acceleration,
			int x_pos, int vector, boolean player) {
		this.game = game;
		this.model = model;
		this.road_line = road_line;
		this.road_line_2 = road_line;
		this.max_v = max_v;
		this.s = s;
		this.v = v;
		this.acceleration = acceleration;
		// Kept apart from acceleration, so a traffic car goes back to its own rate once it stops
		// braking.
		this.auto_acceleration = acceleration;
		this.x_pos = x_pos;
		this.vector = vector;
	}

	public void move(double acc_rotate, boolean auto) {
		if (auto) {
			// brake behind the car ahead when closer than a safe gap
			Car ahead = game.getNearestCar(this);
			// The gap counts either way along the road; with no car found, drag is false.
			drag = ahead != null && Math.abs(ahead.s - s) < game.getCarHeight() * 2;
			acceleration = drag ? BRAKE : auto_acceleration;
			// Matched before the brake step below, so the follower ends one unit a frame under the
			// car ahead, or at 0.
			if (drag && v > ahead.v) v = ahead.v;
		}
		v += acceleration;
		if (v > max_v) v = max_v;
		if (v < 0) v = 0;
		// s moves by whole units: v 24.6 adds 25, v under 0.5 adds nothing, and vector -1 moves
		// backwards.
		s += Math.round(v) * vector;

		if (!auto) {
			// Tilt 3 on a 480-pixel-high screen moves 7.2 pixels a frame.
			x_pos += acc_rotate * game.height / 200;
			if (x_pos < game.min_x) x_pos = game.min_x;
			if (x_pos > game.max_x) x_pos = game.max_x;
			rotate = acc_rotate * 5;
			// road_line takes the left edge and road_line_2 the right, so a car across a lane line
			// holds both.
			road_line = lane(x_pos);
			road_line_2 = lane(x_pos + game.getCarWidth());
		}
	}

	private int lane(float x) {
		// Road 400 wide from x 200: x 350 gives quarter 1, which is lane 0.
		int quarter = (int) ((x - (game.width / 2 - game.getRoadWidth() / 2)) * 4 / game.getRoadWidth());
		return LANES[Math.max(0, Math.min(3, quarter))];
	}

	public void accelerate() {
		acceleration = GAS;
		drag = false;
	}

	public void drag() {
		acceleration = BRAKE;
		drag = true;
	}

	public void idling() {
		acceleration = IDLE;
		drag = false;
	}

	public void checkCrash(Car player) {
		int width = game.getCarWidth();
		if (x_pos < player.x_pos + width && player.x_pos < x_pos + width
				&& Math.abs(s - player.s) < game.getCarHeight()) {
			player.v = player.v / 2;
			// True only on this car's first overlap, while the speed halves on every frame of it.
			boolean first = !crashed;
			crashed = true;
			game.crash(first);
		}
	}
}
