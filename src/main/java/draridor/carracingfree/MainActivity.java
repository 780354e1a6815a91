/*
 * Hosts the game in a full-screen landscape activity. The start screen shows an ad banner and an
 * image whose left half swaps in the game with a banner on top and whose right half exits.
 * GameSurface and page are static, so a recreated activity with page 1 reattaches the running game
 * instead of the start screen. Accelerometer events reach the game only while page is 1, and the
 * wake lock and sensor listener follow onResume and onPause.
 */
package draridor.carracingfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class MainActivity extends Activity implements SensorEventListener {

	private SensorManager sensorManager;	
	Activity activity=null;
	public static GameSurface game;
	private AdView adView;
	private AdView adMobB;
	/**
	 * 0 shows the start screen and 1 the game; set to 1 on start and back to 0 by
	 * GameSurface.startURLActivity.
	 */
	public static int page=0;
	/**
	 * Holds a timestamp until onCreate replaces it with the device's ANDROID_ID.
	 */
	public static String device_id= String.valueOf(System.currentTimeMillis());

	TextView textView ;
	ProgressBar progressBar;
	ImageView imageView;

	/**
	 * Any message shows the start button, whatever its content.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			showStartButton();
		}
	};

	/**
	 * Swaps the progress spinner for the start image and sets the prompt text.
	 */
	private void showStartButton(){

		textView.setText("Shake the phone to the left and right");
		progressBar.setVisibility(View.GONE);
		imageView.setVisibility(View.VISIBLE);
	}



	protected PowerManager.WakeLock mWakeLock;
	private Point screen_size;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		activity=this;

		device_id =  Settings.Secure.getString(this.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		// Must run before any content view is set, as the platform requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		this.mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
				"CarRacing");
		// acquired in onResume and released in onPause, so the screen stays bright only while shown


		super.onCreate(savedInstanceState);
		WindowManager w = getWindowManager();



		// Display size in the landscape orientation requested above; GameSurface sizes everything
		// from it.
		screen_size = new Point(w.getDefaultDisplay().getWidth(),w.getDefaultDisplay().getHeight());

		// game is static and survives activity recreation, e.g. on rotation, and then reports to
		// this activity; share_result clears it.
		if (game==null) {
			game = new GameSurface(this,screen_size);
		} 
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		if (page==1){
			// the static game still sits in the previous activity's layout
			if (game.getParent()!=null) ((ViewGroup)game.getParent()).removeView(game);
			// Retargets the game's context so startURLActivity launches from this live activity.
			game.context=this;
			setContentView(game);


		}else{
			setContentView(R.layout.activity_main);
			textView = findViewById(R.id.textView111);
			progressBar=findViewById(R.id.progressBar1);			
			imageView=findViewById(R.id.imageView1);

			imageView.setVisibility(View.GONE);

			imageView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// right half exits, left half starts the game
					if (event.getX()>v.getWidth()/2){ 
						System.exit(0);
					}
					else{

						page=1;

						// FrameLayout stacks later children on top, so the banner overlays the
						// game at top centre.
						FrameLayout frame = new FrameLayout(activity);

						adMobB =new AdView(activity, AdSize.BANNER, "ca-app-pub-0000000000000000/0000000001");
						adMobB.loadAd(new AdRequest());
		        		adMobB.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

		        		frame.addView(game);
		        		frame.addView(adMobB);

						setContentView(frame);

					}
					// Returning false leaves the touch unconsumed by this listener.
					return false;
				}
			});
			

			adView = new AdView(this, AdSize.BANNER, "ca-app-pub-0000000000000000/0000000002");
			// Lookup your LinearLayout assuming it's been given
			// the attribute android:id="@+id/mainLayout"
			LinearLayout layout = findViewById(R.id.mainLayout);
			// Add the adView to it
			layout.addView(adView);				

			// Called directly, so the image hidden above becomes visible right away.
			showStartButton();

			// Initiate a generic request to load it with an ad
			adView.loadAd(new AdRequest());		

		}

	}
	
	
	
	/**
	 * Dropping the static game makes the next onCreate build a new GameSurface.
	 */
	public void share_result(){
		game=null;
		setContentView(R.layout.share_result);
		
	}
	

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Only accelerometer events are forwarded, and only while the game page is shown.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER  && page==1) {
			game.onSensorChanged(event);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}


	@Override
	protected void onResume() {
		super.onResume();
		mWakeLock.acquire();
		if(sensorManager !=null) {
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mWakeLock.release();
		if(sensorManager !=null) {
			sensorManager.unregisterListener(this);
		}
		// Stops the game's sound when the activity is paused.
		if(game !=null) {
			game.sound_stop();		
		}
	}

	/**
	 * Asks before leaving: Yes kills the process, while No or cancelling just closes the dialog.
	 */
	@Override
	public void onBackPressed() {

		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
		dlgAlert.setMessage("Do you want to exit?");
		dlgAlert.setTitle("");
		dlgAlert.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton)
			{
				android.os.Process.killProcess(android.os.Process.myPid());

			}
		});


		dlgAlert.setNegativeButton("No", null); 
		dlgAlert.setCancelable(true);
		dlgAlert.create().show();
	}


	@Override
	public void onDestroy() {
		// Releases both banners, if created, before the activity is torn down.
		if (adView != null) adView.destroy();
		if (adMobB != null) adMobB.destroy();
		super.onDestroy();
	}

}
