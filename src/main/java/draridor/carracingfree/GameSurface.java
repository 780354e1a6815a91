/*
 * Runs a vertically scrolling road race on a SurfaceView. Each onDraw first spawns traffic for the
 * current 200 m block in preDraw. It then moves the player by the steering value that
 * onSensorChanged stores, and moves, scores and draws every traffic car before drawing the overlay
 * and buttons. A GameThread is started in surfaceCreated and joined in surfaceDestroyed, and
 * carResources only exists from surfaceCreated on. The score state is static, so it is shared by
 * every instance: once p5000 is set, crashes cost points, and a zero score renders one off-screen
 * frame, hands it to FileUpload and ends the process.
 */
package draridor.carracingfree;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.hardware.SensorEvent;
import android.net.Uri;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class GameSurface extends SurfaceView {

	/**
	 * Stays -1 until the first accelerometer reading picks the steering axis (0, 1 or 2). Because
	 * it is static, the choice outlives this surface.
	 */
	private static int acc_index = -1;
	private static int total_point = 0;
	/**
	 * Best score once p5000 is set. It starts at 5000 and is only raised in onDraw.
	 */
	private static int max_point = 5000;
	public static boolean p5000 = false;
	/**
	 * Points lost per crash, recomputed as (max_point/1000)*100 whenever max_point rises; for
	 * example, 5300 gives 500.
	 */
	private static int crash_step = 0;
	GameSurface surface = null;

	int mActivePointerId;

	/**
	 * Positions of the first and second touch pointers, read on each down event.
	 */
	private float mouse_dx = 0;
	private float mouse_dy = 0;
	private float mouse_dx2 = 0;
	private float mouse_dy2 = 0;
	private long down_time  = 0;
	public Car player;
	private CarResources carResources=null;
	/**
	 * Steering value written by onSensorChanged and passed to player.move on every frame; it is
	 * clamped to [-3, 3].
	 */
	private volatile double acc_rotate= 0;
	double acc_rotate_0=0;
	double acc_rotate_2=0;
	Context context;
	private GameThread gameThread;
	private SurfaceHolder holder;
	private Point screen_size;
	private Road road;	

	/**
	 * Horizontal range of the player, set in the constructor from the road width.
	 */
	public int min_x;
	public int max_x;
	public int width;
	public int height;
	/**
	 * Index of the 200 m block that traffic was last spawned for; -1 makes the first frame, at
	 * block 0, spawn.
	 */
	private long random_cycle_iterator=-1;

	private Bitmap road_simple ;
	private Bitmap gas;
	private Bitmap coin ;
	private Bitmap drag ;
	private Bitmap tree ;
	public List <Car> cars=new ArrayList <Car>();	
	/**
	 * Maps the award time in ms to the points awarded; each entry is drawn rising and fading and
	 * is removed after about 620 ms.
	 */
	private Hashtable <Long,Integer> points=new Hashtable <Long,Integer>();
	private Hashtable <Long,Integer> points_minus=new Hashtable <Long,Integer>();

	private Random rand= new Random();

	/**
	 * Screen y of the player car; it is also the offset that places traffic relative to the
	 * player.
	 */
	int car_y=0;

	/**
	 * Builds the centred player, the game thread and the surface callbacks, then loads and scales
	 * the bitmaps. getCarWidth, getCarHeight and onDraw read carResources, which is created in
	 * surfaceCreated, so they must not run before the surface exists.
	 */
	public GameSurface(Context context,Point screen_size) {
		super(context);
		this.context=context;
		this.screen_size=screen_size;


		width=screen_size.x;
		height=screen_size.y;

		player=new Car(this,5,0,25,0,0,0,width/2,1,true);


		surface=this;

		if (gameThread == null) {
			gameThread = new GameThread(this);
		}

		holder = getHolder();
		holder.addCallback(new SurfaceHolder.Callback() {

			// Stops the loop and joins the thread, retrying if the wait is interrupted. The
			// reference is then cleared so surfaceCreated builds a new thread, since a finished
			// Thread cannot be started again.
			public void surfaceDestroyed(SurfaceHolder holder) {
				boolean retry = true;
				gameThread.setRunning(false);
				while (retry) {
					try {
						gameThread.join();
						gameThread.interrupt();
						gameThread = null;
						retry = false;
					} catch (InterruptedException e) {
					}
				}
			}

			public void surfaceCreated(SurfaceHolder holder) {		
				carResources=new CarResources(surface); 
				if (gameThread == null) {
					gameThread = new GameThread(surface);
				}
				gameThread.setRunning(true);
				gameThread.start();			
			}

			public void surfaceChanged(SurfaceHolder holder, int format,int width, int height) {

			}
		});



		// A road tile is height/5.33 tall and 2.83 times that wide; a 480 px high screen gives a
		// 90 x 254 px tile.
		int road_height=(int) (screen_size.y/5.33);




		int road_width=(int) (road_height*2.83);
		road_simple=getResizedBitmap(BitmapFactory.decodeResource(getResources(),  R.drawable.road_simple),road_width,road_height);		
		// With width 800, height 480 and a 254 px road, min_x=400-127=273 and
		// max_x=400+127-48=479.
		min_x=width/2-road_width/2;
		max_x=width/2+road_width/2-height/10;



		gas=BitmapFactory.decodeResource(getResources(),  R.drawable.gas);
		// The coin is scaled to a fixed 25 x 25 px whatever the screen size.
		coin=getResizedBitmap(BitmapFactory.decodeResource(getResources(),  R.drawable.coin),25,25);
		drag=BitmapFactory.decodeResource(getResources(),  R.drawable.drag);
		tree=BitmapFactory.decodeResource(getResources(),  R.drawable.tree1);






	}	







	public Bitmap getResourceBitmap(int resource)
	{
		return BitmapFactory.decodeResource(getResources(),  resource);	

	}

	public long getDistance()
	{
		return player.s;
	}


	/**
	 * Scales without filtering; any exception is swallowed and null is returned instead.
	 */
	public static Bitmap getResizedBitmap(Bitmap srcBitmap,int newWidth, int newHeight) {
		Bitmap dstBitmap=null;
		try {
			dstBitmap = Bitmap.createScaledBitmap(srcBitmap, newWidth, newHeight, false);	
		}
		catch (Exception e)
		{

		}




		return dstBitmap;
	}

	
	/**
	 * i1 takes a random value in 65..264, and tree_iter counts 0..255, each time the right-hand
	 * tree passes 64 px above the top.
	 */
	int i1=0;
	int tree_iter=0;
	/**
	 * Draws the roadside trees tied to road tiles, then the speed and distance panel, the coin
	 * score and the fading +/- popups.
	 */
	private void drawInfo(Canvas canvas)
	{


		// Scroll offset within one road tile. With tile height 100 and s=250, scroll_offset=-50, so
		// start_y sits 50 px below the surface bottom and tiles step upward from there.
		int scroll_offset= (int)( (player.s)*-1 % road_simple.getHeight()); 

		// Index, modulo 10, of the lowest drawn tile. Trees sit where p+i2 is 5, 10 or 15, so they
		// scroll with their tile; with p=3 the left tree is on i2=2 and the right one on i2=7.
		int p=((int)(player.s/road_simple.getHeight()) )% 10; 

		int start_y=(holder.getSurfaceFrame().height())-scroll_offset;
		// Eight tiles are drawn above start_y; with road_height=height/5.33 that covers more than
		// the surface height even at the largest scroll offset.
		for (int i2=0; i2<8; i2++)
		{
			if (  p+i2 ==10)
			{
				if ((start_y-((road_simple.getHeight())*(i2)))<-(64))
				{
					Random r=new  Random();
					this.i1=  r.nextInt(200)+65;

					tree_iter++;
					tree_iter=tree_iter%256;
				}
				// The right tree overlaps the road edge by 30% of its width; the left tree below
				// sits 75% outside the left edge.
				canvas.drawBitmap(tree, width/2+getRoadWidth()/2-(int)(tree.getWidth()*0.3),  start_y-((road_simple.getHeight())*(i2))-50 ,null);
			}



			if (  p+i2 ==15 ||  p+i2 ==5  )
			{
				canvas.drawBitmap(tree, width/2-getRoadWidth()/2-(int)(tree.getWidth()*0.75),  start_y-((road_simple.getHeight())*(i2))-50 ,null);

			}

		}

		Paint bgPaint=new Paint();
		bgPaint.setColor(Color.argb(100,50,100,80));


		Paint mPaint = new Paint();
		mPaint.setTextSize(17.0f);
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.argb(255, 255, 255, 255));

		// The panel spans from x=10 to 10 px short of the left road edge.
		canvas.drawRoundRect(new RectF(10,81,width/2-road_simple.getWidth()/2-10,201), 10, 10,bgPaint);
		// Speed is shown as v*4.9 and distance as s/20 metres, the same unit preDraw uses.
		canvas.drawText((int)(player.v*4.9)+" km/H",20, 111,  mPaint);	
		canvas.drawText((int)(getDistance()/20)+" m",20,131, mPaint);
		Paint myPaint=new Paint();
		myPaint.setTextSize(30);
		myPaint.setFlags(Paint.FAKE_BOLD_TEXT_FLAG);



		myPaint.setColor(Color.argb(255, 245, 199, 17));
		myPaint.setAntiAlias(true);

		canvas.drawBitmap(coin,  20, 161, null);	
		boolean coin_draw=false;


		Enumeration<Long> e_point   = points.keys();


		// Hashtable key enumerations are not fail-fast, so removing the current key inside the
		// loop does not throw. opacity (elapsed ms / 20) drives fade, drift and size: at 400 ms it
		// is 20, giving alpha 155, the text 20 px lower and the score at size 25.
		while (e_point.hasMoreElements())
		{
			coin_draw=true;
			Long time= e_point.nextElement();
			int point= points.get(time);

			long cur_time=System.currentTimeMillis();
			int opacity=(int)(cur_time-time);
			opacity/=20;
			myPaint.setColor(Color.argb(255-opacity*5, 245, 199, 17));
			int point_x=width/2;
			// The popup is shifted a quarter road width right for 100 and left for 2000.
			if (point==100) point_x+=road_simple.getWidth()/4;
			if (point==2000) point_x-=road_simple.getWidth()/4;
			canvas.drawText(("+"+point),point_x,height-getCarHeight()/2+opacity,myPaint);
			myPaint.setColor(Color.argb(255, 245, 199, 17));
			myPaint.setTextSize((opacity/4+20));
			canvas.drawText(String.valueOf(total_point),50, 181,  myPaint);
			if (opacity>30) points.remove(time);

		}

		// With no popup live, the score is drawn at a fixed size; after passing 5000 with a zero
		// score, max_point is shown instead.
		if (!coin_draw)
		{
			myPaint.setTextSize(20);

			if (p5000 && total_point==0)
			{
				canvas.drawText(String.valueOf(max_point),50, 181,  myPaint);

			}
			else
			{
				canvas.drawText(String.valueOf(total_point),50, 181,  myPaint);

			}
		}


		// In the final state (p5000 and a zero score), penalty popups are not drawn.
		if (p5000 && total_point==0) return;


		Enumeration<Long> e_point_minus   = points_minus.keys();
		while (e_point_minus.hasMoreElements())
		{	
			Long time= e_point_minus.nextElement();
			int point= points_minus.get(time);
			long cur_time=System.currentTimeMillis();
			int opacity=(int)(cur_time-time);
			opacity/=20;
			myPaint.setColor(Color.argb(255-opacity*5, 255,0,0));
			int point_x=width/2-50;
			canvas.drawText(("-"+point),point_x,height/2+opacity+71,myPaint);
			if (opacity>30) points_minus.remove(time);
		}	
	}


	/**
	 * Spawns traffic only when the distance enters a new 200 m block; the engine sound is updated
	 * every frame.
	 */
	private void preDraw()
	{

		carResources.engine(-1);
		// spawn a new batch of traffic every 200 m
		if (  random_cycle_iterator !=  (getDistance()/20)/200 )
		{
			random_cycle_iterator=  (getDistance()/20)/200 ;

			// One car, plus one more every 20 blocks (4 km), capped at 4: blocks 0..19 give 1 and
			// blocks 20..39 give 2.
			int car_count=  (int)(random_cycle_iterator/20+ 1) ;

			if (car_count>4) car_count=4;

			for (int i=0; i<car_count ; i++)
			{
				int pos=rand.nextInt(1000)%2;

				// Same-direction cars go in lane 2 at speed 13..19 or lane 3 at 13..14. Their s is
				// queued behind the farthest car in that lane plus up to 999.
				int x_position= width/2 + road_simple.getWidth()/4*pos;
				int speed=	rand.nextInt(7);
				speed+=13;
				if (pos==1) speed= + rand.nextInt(2)+13;
				cars.add(new Car (this, rand.nextInt(7), 2+pos , speed,  getFarCarDistance(2+pos)+ rand.nextInt(1000),    speed/2,1, x_position,1,false ));
			}



			// Oncoming cars (vector -1) number car_count/2+1 and go left of centre: lane 0 at
			// speed 4..7 or lane 1 at 7..10.
			for (int i=0; i<car_count/2+1 ; i++)
			{
				int pos=rand.nextInt(1000)%2;
				int x_position= width/2 - road_simple.getWidth()/4*(pos+1) + road_simple.getWidth()/15;
				int speed=	rand.nextInt(4);
				speed+=7;
				if (pos==0) speed= rand.nextInt(4)+4;
				cars.add(new Car (this, rand.nextInt(7), pos , speed,  getFarCarDistance(pos)+ rand.nextInt(1000),    speed/2,1, x_position,-1,false ) );

			}

		}

	}

	public int getCarWidth()
	{

		return 	carResources.CAR_WIDTH;
	}


	public int getCarHeight()
	{

		return 	carResources.CAR_HEIGHT;
	}
	public int getRoadWidth()
	{

		return 	road_simple.getWidth();
	}


	/**
	 * Returns the largest s among cars in the lane, but never less than the player's distance plus
	 * the screen height, so new cars start beyond the existing queue.
	 */
	private long getFarCarDistance(int road_line)
	{
		Iterator<Car> icars = cars.iterator();
		long distance=getDistance()+height;

		while (icars.hasNext())
		{
			Car car = icars.next();		
			if (  car.road_line==road_line)
				if ( distance < car.s ) distance=car.s;			   		
		}
		return distance;
	}

	/**
	 * Returns the car directly ahead of c in its lane, or null. For lanes 2 and 3 that is the
	 * smallest s above c.s; for lanes 0 and 1, which run the other way, it is the largest s below
	 * c.s. The player also counts when its road_line or road_line_2 equals c's lane.
	 */
	public Car getNearestCar(Car c)
	{

		Iterator<Car> icars = cars.iterator();		
		Car nearest_car=null;	
		while (icars.hasNext())
		{
			Car car = icars.next();		
			if (c!=car)
			{
				if ( car.road_line >1 && car.road_line==c.road_line && (c.s < car.s))
				{
					if (nearest_car!=null)
					{
						if (nearest_car.s > car.s )
						{
							nearest_car = car;
						}


					}
					else
						nearest_car= car;
				}



				if ( car.road_line<=1 && car.road_line==c.road_line &&  (c.s > car.s))
				{
					if (nearest_car!=null)
					{
						if (nearest_car.s < car.s )
						{
							nearest_car = car;
						}


					}
					else
						nearest_car= car;
				}

			}


		}

		if(  c.road_line<=1 && c.s > player.s  &&  (player.road_line==c.road_line ||  player.road_line_2==c.road_line ))
		{
			if (nearest_car!=null)
			{
				if (nearest_car.s < player.s )
				{
					nearest_car = player;
				}
			}
			else
				nearest_car= player;


		}
		else 			
			if(  c.road_line>1 && c.s < player.s  &&  (player.road_line==c.road_line || player.road_line_2==c.road_line ))
			{
				if (nearest_car!=null)
				{
					if (nearest_car.s > player.s )
					{
						nearest_car = player;
					}


				}
				else
					nearest_car= player;

			}				



		return nearest_car;

	}


	/**
	 * The order of steps matters: traffic is spawned before any car moves, the road goes under the
	 * cars, and the overlay and buttons are drawn last so they sit on top.
	 */
	protected void onDraw(Canvas canvas) {
		preDraw();
		Bitmap screen=null;		

		// Final state: this frame is drawn into an off-screen bitmap, with a Road built for that
		// canvas, and is used at the end of onDraw.
		if (p5000 && total_point==0)
		{
			screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			canvas=new Canvas(screen);
			road=new Road(canvas,road_simple,this);	
		}


		canvas.drawColor(Color.argb(255,158,130,98));	
		Paint paint=new Paint();


		car_y=height/2 + getCarHeight();


		if (road==null) road=new Road(canvas,road_simple,this);	
		road.draw();






		player.move(acc_rotate,false);
		canvas.drawBitmap(carResources.getCar(player.model,player.rotate,player.vector,player.drag) ,  player.x_pos,  car_y,paint);	 	  	






		Iterator<Car> icars = cars.iterator();
		while (icars.hasNext())
		{
			Car car = icars.next();		

			car.move(0,true);
			car.checkCrash(player);			
			// Cars more than two screens behind, or same-direction cars more than 10000 ahead, are
			// removed through the iterator so the list can change mid-loop.
			if ( getDistance() - car.s > height*2 || (car.vector==1 &&  getDistance() - car.s <-10000  )) 
			{
				icars.remove();
			}
			else
			{
				// A car scores once, after it falls a car length behind the player, if it is in
				// lane 1..3 and has not crashed.
				if (car.road_line> 0 && car.s <player.s -carResources.CAR_HEIGHT && !car.crashed && !car.show_point )
				{
					// overtaking points by lane, higher when passing on the car's left
					car.show_point =true;
					// Lane 3 gives 100 and lane 2 gives 300, or 1000 if the player is to its left;
					// lane 1 gives 2000 only then. show_point is set even when the award is 0, so
					// the car never scores later.
					int point=0;
					if (car.road_line==3) point=100;
					if (car.road_line==2) 
					{
						point=300;
						if (player.x_pos<car.x_pos)
							point=1000;
					}


					if (car.road_line==1 && player.x_pos<car.x_pos)
					{
						point=2000;
					}

					if (point>0)
					{
						carResources.coin();					
						total_point+=point;
						if (total_point>=5000) p5000 =true;					
						// For example, reaching 5200 sets max_point to 5200 and crash_step to 500.
						if (p5000 && max_point <=total_point)
						{
							max_point=total_point;
							crash_step=(max_point/1000)*100;
						}
						points.put(System.currentTimeMillis(),point);
					}

				}
				// The screen y is distance - s + car_y, so a car 100 ahead sits 100 px above the
				// player; it is drawn only while between -CAR_HEIGHT and height, and VISIBLE
				// records which.
				if ( getDistance() - car.s+car_y >-carResources.CAR_HEIGHT && getDistance() - car.s+car_y< height)
				{
					canvas.drawBitmap(carResources.getCar(car.model,car.rotate,car.vector,car.drag) ,  car.x_pos,   getDistance() - car.s+car_y,paint);               	
					car.VISIBLE=true;
				}
				else
				{car.VISIBLE=false;}




			}
		}


		drawInfo(canvas);
		canvas.drawBitmap(gas, width-gas.getWidth()-10, height-gas.getHeight()-10  , paint);
		canvas.drawBitmap(drag, 10, height-drag.getHeight()-10  , paint);	

		// screen is only set in the final state: sound stops, a half-size copy goes to FileUpload
		// and the process exits.
		if (screen!=null)
		{
			sound_stop();
			new FileUpload( this,getResizedBitmap(screen,width/2, height/2));
			System.exit(0);

		}
	}





	/**
	 * Opens the URL through the stored context and resets MainActivity.page so the next onCreate
	 * shows the start screen.
	 */
	public void startURLActivity(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		context.startActivity(i);
		MainActivity.page=0;
	}

	/**
	 * After p5000, each real crash subtracts crash_step, floored at 0, and queues a red popup; a
	 * score of 0 triggers the final frame. The engine level is km/h divided by 6 either way, so
	 * 120 km/h gives 20.
	 */
	public void crash(boolean crash)
	{

		if (crash && p5000)
		{
			total_point-=crash_step;			
			if (total_point<0)			total_point=0;
			points_minus.put(System.currentTimeMillis(),crash_step);			
		}

		carResources.engine((int)(player.v*4.9)/6);

	}



	public void sound_stop() {

		if (carResources!=null)	carResources.sound_stop();

	}	

	public void onSensorChanged(SensorEvent event) {

		// on first reading, pick the axis with the smallest value as the steering axis
		if (acc_index==-1) 
		{
			acc_index=1;
			if (event.values[0]<=event.values[1] && event.values[0]<=event.values[2])
				acc_index=0;
			else
				if (event.values[1]<=event.values[0] && event.values[1]<=event.values[2])
					acc_index=1;
				else 
					if (event.values[2]<=event.values[0] && event.values[2]<=event.values[1])
						acc_index=2;
		}

		double rotate=event.values[acc_index];
		// Axis 0 is negated so that tilting the same way steers the same direction whichever axis
		// was picked.
		if (acc_index==0) rotate=rotate*-1.0;


		if (rotate>3) rotate=3;
		if (rotate<-3) rotate=-3;
		acc_rotate=rotate;

	}


	/**
	 * Gas is tested with the first pointer only; drag uses the first pointer when one finger is
	 * down and the second when two are.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		synchronized (getHolder()) {

			int action = MotionEventCompat.getActionMasked(event);
			switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN :
				// getX(1) throws when fewer than two pointers are down; the catch then uses the
				// single pointer for both positions.
				try{
					mouse_dx=event.getX(0);
					mouse_dy=event.getY(0);
					mouse_dx2=event.getX(1);
					mouse_dy2=event.getY(1);
				}catch (Exception e){
					mouse_dx=event.getX();
					mouse_dy=event.getY();
					mouse_dx2=event.getX();
					mouse_dy2=event.getY();							
				} 
				down_time= System.currentTimeMillis();
				// The hit box is the bottom-right corner where onDraw draws the gas button, 10 px
				// from the edges.
				if (( mouse_dx >width-gas.getWidth()-10 &&
						mouse_dy >height-gas.getHeight()-10 ) ) 
				{
					player.accelerate();
					carResources.engine((int)(player.v*4.9)/6);
					gas=BitmapFactory.decodeResource(getResources(),  R.drawable.gas_pressed);
				}
				else
				{
					carResources.engine(-2);
					gas=BitmapFactory.decodeResource(getResources(),  R.drawable.gas);
				}



				if ( ( event.getPointerCount()==1 &&  mouse_dx< drag.getWidth()+10 &&  mouse_dy>  height-drag.getHeight()-10)
						||   ( event.getPointerCount()==2 &&  mouse_dx2< drag.getWidth()+10 &&  mouse_dy2>  height-drag.getHeight()-10)) 
				{

					player.drag();				
					carResources.engine(-2);
					drag =BitmapFactory.decodeResource(getResources(),  R.drawable.drag_pressed);

				}
				else
				{
					drag =BitmapFactory.decodeResource(getResources(),  R.drawable.drag);

				}
				break;


			// Releasing any pointer resets both buttons and sets the player idling.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP :
				gas=BitmapFactory.decodeResource(getResources(),  R.drawable.gas);
				drag =BitmapFactory.decodeResource(getResources(),  R.drawable.drag);
				player.idling();
				carResources.engine(-2);

				break;



			}

			// Every event is consumed, so the surface keeps receiving the rest of the gesture.
			return true;
		}
	}

}
