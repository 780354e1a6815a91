package draridor.carracingfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Paints the road: road_simple tiles centred on the screen, scrolled by the player's distance the
 * same way as GameSurface.drawInfo places its trees.
 */
public class Road {

	private Canvas canvas;
	private Bitmap road_simple;
	private GameSurface game;

	public Road(Canvas canvas, Bitmap road_simple, GameSurface game) {
		this.canvas = canvas;
		this.road_simple = road_simple;
		this.game = game;
	}

	public void draw() {
		int tile_height = road_simple.getHeight();
		// Java's % keeps the sign, so start_y is up to one tile below the screen: tile 100,
		// distance 250 gives 50 below.
		int scroll_offset = (int) (game.getDistance() * -1 % tile_height);
		int start_y = game.getHolder().getSurfaceFrame().height() - scroll_offset;
		int x = game.width / 2 - road_simple.getWidth() / 2;
		// eight tiles stacked upward above start_y
		for (int i2 = 0; i2 < 8; i2++) {
			// Eight tiles fill the screen only while seven reach its height.
			canvas.drawBitmap(road_simple, x, start_y - tile_height * (i2 + 1), null);
		}
	}
}
