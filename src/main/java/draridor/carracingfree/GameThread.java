package draridor.carracingfree;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * Draws GameSurface frame after frame while running. About 27 frames a second, so that v*4.9
 * shows the speed in km/H when s grows by v each frame and s/20 is the distance in m.
 */
public class GameThread extends Thread {

	/**
	 * Integer division gives 37 ms, slept after each frame, so drawing time lowers the rate below
	 * 27.
	 */
	private static final long FRAME_TIME = 1000 / 27;
	private GameSurface game;
	private volatile boolean running = false;

	public GameThread(GameSurface game) {
		this.game = game;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	@Override
	public void run() {
		SurfaceHolder holder = game.getHolder();
		while (running) {
			Canvas canvas = holder.lockCanvas();
			// Null while the surface is not ready; the frame is skipped.
			if (canvas != null) {
				try {
					// the same lock that onTouchEvent takes
					synchronized (holder) {
						game.onDraw(canvas);
					}
				} finally {
					holder.unlockCanvasAndPost(canvas);
				}
			}
			try {
				sleep(FRAME_TIME);
			} catch (InterruptedException e) {
			}
		}
	}
}
