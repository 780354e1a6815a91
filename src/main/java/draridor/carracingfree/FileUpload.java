package draridor.carracingfree;

import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends the final screen with the device id to the share server, opens the address it answers and
 * shows the share_result screen. It runs on GameThread and does all its work in its constructor,
 * since the process exits right after it.
 */
public class FileUpload {

	// The share server; by default the stand-in in stubs/shareserver on this machine.
	public static String server = "http://localhost:8080/upload";

	public FileUpload(GameSurface game, Bitmap screen) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(server + "?device_id="
					+ URLEncoder.encode(String.valueOf(MainActivity.device_id), "UTF-8")).openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "image/png");
			OutputStream out = connection.getOutputStream();
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			// Any answer but 200 ends here with nothing opened.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			// Only the first line of the answer is taken as the address.
			String address = in.readLine();
			in.close();

			game.startURLActivity(address);
			final MainActivity activity = (MainActivity) game.context;
			// share_result changes the views, so it goes to the UI thread; this code runs on
			// GameThread.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					activity.share_result();
				}
			});
		} catch (IOException e) {
			// nothing opens; the game exits as onDraw says
		}
	}
}
