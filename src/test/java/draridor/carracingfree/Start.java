package draridor.carracingfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * The start: MainActivity as Android launches it, the start image's left half touched, the gas
 * held while GameThread races a few seconds; both screens are saved under target/.
 */
public class Start extends GameHost {

	@Test
	public void run() throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap start_screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(start_screen));
		save(start_screen, "start-screen.png");

		startRace();
		// Gas held while GameThread draws for 3 s, about 80 frames.
		touch(game, MotionEvent.ACTION_DOWN, game.width - 20, game.height - 20);
		Thread.sleep(3000);
		// GameThread draws under this lock, so the saved frame is whole.
		synchronized (holder) {
			save(holder.bitmap, "race-screen.png");
		}
		// Stops GameThread before the test ends.
		holder.destroyed();
	}

	private static void save(Bitmap bitmap, String name) throws IOException {
		// target/ must exist, or FileOutputStream throws.
		File file = new File("target", name);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Saved " + file.getAbsolutePath());
	}
}
