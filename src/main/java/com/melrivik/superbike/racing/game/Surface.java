/*
 * Runs a tilt-steered road racing game on a SurfaceView, drawing menu, settings, game over and
 * play screens that all hang off one shared state field. The constructor loads bitmaps, sounds and
 * an interstitial ad and hooks the accelerometer. resume starts a game thread whose run loop calls
 * Step and then Draw once more than 25 ms have passed since the previous frame; pause stops that
 * thread and joins it. Touch and sensor callbacks write the flags, readings and state that Step
 * and Draw then read on the game thread. The first Draw reads the canvas size and calls
 * initialise, which scales every bitmap to the screen width.
 */
package com.melrivik.superbike.racing.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Random;

@SuppressLint("ViewConstructor")
public class Surface extends SurfaceView implements Runnable,View.OnTouchListener, View.OnClickListener,View.OnLongClickListener, SensorEventListener,AdListener {
	
	/**
	 * Gates the loop in run. It starts false, so frames are stepped and drawn only after resume
	 * sets it true and starts a thread; pause clears it to end that loop.
	 */
	boolean isRunning = false;
	/**
	 * Set at the end of initialise. Until then Draw only measures the canvas and runs initialise
	 * on the first valid frame.
	 */
	boolean initialised = false;
	Thread thread = null;
	SurfaceHolder ourholder;
	
	/**
	 * These stay -1 until the first Draw reads the canvas size. All layout is in fractions of
	 * these, and Step returns early in play while either is still -1.
	 */
	int width = -1;
	int height = -1;
	
	/**
	 * Accelerometer readings captured by the settings calibrate box. Steering uses sensory minus
	 * calibratey, so holding the captured tilt gives zero steering.
	 */
	float calibratex = 0;
	float calibratey = 0;
	Activity activity;
	Context context;
	/**
	 * Chooses the axis mapping in onSensorChanged. While false, sensorx takes values[0] and
	 * sensory takes -values[1].
	 */
	boolean default_lanscape=false;
	/**
	 * Latest tilt readings written by onSensorChanged. sensory drives the steering, the smoke
	 * direction and the calibrate dot.
	 */
	float sensorx;
	float sensory;

	/**
	 * Position and fade counter of the star shown when an obstacle passes for points. Step sets
	 * the counter to 20 and lifts the star 4 px per step, and Draw turns the counter into the
	 * star's alpha.
	 */
	float scorestar_x =100;
	float scorestar_y = 200;
	int scorestar_countdown = 0;
	/**
	 * carx is the horizontal centre of the car and cary is the top edge of its image, both in
	 * pixels.
	 */
	float carx;
	float cary = 400;
	float sensitivity = 5;
	/**
	 * Road scroll per step in pixels. It moves the street tiles and the obstacles, and it scales
	 * steering, so a slower car turns less.
	 */
	float car_speed = 0;
	/**
	 * Multiplier stored by obstacles_at_timeperiod on each spawn. Step turns it into the speed cap
	 * height*0.0025*max_speed.
	 */
	float max_speed = 1;
	/**
	 * Set to a reversed twentieth of itself when the car is pushed back from a side bound.
	 */
	float speedx;
	/**
	 * Parallel lists: index i in all three is one obstacle (centre x, centre y, type). Every add
	 * and every remove must touch all three together.
	 */
	ArrayList<Integer> obstaclex = new ArrayList<Integer>();
	ArrayList<Integer> obstacley = new ArrayList<Integer>();
	ArrayList<Integer> obstacletype = new ArrayList<Integer>();

	/**
	 * Images indexed by the obstacle type constants below; initialise scales them to 13% of the
	 * width.
	 */
	Bitmap[] obstacle_img = new Bitmap[16];

	/**
	 * Obstacle type ids, used as indexes into obstacle_img, obstacle_points, obstacle_speed and
	 * obstacle_lane.
	 */
	final int stone1_left = 0;
	final int blue_lane1_car = 1;
	final int blue_lane2_car = 2;
	final int red_lane1_car = 3;
	final int red_lane2_car = 4;
	final int tree1 = 5;
	final int star_lane1 = 6;
	final int silver_lane3 = 7;
	final int silver_lane4 = 8;
	final int pink_lane3 = 9;
	final int pink_lane4 = 10;
	final int star_lane3 = 11;
	final int stone2_left = 12;
	final int stone3_left = 13;
	final int stone2_right = 14;
	final int stone3_right = 15;

	/**
	 * Score per type. A positive value is earned when the obstacle scrolls off the bottom. A
	 * negative value is earned, negated to +10, by hitting the obstacle. Types left at 0, such as
	 * the stones and the tree, give nothing when passed and end the game on contact, as positive
	 * types do.
	 */
	int[] obstacle_points = new int[16];
	{
		obstacle_points[blue_lane1_car] = 2;
		obstacle_points[blue_lane2_car] = 2;

		obstacle_points[red_lane1_car] = 4;
		obstacle_points[red_lane2_car] = 4;

		obstacle_points[star_lane1] = -10;

		obstacle_points[silver_lane3] = 10;
		obstacle_points[silver_lane4] = 10;

		obstacle_points[pink_lane3] = 8;
		obstacle_points[pink_lane4] = 8;
		obstacle_points[star_lane3] = -10;
	}

	/**
	 * Speed per type relative to the road. Step moves an obstacle by car_speed minus this value
	 * times height*0.0005. At height 1000, 40 slows its descent by 20 px a step and -20 speeds it
	 * by 10; types left at 0 move with the road.
	 */
	int[] obstacle_speed = new int[16];
	{
		obstacle_speed[blue_lane1_car] = 40;
		obstacle_speed[blue_lane2_car] = 40;

		obstacle_speed[red_lane1_car] = 30;
		obstacle_speed[red_lane2_car] = 30;

		obstacle_speed[silver_lane3] = -20;
		obstacle_speed[silver_lane4] = -20;

		obstacle_speed[pink_lane3] = -1;
		obstacle_speed[pink_lane4] = -1;

	}

	/**
	 * Lane per type, read by create_obstacle. Types left at 0 use lane 0, the left verge from x 0
	 * to width/12.
	 */
	int[] obstacle_lane = new int[16];
	{
		obstacle_lane[blue_lane1_car] = 1;
		obstacle_lane[blue_lane2_car] = 2;

		obstacle_lane[red_lane1_car] = 1;
		obstacle_lane[red_lane2_car] = 2;

		obstacle_lane[tree1] = 5;

		obstacle_lane[star_lane1] = 1;

		obstacle_lane[silver_lane3] = 3;
		obstacle_lane[silver_lane4] = 4;

		obstacle_lane[pink_lane3] = 3;
		obstacle_lane[pink_lane4] = 4;

		obstacle_lane[star_lane3] = 3;

		obstacle_lane[stone2_right] = 5;
		obstacle_lane[stone3_right] = 5;
	}

	/**
	 * time counts play steps after the countdown, not milliseconds, and it selects the spawn
	 * window in handle_obstacles.
	 */
	int score = 0;
	int time = 0;

	/**
	 * Values of state; Step, Draw, onTouch and back each branch on it.
	 */
	final int menu = 0;
	final int play = 1;
	final int hiscores = 3;
	final int gameover = 4;
	final int settings = 5;

	int state = menu;
	/**
	 * paused freezes Step in play. levelstarted is false during the 3-2-1 countdown. instructions
	 * is true while the instruction card waits for a tap.
	 */
	boolean paused = false;
	boolean levelstarted = false;
	boolean instructions = false;

	/**
	 * start is the uptime when the countdown began. laststep is the uptime after the last Step and
	 * Draw, and run uses it to pace frames.
	 */
	long start;
	long now = SystemClock.uptimeMillis();
	long laststep;
	/**
	 * Seconds left on the pre-race countdown, computed by Step and drawn by Draw.
	 */
	int countdown;

	/**
	 * Best score read from the default shared preferences by loadscore.
	 */
	int hiscore;

	/**
	 * Fill and stroke paint pairs are drawn at the same spot, stroke first, to outline the text;
	 * initialise sets their fonts and sizes.
	 */
	Paint scoretext = new Paint();
	Paint stroke_scoretext = new Paint();
	Paint logotext = new Paint();
	Paint titletext = new Paint();
	Paint stroke_titletext = new Paint();
	Paint menutext = new Paint();
	Paint gameplaytext = new Paint();
	Paint semitrasparentwhite = new Paint();
	Paint trasparentblack = new Paint();
	Paint white = new Paint();
	Paint black = new Paint();
	Paint yellow_light = new Paint();
	Paint blue = new Paint();
	Paint starpaint = new Paint();

	Bitmap play_img;
	Bitmap settings_img;
	Bitmap highscores_img;
	Bitmap exit_img;
	/**
	 * Larger copies drawn while a finger is down on the matching button. initialise builds them
	 * from the already scaled normal images.
	 */
	Bitmap selected_play_img;
	Bitmap selected_settings_img;
	Bitmap selected_highscores_img;
	Bitmap selected_exit_img;
	Bitmap selected_home_img;
	Bitmap selected_speed_img;
	Bitmap home_img;
	Bitmap pause_img;
	Bitmap pause_play_img;
	Bitmap boost_img;
	Bitmap instruction_img;
	Bitmap street_img;
	Bitmap menu_street_img;
	/**
	 * unrotated_car_img is the source image. car_img is rebuilt by rotateCar on every step and is
	 * what Draw and the collision test use.
	 */
	Bitmap unrotated_car_img;
	Bitmap car_img;
	Bitmap smoke_img;
	Bitmap star_img;

	Bitmap sound_img;
	Bitmap sound_mute_img;
	Bitmap music_img;
	Bitmap music_mute_img;

	/**
	 * Top y of each stacked road tile. Step scrolls them down and moves any tile that falls below
	 * the screen to above the topmost one.
	 */
	float[] street_y;
	/**
	 * Pressed-button flags, set on ACTION_DOWN and all cleared on ACTION_UP. Draw uses them to
	 * show the selected images, and onspeed is also the held boost.
	 */
	boolean oncalibrate = false;
	boolean onplay = false;
	boolean onsettings = false;
	boolean onexit = false;
	boolean onhighscores = false;
	boolean onmenu = false;
	boolean onspeed = false;

	/**
	 * Toggled by the on-screen icons. sound_muted gates the SoundPool effects and music_muted
	 * gates starting the music player.
	 */
	boolean sound_muted=false;
	boolean music_muted=false;
	
	/**
	 * sound_score and sound_beep hold the SoundPool ids returned by load; each play call checks
	 * for a nonzero id first.
	 */
	SoundPool sp;
	int sound_score;
	int sound_beep;
	MediaPlayer music;
	/**
	 * Draw creates these on demand and they are released when no longer needed; null means no
	 * player is live.
	 */
	MediaPlayer boost_sound,crash_sound,enginerun;
	SensorManager sm;

	Sensor accelerometer;
	/**
	 * The 1-based index last picked into a type array. obstacles_at_timeperiod never picks the
	 * same index twice in a row, even across windows.
	 */
	int last_type = 0;
	/**
	 * Smoke emitter behind the car. It is made anew each time play starts and is stepped and drawn
	 * only in play.
	 */
	Particles smoke;
	
	//ADS
  private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	/**
	 * Interstitial loaded once in the constructor. It is shown from onReceiveAd and whenever the
	 * game over screen is left.
	 */
	private InterstitialAd interstitial;

	/**
	 * Makes this view its own touch, click and long-click listener and hooks the first
	 * accelerometer, if the device has one. It then starts loading the interstitial, decodes all
	 * bitmaps at their resource size and prepares the sounds and music.
	 */
	public Surface(Context context, Activity activity) {
		super(context);

	
		setOnTouchListener(this);
		setOnClickListener(this);
		setOnLongClickListener(this);
		
		sm = (SensorManager) context
				.getSystemService(context.SENSOR_SERVICE);
		// Without an accelerometer no listener is registered here, so sensorx and sensory stay 0
		// and steering stays at the calibrated zero.
		if (sm.getSensorList(Sensor.TYPE_ACCELEROMETER).size() != 0) {
			accelerometer = sm.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
			sm.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		}
		
		// The cast requires the passed context to be an Activity.
		interstitial = new InterstitialAd((Activity) context, AD_UNIT_ID);
		AdRequest adRequest = new AdRequest();
		interstitial.loadAd(adRequest);
		interstitial.setAdListener(this);

		// Decoded at resource size here. initialise rescales them once the canvas size is known.
		obstacle_img[stone1_left] = BitmapFactory.decodeResource(getResources(),
				R.drawable.stone1);
		obstacle_img[blue_lane1_car] = BitmapFactory.decodeResource(getResources(),
				R.drawable.car5);
		obstacle_img[blue_lane2_car] = BitmapFactory.decodeResource(getResources(),
				R.drawable.car5);
		obstacle_img[red_lane1_car] = BitmapFactory.decodeResource(getResources(),
				R.drawable.car2);
		obstacle_img[red_lane2_car] = BitmapFactory.decodeResource(getResources(),
				R.drawable.car2);
		obstacle_img[tree1] = BitmapFactory
				.decodeResource(getResources(), R.drawable.tree);
		obstacle_img[star_lane1] = BitmapFactory
				.decodeResource(getResources(), R.drawable.star);
		obstacle_img[silver_lane3] = BitmapFactory.decodeResource(
				getResources(), R.drawable.car4);
		obstacle_img[silver_lane4] = BitmapFactory.decodeResource(
				getResources(), R.drawable.car4);
		obstacle_img[pink_lane3] = BitmapFactory.decodeResource(getResources(),
				R.drawable.car3);
		obstacle_img[pink_lane4] = BitmapFactory.decodeResource(getResources(),
				R.drawable.car3);
		obstacle_img[star_lane3] = BitmapFactory
				.decodeResource(getResources(), R.drawable.star);
		obstacle_img[stone2_left] = BitmapFactory.decodeResource(getResources(),
				R.drawable.stone2);
		obstacle_img[stone3_left] = BitmapFactory.decodeResource(getResources(),
				R.drawable.stone3);
		obstacle_img[stone2_right] = BitmapFactory.decodeResource(getResources(),
				R.drawable.stone2);
		obstacle_img[stone3_right] = BitmapFactory.decodeResource(getResources(),
				R.drawable.stone3);

		play_img = BitmapFactory
				.decodeResource(getResources(), R.drawable.menu_play);
		settings_img = BitmapFactory.decodeResource(getResources(),
				R.drawable.menu_options);
		highscores_img = BitmapFactory.decodeResource(getResources(),
				R.drawable.menu_highscores);
		exit_img = BitmapFactory
				.decodeResource(getResources(), R.drawable.menu_exit);
		home_img = BitmapFactory
				.decodeResource(getResources(), R.drawable.menu_home);
		pause_img = BitmapFactory.decodeResource(getResources(), R.drawable.pause);
		pause_play_img = BitmapFactory.decodeResource(getResources(),
				R.drawable.pause_play);
		boost_img = BitmapFactory
				.decodeResource(getResources(), R.drawable.boost);
		instruction_img = BitmapFactory.decodeResource(getResources(),
				R.drawable.instruction);
		street_img = BitmapFactory.decodeResource(getResources(),
				R.drawable.street);
		menu_street_img = BitmapFactory.decodeResource(getResources(),
				R.drawable.menu_street);
		unrotated_car_img = BitmapFactory.decodeResource(getResources(),
				R.drawable.car1);
		smoke_img = BitmapFactory.decodeResource(getResources(),
				R.drawable.cloud);
		star_img = BitmapFactory
				.decodeResource(getResources(), R.drawable.star);
		sound_img = BitmapFactory.decodeResource(getResources(), R.drawable.sound);
		sound_mute_img = BitmapFactory.decodeResource(getResources(), R.drawable.sound_mute);
		music_img = BitmapFactory.decodeResource(getResources(), R.drawable.music);
		music_mute_img = BitmapFactory.decodeResource(getResources(), R.drawable.music_mute);
		
		// SoundPool limited to one stream on the music stream, so a new effect can cut off one
		// that is still playing.
		sp = new SoundPool(1,AudioManager.STREAM_MUSIC,0);
		sound_score = sp.load(activity, R.raw.score, 1);
		sound_beep = sp.load(activity, R.raw.beep, 1);
		// Lets the hardware volume keys adjust the stream the game plays on.
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		music = MediaPlayer.create(activity, R.raw.music);

		ourholder = getHolder();
		// The thread executes run, whose loop turns only while isRunning is true.
		thread = new Thread(this);
		thread.start();
		this.context = context;
		this.activity = activity;

	}

	/**
	 * Stores the tilt for the game thread to read. Each callback waits 16 ms and then copies two
	 * axes, negating the one stored as sensory.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		
		try {
			Thread.sleep(16);

		} catch (InterruptedException e2) {
			e2.printStackTrace();
		}
	
		if(default_lanscape==true){
			sensorx = event.values[1];
			sensory = -event.values[0];
		}
		
		else{
		sensory = -event.values[1];
		sensorx = event.values[0];
		}
		

	}

	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {

	}

	/**
	 * Buttons work in two phases. ACTION_DOWN sets the pressed flag for the button under the
	 * finger so Draw shows it enlarged. ACTION_UP clears every flag and then acts on the button
	 * under the lift point. Each hit test repeats the rectangle Draw uses for that button, centred
	 * on the same fractions of width and height, so moving a button means changing both places.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		try {
			// Delays handling of each touch event by 50 ms.
			Thread.sleep(50);

		} catch (InterruptedException e2) {
			e2.printStackTrace();
		}
		float touchx = event.getX();
		float touchy = event.getY();

		// Clearing all flags on a lift also ends boost, which lasts only while the finger stays
		// down.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			oncalibrate = false;
			onplay = false;
			onsettings = false;
			onexit = false;
			onhighscores = false;
			onmenu = false;
			onspeed = false;
			
			if(state==settings){
			
				// Calibrate box: the same rectangle as the white bar drawn in settings, width/2
				// wide and width/10 tall, centred on the screen. Lifting inside it stores the
				// current tilt as the zero point.
				if(intersect(width/2-width/4,height/2-width/20,width/2,width/10,(int)touchx, (int)touchy)){
							calibratex = sensorx;
							calibratey = sensory;
							if (sound_beep != 0 && sound_muted==false) {
								sp.play(sound_beep, 1, 1, 0, 0, 0);
							}
			    }
			  
			    if(intersect((int)(width*0.8f)-(home_img.getWidth()/2),(int)(height*0.85f-(home_img.getHeight()/2)),home_img.getWidth(),home_img.getHeight(),(int)touchx, (int)touchy)){
					 state=menu;
						if (sound_beep != 0 && sound_muted==false) {
							sp.play(sound_beep, 1, 1, 0, 0, 0);
						}
				 }
				
			}
			else if(state==hiscores){
					
				   if(intersect((int)(width*0.8f)-(home_img.getWidth()/2),(int)(height*0.85f-(home_img.getHeight()/2)),home_img.getWidth(),home_img.getHeight(),(int)touchx, (int)touchy)){
						 state=menu;
						 if (sound_beep != 0 && sound_muted==false) {
								sp.play(sound_beep, 1, 1, 0, 0, 0);
							}
            }
				    
				  }
		
			else if (state == menu) {
				// Play button: empties the obstacle lists, resets score, time and speed, and shows
				// the instruction card. rotateCar(0) has to run before cary is set, because cary
				// uses the new car_img height.
				if (intersect((int)(width*0.28f)-(play_img.getWidth()/2),(int)(height*0.63f-(play_img.getHeight()/2)),play_img.getWidth(),play_img.getHeight(),(int)touchx, (int)touchy)) {
					
					// i stays 0 while the size shrinks, so the loop removes the head until all
					// three lists are empty.
					for (int i = 0; i < obstaclex.size();) {
						obstaclex.remove(0);
						obstacley.remove(0);
						obstacletype.remove(0);

					}
					start = SystemClock.uptimeMillis();
					levelstarted = false;
					carx = width / 2;
					rotateCar(0);
					// The starting speed equals min_car_speed in Step, 2% of the height.
					car_speed = height * 0.02f;
					// Puts the car's top one and a half car heights above the bottom edge; Step
					// treats this as the resting line.
					cary =height-car_img.getHeight()*1.5f;
					instructions = true;
					score = 0;
					time = 0;
					// The first spawn replaces this, because obstacles_at_timeperiod stores its
					// speed argument in max_speed.
					max_speed = 1;
					smoke = new Particles(smoke_img, 1, 20, 180, 1, 1, 10);
					smoke.y=cary+unrotated_car_img.getHeight()/4;
					smoke.x=carx;
					state = play;	
					// A stopped MediaPlayer must be prepared again before start, so the old player
					// is released and a new one is created and looped.
					if(music_muted==false){
					music.release();
					music = MediaPlayer.create(activity, R.raw.music); 
					music.start();
					music.setLooping(true);
					}

					if (sound_beep != 0 && sound_muted==false) {
						sp.play(sound_beep, 1, 1, 0, 0, 0);
					}
				}
				// Highscores button: loadscore fills hiscore, and Draw opens the ranking screen on
				// its next frame.
				if (intersect((int)(width*0.77f)-(highscores_img.getWidth()/2),(int)(height*0.63f-(highscores_img.getHeight()/2)),highscores_img.getWidth(),highscores_img.getHeight(),(int)touchx, (int)touchy)) {
					state = hiscores;
					
					
				   loadscore();
				   
					if (sound_beep != 0 && sound_muted==false) {
						sp.play(sound_beep, 1, 1, 0, 0, 0);
					}
				}
				
				
				if(intersect((int)(width*0.28f)-(settings_img.getWidth()/2),(int)(height*0.85f-(settings_img.getHeight()/2)),settings_img.getWidth(),settings_img.getHeight(),(int)touchx, (int)touchy)){
					state = settings;
					if (sound_beep != 0 && sound_muted==false) {
						sp.play(sound_beep, 1, 1, 0, 0, 0);
					}
				}
				if (intersect((int)(width*0.77f)-(exit_img.getWidth()/2),(int)(height*0.85f-(exit_img.getHeight()/2)),exit_img.getWidth(),exit_img.getHeight(),(int)touchx, (int)touchy)) {
					System.exit(0);
					activity.finish();
					if (sound_beep != 0 && sound_muted==false) {
						sp.play(sound_beep, 1, 1, 0, 0, 0);
					}
				}
			
			}

			else if (state == play) {
				// The first tap after play starts dismisses the instructions and restarts the
				// countdown clock from now.
				if (instructions==true) {
					if (sound_beep != 0 && sound_muted==false) {
						sp.play(sound_beep, 1, 1, 0, 0, 0);
					}
					instructions = false;
					start = SystemClock.uptimeMillis();

				}
				else if(levelstarted==true){
					// The pause icon near the top right toggles pause. Music is stopped on pause,
					// so resuming needs a fresh player.
					if(intersect((int)((width*0.74f)-(pause_img.getWidth()/2)),(int)(pause_img.getHeight()*0.2f),pause_img.getWidth(),pause_img.getHeight(),(int)touchx, (int)touchy)) {
					  if (paused == true) {
						paused = false;
						if(music_muted==false){
						music.release();
						music = MediaPlayer.create(activity, R.raw.music); 
						music.start();
						music.setLooping(true);
						}
					} else {
						paused = true;	
						music.stop();
					}
					if (sound_beep != 0 && sound_muted==false) {
						sp.play(sound_beep, 1, 1, 0, 0, 0);
					}
				     }
					
				else if(paused == true){
					// While paused, a tap outside the pause icon also resumes the game.
					if (sound_beep != 0 && sound_muted==false) {
						sp.play(sound_beep, 1, 1, 0, 0, 0);
							}
					paused = false;
					if(music_muted==false){
					music.release();
					music = MediaPlayer.create(activity, R.raw.music); 
					music.start();
					music.setLooping(true);
					}
				}
					
				}

			} else if (state == gameover) {

				// Leaving the game over screen shows the interstitial. show_enter_highscore then
				// decides whether to open the entry screen and returns to the menu.
				interstitial.show();
				show_enter_highscore();

				if (sound_beep != 0 && sound_muted==false) {
					sp.play(sound_beep, 1, 1, 0, 0, 0);
				}

			}
		}

		// Press phase. It only sets pressed flags, except for the music and sound icons, which
		// toggle here on the press.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if(state==settings){
				
				  if(intersect(width/2-width/4,height/2-width/20,width/2,width/10,(int)touchx, (int)touchy)){
				         oncalibrate=true;
				    }
				   
				    if(intersect((int)(width*0.8f)-(home_img.getWidth()/2),(int)(height*0.85f-(home_img.getHeight()/2)),home_img.getWidth(),home_img.getHeight(),(int)touchx, (int)touchy)){
						 onmenu=true;
				  }
				 
			}
			else if(state==hiscores){		
				 if(intersect((int)(width*0.8f)-(home_img.getWidth()/2),(int)(height*0.85f-(home_img.getHeight()/2)),home_img.getWidth(),home_img.getHeight(),(int)touchx, (int)touchy)){
		           onmenu=true;
		       }
				    
				  }
			else if (state == menu) {
				
				if (intersect((int)(width*0.28f)-(play_img.getWidth()/2),(int)(height*0.63f-(play_img.getHeight()/2)),play_img.getWidth(),play_img.getHeight(),(int)touchx, (int)touchy)) {
					onplay = true;
						
				}
				if (intersect((int)(width*0.77f)-(highscores_img.getWidth()/2),(int)(height*0.63f-(highscores_img.getHeight()/2)),highscores_img.getWidth(),highscores_img.getHeight(),(int)touchx, (int)touchy)) {
					onhighscores=true;
						
				}
				if (intersect((int)(width*0.28f)-(settings_img.getWidth()/2),(int)(height*0.85f-(settings_img.getHeight()/2)),settings_img.getWidth(),settings_img.getHeight(),(int)touchx, (int)touchy)) {
					onsettings=true;	
				}
				if (intersect((int)(width*0.77f)-(exit_img.getWidth()/2),(int)(height*0.85f-(exit_img.getHeight()/2)),exit_img.getWidth(),exit_img.getHeight(),(int)touchx, (int)touchy)){
					onexit=true;
						
				}
			

			} else if (state == play) {
				 // Boost is held from this press until any lift clears onspeed.
				 if(intersect((int)(width*0.88f-(boost_img.getWidth()/2)),(int)(height*0.88f-(boost_img.getHeight()/2)),boost_img.getWidth(),boost_img.getHeight(),(int)touchx, (int)touchy)) {
					onspeed= true;
				 }
				
				 
				
			}
			
			// The music and sound icons sit in the top right on both the menu and play screens, at
			// 95% and 86% of the width.
			if(state==play||state==menu){
				if(intersect((int)((width*0.95f)-(music_mute_img.getWidth()/2)),(int)(music_mute_img.getHeight()*0.12f),music_mute_img.getWidth(),music_mute_img.getHeight(),(int)touchx, (int)touchy)){
					if(music_muted==true){
						music_muted=false;
						// Unmuting restarts the music only in play, and only if it is not already
						// playing; on the menu it stays silent until play starts.
						if(state==play){
							if(music.isPlaying()==false){
							music.release();
							music = MediaPlayer.create(activity, R.raw.music); 
							music.start();
							music.setLooping(true);	
							}
						}
					}
					else{
						music_muted=true;	
						music.stop();
					}
				}
				if(intersect((int)((width*0.86f)-(sound_mute_img.getWidth()/2)),(int)(sound_mute_img.getHeight()*0.12f),sound_mute_img.getWidth(),sound_mute_img.getHeight(),(int)touchx, (int)touchy)){
					sound_muted=!sound_muted;
				}
			}
			
		}

		return true;
	}

	/**
	 * Kept empty. onTouch returns true for every event, which keeps the view from turning those
	 * touches into clicks or long clicks.
	 */
	@Override
	public void onClick(View v) {

	}

	public boolean onLongClick(View v) {

		return false;
	}

	/**
	 * Handles the back key for each screen. Play, settings and hiscores return to the menu with a
	 * beep, the menu ends the app, and game over acts like a tap on the game over screen.
	 */
	public void back() {
		if (state == play) {

			// Leaving play this way keeps the obstacles and the score; pressing Play again resets
			// them.
			music.stop();
			state = menu;
			if (sound_beep != 0 && sound_muted==false) {
				sp.play(sound_beep, 1, 1, 0, 0, 0);
			}
		} else if (state == settings) {
			state = menu;
			if (sound_beep != 0 && sound_muted==false) {
				sp.play(sound_beep, 1, 1, 0, 0, 0);
			}

		} else if(state==hiscores){
			state=menu;
			if (sound_beep != 0 && sound_muted==false) {
				sp.play(sound_beep, 1, 1, 0, 0, 0);
			}
		}
		else if (state == menu) {
			System.exit(0);
			activity.finish();
		} else if (state == gameover) {

			interstitial.show();
			show_enter_highscore();

			if (sound_beep != 0 && sound_muted==false) {
				sp.play(sound_beep, 1, 1, 0, 0, 0);
			}
		}

	}
	
	/**
	 * Reads the single best score stored under the key "score" in the app's default shared
	 * preferences, or 0 when none is saved.
	 */
	public void loadscore(){

	     hiscore = PreferenceManager.getDefaultSharedPreferences(
							     context.getApplicationContext()).getInt(
							     "score", 0);
	}
	/**
	 * Overwrites the stored best with the current score without comparing the two; commit writes
	 * synchronously.
	 */
	public void savescore(){
		
		SharedPreferences hiscores = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
				SharedPreferences.Editor hiscores_editor = hiscores.edit();
				hiscores_editor.putInt("score", score);
				hiscores_editor.commit();
	}
	/**
	 * Opens the entry screen only when the current score beats the stored best, passing the score
	 * as the "score" extra. Either way it ends on the menu with score reset to 0.
	 */
	public void show_enter_highscore() {
		loadscore();
		if (score > hiscore) {

			Class<?> classtostart;

			try {
				// The activity class is looked up by name inside the app's package. If it is not
				// found, the exception is printed and no screen opens.
				classtostart = Class.forName(context.getPackageName()
						+ ".EnterHiscore");
				Intent intenetstart = new Intent(context, classtostart)
						.putExtra("score", score);
				context.startActivity(intenetstart);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}

		}

		state = menu;
		score = 0;
	}

	/**
	 * Adds one obstacle of the given type 100 px above the top edge. Its centre x is picked at
	 * random inside a band width/12 wide for its lane. Lanes 0 to 5 start at 0, width/6, width/3,
	 * width/2, 2width/3 and 11width/12; at width 720, lane 1 gives x from 120 to 179. Every type's
	 * lane must be 0 to 5, since any other value adds no x and the parallel lists would fall out
	 * of step.
	 */
	public void create_obstacle(int type) {
		obstacley.add(-100);
		if (obstacle_lane[type] == 0) {

			obstaclex.add(new Random().nextInt(width / 12));
		}

		if (obstacle_lane[type] == 1) {
			obstaclex
					.add(width / 6 + (new Random().nextInt(width / 12)));

		}
		if (obstacle_lane[type] == 2) {
			obstaclex.add(width * 1 / 3
					+ (new Random().nextInt(width / 12)));

		}
		if (obstacle_lane[type] == 3) {
			obstaclex.add(width * 1 / 2
					+ (new Random().nextInt(width / 12)));

		}
		if (obstacle_lane[type] == 4) {
			obstaclex.add(width * 2 / 3
					+ (new Random().nextInt(width / 12)));

		}
		if (obstacle_lane[type] == 5) {
			obstaclex.add(width * 11 / 12+ (new Random().nextInt(width / 12)));

		}

		obstacletype.add(type);

	}

	/**
	 * Strict test, so a point on the rectangle's edge counts as outside. The width and height
	 * parameters shadow the view's fields here.
	 */
	public boolean intersect(int x, int y, int width, int height, int pointx, int pointy) {

		if (pointx > x && pointy > y && pointx < x + width && pointy < y + height) {
			return true;
		}
		return false;
	}

	/**
	 * Builds both boxes as Rects. Rect.intersect is true only when they overlap with positive
	 * area, so boxes that merely touch do not collide. It also shrinks box1 to the overlap, but
	 * both Rects are local.
	 */
	public boolean checkcollision(int box1x, int box1y, int width1, int height1,
			int box2x, int box2y, int width2, int height2) {

		Rect box1 = new Rect(box1x, box1y, box1x + width1, box1y + height1);
		Rect box2 = new Rect(box2x, box2y, box2x + width2, box2y + height2);

		if (box1.intersect(box2)) {
			return true;
		}

		return false;
	}

	/**
	 * Spawns from the given types while time lies in [starttime, endtime), or from starttime
	 * onward when endtime is -1. A spawn happens when time is a multiple of 100 -
	 * generation_frequency, so 70 spawns every 30 steps and 80 every 20. The car_speed parameter
	 * shadows the field and is stored in max_speed, which sets the speed cap from then on.
	 */
	public void obstacles_at_timeperiod(int starttime, int endtime,
			int[] obstacletypes, int generation_frequency, int car_speed) {

		if (((time >= starttime) && (endtime == -1))
				|| ((time >= starttime) && (time < endtime))) {
			if (time % (100 - generation_frequency) == 0) {

				int type;
				do {
					// Picks a 1-based index into obstacletypes and retries while it equals
					// last_type. Every array passed holds more than one entry, so the retry ends.
					type = (int) (Math.random() * obstacletypes.length) + 1;
				} while (type == last_type);
				last_type = type;
				create_obstacle(obstacletypes[type - 1]);
				max_speed = car_speed;
			}

		}

	}

	/**
	 * Spawn schedule by step count. The ranges do not overlap, so at most one window spawns per
	 * step, and from step 10000 on the last window stays active. The listed types decide lanes and
	 * speeds. The last argument sets max_speed: 8 until step 4000, 10 until step 10000, then 15.
	 */
	public void handle_obstacles() {

		obstacles_at_timeperiod(0, 500, new int[] { blue_lane1_car, blue_lane2_car,
				pink_lane3, pink_lane4, stone2_right, tree1, stone2_left,
				stone3_right }, 70, 8);
		obstacles_at_timeperiod(500, 1000, new int[] { blue_lane1_car,
				red_lane2_car, pink_lane3, pink_lane4, star_lane1, stone2_left,
				stone3_right }, 80, 8);
		obstacles_at_timeperiod(1000, 2000, new int[] { red_lane1_car,
				red_lane2_car, pink_lane4, star_lane3, stone2_right, tree1,
				stone2_left }, 80, 8);
		obstacles_at_timeperiod(2000, 3000, new int[] { red_lane1_car,
				red_lane2_car, pink_lane4, pink_lane3, star_lane3, stone2_right,
				tree1, stone2_left, stone3_right }, 80, 8);
		obstacles_at_timeperiod(3000, 4000, new int[] { blue_lane1_car,
				red_lane2_car, silver_lane4, pink_lane3, star_lane3, star_lane1,
				stone2_right, tree1, stone2_left }, 80, 8);
		obstacles_at_timeperiod(4000, 5000, new int[] { red_lane1_car,
				red_lane2_car, silver_lane4, silver_lane3, star_lane3,
				stone2_right, tree1, stone2_left }, 80, 10);
		obstacles_at_timeperiod(5000, 6000, new int[] { red_lane1_car,
				red_lane2_car, silver_lane4, silver_lane3, stone2_right, tree1,
				stone2_left }, 80, 10);
		obstacles_at_timeperiod(6000, 7000, new int[] { red_lane1_car,
				red_lane2_car, pink_lane4, pink_lane3, star_lane3, stone2_right,
				tree1, stone2_left }, 80, 10);
		obstacles_at_timeperiod(7000, 8000, new int[] { blue_lane1_car,
				red_lane2_car, silver_lane4, pink_lane3, stone2_right, tree1,
				stone2_left }, 80, 10);
		obstacles_at_timeperiod(8000, 9000, new int[] { red_lane1_car,
				red_lane2_car, silver_lane4, silver_lane3, star_lane1,
				stone2_right, tree1, stone2_left }, 80, 10);
		obstacles_at_timeperiod(9000, 10000, new int[] { red_lane1_car,
				red_lane2_car, silver_lane4, silver_lane3, star_lane1,
				star_lane3, stone2_right, tree1, stone2_left, stone3_right },
				80, 10);
		obstacles_at_timeperiod(10000, -1, new int[] { red_lane1_car,
				red_lane2_car, silver_lane4, silver_lane3, star_lane1,
				star_lane3, stone2_right, tree1, stone2_left, stone3_right },
				80, 15);

	}

	/**
	 * Rebuilds car_img as a transparent canvas sized from the rotation and draws the source car on
	 * it, rotated by angle degrees about the centre. Height is the source height times |cos| plus
	 * 20% of it. Width is the source height times |sin| plus 90% of the source width. A term that
	 * truncates to zero falls back to the source size, so at angle 0 the image is the source width
	 * by 1.2 times the source height.
	 */
	public void rotateCar(float angle) {
		Paint paint = new Paint();

		paint.setAntiAlias(true);

		// A blank 5×5 ARGB bitmap scaled up to the target size gives a transparent canvas to draw
		// on.
		Bitmap blank = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
		int bitmapheight;
		int bitmapwidth;

		if (((int) (unrotated_car_img.getHeight() * Math.abs(Math.cos(angle
				* Math.PI / 180))))!=0){
			bitmapheight=(int) ((unrotated_car_img.getHeight() * Math.abs(Math
					.cos(angle * Math.PI / 180)))+(unrotated_car_img.getHeight()*0.2f));
					
		}
		else{
			bitmapheight=unrotated_car_img.getHeight();

		}
				
		if (((int) (unrotated_car_img.getHeight() * Math.abs(Math.sin(angle
				* Math.PI / 180)))!=0)){
			bitmapwidth=(int) ((unrotated_car_img.getHeight() * Math.abs(Math
					.sin(angle * Math.PI / 180)))+(unrotated_car_img.getWidth()*0.9f));
		}
			
		
		else{
			bitmapwidth = unrotated_car_img.getWidth();
		}
					
		
				
		car_img = Bitmap.createScaledBitmap(blank, bitmapwidth, bitmapheight, true);
		Canvas canvas = new Canvas(car_img);
		canvas.rotate(angle, car_img.getWidth() / 2, car_img.getHeight() / 2);
		canvas.drawBitmap(unrotated_car_img,
				car_img.getWidth() / 2 - unrotated_car_img.getWidth() / 2,car_img.getHeight()/2-unrotated_car_img.getHeight()/2, paint);

		canvas.rotate(-angle, car_img.getWidth() / 2, car_img.getHeight() / 2);

	}

	/**
	 * Scales every bitmap to a fraction of the width while keeping its aspect ratio (new height =
	 * new width / old width × old height). It then builds the road tile positions, loads the font,
	 * sets all paints and marks the view initialised. It runs once, from the first Draw.
	 */
	public void initialise() {

		for (int i = 0; i < obstacle_img.length; i++) {
			obstacle_img[i] = Bitmap.createScaledBitmap(obstacle_img[i],
					(int) (width * 0.13f), (int) (((width * 0.13f) / obstacle_img[i]
									.getWidth()) * obstacle_img[i].getHeight()), true);

		}
		play_img = Bitmap.createScaledBitmap(play_img,(int) (width * 0.4f), (int) (((width * 0.4f) / play_img
								.getWidth()) * play_img
								.getHeight()), true);
		settings_img = Bitmap.createScaledBitmap(settings_img, (int) (width * 0.4f), (int) (((width * 0.4f) / settings_img.getWidth())* settings_img
								.getHeight()), true);
		highscores_img= Bitmap.createScaledBitmap(highscores_img, (int) (width * 0.4f), (int) (((width * 0.4f)/highscores_img.getWidth())*highscores_img.getHeight()), true);
		exit_img = Bitmap.createScaledBitmap(exit_img,
				(int) (width * 0.4f),
				(int) (((width * 0.4f) / exit_img.getWidth()) * exit_img
						.getHeight()), true);
		home_img = Bitmap.createScaledBitmap(home_img,
				(int) (width * 0.4f),
				(int) (((width * 0.4f) / home_img.getWidth()) * home_img
						.getHeight()), true);
		// Selected images are made from the already scaled normal images, at half the width
		// instead of 0.4.
		selected_play_img = Bitmap.createScaledBitmap(play_img,
				(int) (width * 0.5f),
				(int) (((width * 0.5f) / play_img.getWidth()) * play_img
						.getHeight()), true);
		selected_settings_img = Bitmap.createScaledBitmap(settings_img,(int) (width * 0.5f),(int) (((width * 0.5f) / settings_img.getWidth()) * settings_img.getHeight()), true);
		selected_highscores_img = Bitmap.createScaledBitmap(highscores_img, (int) (width * 0.5f),(int) (((width * 0.5f)/highscores_img.getWidth())*highscores_img.getHeight()), true);
		selected_exit_img = Bitmap.createScaledBitmap(exit_img,
				(int) (width * 0.5f),
				(int) (((width * 0.5f) / exit_img.getWidth()) * exit_img
						.getHeight()), true);
		selected_home_img = Bitmap.createScaledBitmap(home_img,
				(int) (width * 0.5f),
				(int) (((width * 0.5f) / home_img.getWidth()) * home_img
						.getHeight()), true);
		boost_img = Bitmap.createScaledBitmap(boost_img,
				(int) (width * 0.1f),
				(int) (((width * 0.1f) / boost_img.getWidth()) * boost_img.getHeight()), true);
		selected_speed_img = Bitmap.createScaledBitmap(boost_img, (int) (width * 0.13f),(int) (((width * 0.13f)/boost_img.getWidth())*boost_img.getHeight()), true);
		pause_img = Bitmap.createScaledBitmap(pause_img,
				(int) (width * 0.07f),
				(int) (((width * 0.07f) / pause_img.getWidth()) * pause_img
						.getHeight()), true);
		pause_play_img = Bitmap.createScaledBitmap(pause_play_img,(int) (width * 0.07f),(int) (((width * 0.07f) / pause_play_img.getWidth()) * pause_play_img.getHeight()), true);
		smoke_img = Bitmap.createScaledBitmap(smoke_img, (int) (width * 0.02f),(int) (((width * 0.02f)/smoke_img.getWidth())*smoke_img.getHeight()), true);
		instruction_img = Bitmap.createScaledBitmap(instruction_img, (int) (width * 0.25f),(int) (((width * 0.25f) / instruction_img.getWidth()) * instruction_img.getHeight()), true);
		sound_img = Bitmap.createScaledBitmap(sound_img, (int) (width * 0.09f),(int) (((width * 0.09f)/sound_img.getWidth())*sound_img.getHeight()), true);
		sound_mute_img = Bitmap.createScaledBitmap(sound_mute_img, (int) (width * 0.09f),(int) (((width * 0.09f)/sound_mute_img.getWidth())*sound_mute_img.getHeight()), true);
		music_img = Bitmap.createScaledBitmap(music_img, (int) (width * 0.09f),(int) (((width * 0.09f)/music_img.getWidth())*music_img.getHeight()), true);
		music_mute_img = Bitmap.createScaledBitmap(music_mute_img, (int) (width * 0.09f),(int) (((width * 0.09f)/music_mute_img.getWidth())*music_mute_img.getHeight()), true);
		star_img = Bitmap.createScaledBitmap(star_img, (int) (width * 0.1f),(int) (((width * 0.1f)/star_img.getWidth())*star_img.getHeight()), true);
		street_img = Bitmap.createScaledBitmap(street_img,width, (int) (((width*1f)/street_img.getWidth())*street_img.getHeight()), true);
        // The menu background is scaled to the full height. Draw tiles it across the screen using
        // width/imageWidth + 1 copies.
        menu_street_img = Bitmap.createScaledBitmap(menu_street_img,(int)((height*1f/menu_street_img.getHeight())*menu_street_img.getWidth()), (int) (height*1f), true);
		unrotated_car_img=Bitmap.createScaledBitmap(unrotated_car_img, (int) (width * 0.13f),(int) (((width * 0.13f) /unrotated_car_img.getWidth()) * unrotated_car_img.getHeight()), true);
		
		
		// Enough tiles to cover the height plus two, stacked from one tile above the top. At
		// height 1000 and tile height 400 that is 4 tiles, at -400, 0, 400 and 800.
		street_y = new float[(height / street_img.getHeight()) + 2];
		for (int y = 0; y < street_y.length; y++) {
			street_y[y] = (y * street_img.getHeight())	- street_img.getHeight();
		}
		
     	// Loads forte.ttf from the app assets; all text paints share this typeface.
     	Typeface FORTE = Typeface.createFromAsset(context.getAssets(),
				"forte.ttf");
		
	    scoretext.setARGB(255, 222, 222, 222);
		scoretext.setTypeface(FORTE);
		scoretext.setTextSize(fontpercent_screenheight(8));
		scoretext.setAntiAlias(true);

		stroke_scoretext.setARGB(255, 40, 40, 40);
		stroke_scoretext.setTypeface(FORTE);
		stroke_scoretext.setTextSize(fontpercent_screenheight(8));
		stroke_scoretext.setAntiAlias(true);
		stroke_scoretext.setStyle(Paint.Style.STROKE);
		stroke_scoretext.setStrokeWidth(4);

		titletext.setTypeface(FORTE);
		titletext.setARGB(255, 230, 230, 230);
		titletext.setTextSize(fontpercent_screenheight(10));
		titletext.setAntiAlias(true);

		
		stroke_titletext.setTypeface(FORTE);
		stroke_titletext.setTextSize(fontpercent_screenheight(10));
		stroke_titletext.setARGB(255, 0, 0, 0);
		stroke_titletext.setStyle(Paint.Style.STROKE);
		stroke_titletext.setStrokeWidth(4);
		stroke_titletext.setAntiAlias(true);

	
		menutext.setTypeface(FORTE);
		menutext.setARGB(255, 222, 222, 222);
		menutext.setTextSize(fontpercent_screenheight(7));
		menutext.setStyle(Paint.Style.FILL_AND_STROKE);
		menutext.setStrokeWidth(1);
		menutext.setAntiAlias(true);
		gameplaytext.setTypeface(FORTE);
		gameplaytext.setAntiAlias(true);
		gameplaytext.setTextSize(fontpercent_screenheight(10));
		gameplaytext.setARGB(255, 222, 222, 222);
		semitrasparentwhite.setARGB(80, 222, 222, 222);
		trasparentblack.setARGB(150, 0, 0, 0);
		yellow_light.setARGB(150, 255, 218, 94);
		blue.setARGB(255, 38, 134, 181);
		black.setARGB(255, 40, 40, 40);
		white.setARGB(255, 222, 222, 222);

		initialised = true;

	}

	/**
	 * Spins while running. Each pass checks that the surface is valid and, once more than 25 ms
	 * have passed since the last frame ended, steps the game, draws into a locked canvas and posts
	 * it. The loop does not sleep between frames.
	 */
	@Override
	public void run() {
		while (isRunning) {

			if (ourholder.getSurface().isValid()) {

				now = SystemClock.uptimeMillis();

				if (now - laststep > 25) {
					Step();
					Canvas canvas = ourholder.lockCanvas();
					Draw(canvas);
					ourholder.unlockCanvasAndPost(canvas);

					// Timed after posting, so the 25 ms gap runs from the end of one frame to the
					// start of the next.
					laststep = SystemClock.uptimeMillis();
				}

			}
		}

	}

	/**
	 * Advances play by one tick: countdown, then speed, steering and position, road scroll,
	 * spawning, obstacle movement, scoring and collisions, and the score star fade. Outside play,
	 * while paused or while the instructions show, it changes nothing.
	 */
	public void Step() {

		if ((state == play) && (instructions == false) && (paused == false)) {
			if (levelstarted == false) {
				now = SystemClock.uptimeMillis();
				// Shows 3, 2, 1 as whole seconds since start. levelstarted flips once the value
				// reaches 0, also when a pause outlasted the countdown and it is already below 0.
				countdown = 3 - ((int) ((now - start) / 1000));

				if (countdown <= 0) {
					levelstarted = true;
				}

			} else {
				// Guards the arithmetic below until Draw has measured the canvas.
				if ((width == -1) || (height == -1)) {
					return;
				}
				
				// At height 1000 and max_speed 8 the cap is 20 px a step, or 30 while boosting.
				// min_car_speed is also 20 at that height.
				float max_car_speed=(height*0.0025f)*max_speed;
				if(onspeed==true)	max_car_speed*=	1.5f;
				float min_car_speed=height * 0.02f;
				// The smoke follows a point 70% of the way down the car image. Its speed and
				// particle_life are 40 and 5 during boost, 10 and 7 otherwise, and its direction
				// is 180 plus five times sensory.
				smoke.step(carx, cary+car_img.getHeight()*0.7f);
				smoke.speed= (onspeed==true)?40:10;
				smoke.particle_life= (onspeed==true)?5:7;
				smoke.particle_direction=(int)(5*sensory)+180;
				// Steering step: height × tilt offset × 0.007, scaled by car_speed over height/15
				// (integer division). At height 1000, offset 1 and car_speed 20 that is 7 × 20/66
				// ≈ 2.1 px, and the same number becomes the rotation angle in degrees.
				float deltax = (height) * (sensory - calibratey)	* 0.007f;
				if(onspeed==true) deltax*=1.0008f;
				deltax = deltax * (car_speed / (height / 15));
                  // The bounds keep the car between 18% and 75% of the width. They are checked
                  // before this step's deltax is added, so the car can sit past a bound for one
                  // step.
                  if (carx> width * 0.75f){
					speedx=-Math.abs(speedx/20);
					carx=width * 0.75f;
			      }
				if (carx< width * 0.18f){
					speedx = Math.abs(speedx / 20); 
					carx=width * 0.18f;
			      }
				
				rotateCar(deltax);

				// Vertical drift. Above the resting line the car sinks about 1 px a step, or rises
				// about 1 while boosting; within one car height of the top it sinks 1.91. At or
				// below the line it stays put, or rises 1.002 while boosting.
				if(cary<(height-car_img.getHeight()*1.5f)){
					if(cary>car_img.getHeight()) 
					cary=cary+(onspeed==true?-1.001f:1.01f); 
					else
						cary=cary+1.91f;
				}
					else
						cary=cary-(onspeed==true?1.002f:0f);
				
				// Boost adds 2 px a step until the cap is reached.
				if(car_speed<max_car_speed){
					car_speed=car_speed+(onspeed==true?2:0);
				}
				
				carx = carx+deltax;
				
				// Steering harder than height*0.007 per step takes a tenth of the excess off the
				// speed, but only while the speed is above min_car_speed.
				if(car_speed>min_car_speed){
					if(((height*0.007f)-Math.abs(deltax))<0){
						car_speed=car_speed+(((height*0.007f)-Math.abs(deltax))/10);
					}
				
				}
				if(car_speed<max_car_speed){
					// Steering more gently than height*0.007 per step adds a tenth of the margin.
					// At height 1000, deltax 3 adds 0.4 per step.
					if(((height*0.007f)-Math.abs(deltax))>0){
						car_speed=car_speed+(((height*0.007f)-Math.abs(deltax))/10);
					}
				
				}
				

				for (int y = 0; y < street_y.length; y++) {
					// Boost adds 1 px to the road scroll on top of the speed.
					street_y[y] = (street_y[y] + car_speed+(onspeed==true?1:0));
					
				}

				for (int y = 0; y < street_y.length; y++) {
					// A tile that has scrolled past the bottom moves to one tile above the current
					// topmost, so the tiles stay contiguous.
					if (street_y[y] > height) {
						float temp_min = 100000;
						for (int z = 0; z < street_y.length; z++) {
							if (street_y[z] < temp_min) {
								temp_min = street_y[z];

							}
						}
						street_y[y] = temp_min - street_img.getHeight();
					}
				}

				// time advances before spawning, so the first check sees 1. With frequency 70 the
				// first obstacle appears at step 30.
				time++;
				handle_obstacles();

				// Moves each obstacle by the road speed minus its own speed. An obstacle more than
				// 100 px below the screen is scored if its points are positive and then removed;
				// otherwise a hit with the car is resolved. i is decremented after each removal so
				// the item that shifts into slot i is not skipped.
				for(int i=0; i<=obstaclex.size()-1; i++){
					obstacley.set(i, (int)(obstacley.get(i)+car_speed-(obstacle_speed[obstacletype.get(i)]*height*0.0005f)));
					if (obstacley.get(i) > (height+100)) {

						if (obstacle_points[obstacletype.get(i)] > 0) {
							score = score +obstacle_points[obstacletype.get(i)];
							
							if (sound_score != 0 && sound_muted==false) {
								sp.play(sound_score, 1, 1, 0, 0, 0);
							}
							scorestar_countdown = 20;
							// The star starts at the obstacle's x minus half its image width, just
							// above the bottom edge.
							scorestar_x = obstaclex.get(i)-(obstacle_img[obstacletype.get(i)].getWidth()/2);
							scorestar_y = height - (height / 30);

						}

						obstaclex.remove(i);
						obstacley.remove(i);
						obstacletype.remove(i);
						i--;

					} 
					else if(checkcollision(obstaclex.get(i)-(obstacle_img[obstacletype.get(i)].getWidth()/2), obstacley.get(i)-(obstacle_img[obstacletype.get(i)].getHeight()/2), obstacle_img[obstacletype.get(i)].getWidth(), obstacle_img[obstacletype.get(i)].getHeight(), (int)carx-(car_img.getWidth()/4), (int)cary, car_img.getWidth()/2, car_img.getHeight()/2)==true){
						// A hit uses the car box covering the middle half of car_img's width and
						// its top half from cary, and the obstacle image centred on its x and y.
						// Hitting a star (negative points) adds 10 and removes it; any other type
						// ends the game and stops the music.
						if (obstacle_points[obstacletype.get(i)] < 0) {
							score = score -obstacle_points[obstacletype.get(i)];
							
							if (sound_score != 0 && sound_muted==false) {
								sp.play(sound_score, 1, 1, 0, 0, 0);
							}
						} else {
							state = gameover;
							music.stop();
							// Draw plays one crash sound per game over; the last one's player goes.
							if (crash_sound != null) crash_sound.release();
							crash_sound = null;
						}
						obstaclex.remove(i);
						obstacley.remove(i);
						obstacletype.remove(i);
						i--;

					}
			}
			// The star rises 4 px a step while it fades. Draw's alpha runs from 242 down to 12
			// over 19 frames.
			if(scorestar_countdown>0){
				scorestar_countdown--;
				scorestar_y=scorestar_y-4;
			}

			}

		}


	}

	/**
	 * Paints one frame for the current state. The first call only records the canvas size and runs
	 * initialise, drawing nothing. The menu, play and hiscores screens also set the visibility of
	 * the view whose tag is the Integer 9, posting the change to the UI thread because Draw runs
	 * on the game thread.
	 */
	public void Draw(Canvas canvas) {

		// FIRST RUN
		if (initialised == false) {

			width = canvas.getWidth();
			height = canvas.getHeight();

			initialise();

		}

		else {
			// MENU

			if (state == menu) {
				for(int x = 0; x < width/menu_street_img.getWidth()+1;x++)
				canvas.drawBitmap(menu_street_img, menu_street_img.getWidth()*x, 0, null);
				
				// Shows the tagged view on the menu; this is posted once per frame.
				activity.runOnUiThread(new Runnable()
				{
				    public void run()
				    {
				    	activity.getWindow().getDecorView().findViewWithTag(9).setVisibility(VISIBLE);
				    }
				});
										
				// Stroke and then fill at the same position draws outlined title text.
				canvas.drawText(context.getString(R.string.app_name), width/2-stroke_titletext.measureText(context.getString(R.string.app_name))/2.0f, (height/2)+(height/40)-10, stroke_titletext);
				canvas.drawText(context.getString(R.string.app_name), width/2-titletext.measureText(context.getString(R.string.app_name))/2.0f, (height/2)+(height/40)-10, titletext);
  	            if(music_muted==true) canvas.drawBitmap(music_mute_img, (width*0.95f)-(music_mute_img.getWidth()/2), music_mute_img.getHeight()*0.12f, null);
				else canvas.drawBitmap(music_img, (width*0.95f)-(music_img.getWidth()/2), music_img.getHeight()*0.12f, null);
				if(sound_muted==true)canvas.drawBitmap(sound_mute_img, (width*0.86f)-(sound_mute_img.getWidth()/2), sound_mute_img.getHeight()*0.12f, null);
				else canvas.drawBitmap(sound_img, (width*0.86f)-(sound_img.getWidth()/2), sound_img.getHeight()*0.12f, null);
				if(onplay==true){
					canvas.drawBitmap(selected_play_img, (width*0.28f)-(selected_play_img.getWidth()/2), (height*0.63f)-(selected_play_img.getHeight()/2), null);
				}
				else{
					canvas.drawBitmap(play_img, (width*0.28f)-(play_img.getWidth()/2), (height*0.63f)-(play_img.getHeight()/2), null);
				}
				if(onhighscores==true){
					canvas.drawBitmap(selected_highscores_img, (width*0.77f)-(selected_highscores_img.getWidth()/2), (height*0.63f)-(selected_highscores_img.getHeight()/2), null);
				}
				else{
					canvas.drawBitmap(highscores_img, (width*0.77f)-(highscores_img.getWidth()/2), (height*0.63f)-(highscores_img.getHeight()/2), null);
				}
				if(onsettings==true){
					canvas.drawBitmap(selected_settings_img, (width*0.28f)-(selected_settings_img.getWidth()/2), (height*0.85f)-(selected_settings_img.getHeight()/2), null);
				}
				else{
					canvas.drawBitmap(settings_img, (width*0.28f)-(settings_img.getWidth()/2), (height*0.85f)-(settings_img.getHeight()/2), null);
				}
				if(onexit==true){
					canvas.drawBitmap(selected_exit_img, (width*0.77f)-(selected_exit_img.getWidth()/2), (height*0.85f)-(selected_exit_img.getHeight()/2), null);
				}
				else{
					canvas.drawBitmap(exit_img, (width*0.77f)-(exit_img.getWidth()/2), (height*0.85f)-(exit_img.getHeight()/2), null);
				}
			}
			
			// SETTINGS
			if (state == settings) {
				for(int x = 0; x < width/menu_street_img.getWidth()+1;x++)
				canvas.drawBitmap(menu_street_img, menu_street_img.getWidth()*x, 0, null);
				canvas.drawText(context.getString(R.string.settings_title), width/2-stroke_titletext.measureText(context.getString(R.string.settings_title))/2.0f, height/7, stroke_titletext);
				canvas.drawText(context.getString(R.string.settings_title), width/2-titletext.measureText(context.getString(R.string.settings_title))/2.0f, height/7, titletext);
				// Calibration bar with a dot moved 15 px per unit of tilt beyond the calibrated
				// value; the dot is yellow while pressed.
				canvas.drawRect((width/2) - (width/4),(height/2)-(width/20) , (width/2) + (width/4), (height/2)+(width/20), white);//WHITE RECTANGLE
				if(oncalibrate==true){
					canvas.drawCircle((width / 2) - (sensory- calibratey)* 15, height / 2, width/30, yellow_light);//CIRCLE ON WHITE RECTANGLE
				}
				else
					canvas.drawCircle((width / 2) - (sensory- calibratey)* 15, height / 2, width/30, black);//CIRCLE ON WHITE RECTANGLE
					
                canvas.drawText(context.getString(R.string.calibrate_instructions), width/2-menutext.measureText(context.getString(R.string.calibrate_instructions))/2.0f, height*0.65f, menutext);
			
                if(onmenu==true){
					canvas.drawBitmap(selected_home_img, (width*0.8f)-(selected_home_img.getWidth()/2), (height*0.85f)-(selected_home_img.getHeight()/2), null);
				
				}
				else{
					canvas.drawBitmap(home_img, (width*0.8f)-(home_img.getWidth()/2), (height*0.85f)-(home_img.getHeight()/2), null);
				
				}
				
				
			}

			if (state == gameover) {

				for(int x = 0; x < width/menu_street_img.getWidth()+1;x++)
					canvas.drawBitmap(menu_street_img, menu_street_img.getWidth()*x, 0, null);
				// Text on this screen uses fixed pixel offsets from the centre rather than
				// fractions of the height.
				canvas.drawText(context.getString(R.string.game_over), width/2-stroke_titletext.measureText(context.getString(R.string.game_over))/2.0f,(height/2)+(height/40)-300, stroke_titletext);
				canvas.drawText(context.getString(R.string.game_over), width/2-titletext.measureText(context.getString(R.string.game_over))/2.0f, (height/2)+(height/40)-300, titletext);
				canvas.drawText(context.getString(R.string.game_over_this_score), width/2-menutext.measureText(context.getString(R.string.game_over_this_score))/2.0f,(height/2)+(titletext.getTextSize())-100,	menutext);
				canvas.drawText(String.valueOf(score)+" "+context.getString(R.string.textScore), width/2-titletext.measureText((String.valueOf(score)+" "+context.getString(R.string.textScore)))/2.0f,(height/2)+(titletext.getTextSize())-30,titletext);
				// Reads the stored best on every frame of this screen.
				int saved_hiscore = PreferenceManager.getDefaultSharedPreferences(context).getInt("score", 0);
				canvas.drawText(context.getString(R.string.game_over_highest_score), width/2-menutext.measureText(context.getString(R.string.game_over_highest_score))/2.0f,	(height/2)+(titletext.getTextSize())+100, menutext);
				canvas.drawText(String.valueOf(saved_hiscore)+" "+context.getString(R.string.textScore), width/2-titletext.measureText((String.valueOf(saved_hiscore)+" "+context.getString(R.string.textScore)))/2.0f,	(height/2)+(titletext.getTextSize())+170, titletext);				
			    canvas.drawText(context.getString(R.string.game_over_continue), width/2-menutext.measureText(context.getString(R.string.game_over_continue))/2.0f,(height/2)+(titletext.getTextSize())+240, menutext);	 

			    if (crash_sound == null) { // once for this game over
			    crash_sound = MediaPlayer.create(activity, R.raw.crash); 
				crash_sound.start();
			    }

			}
			
			if(state==hiscores){
				// Hides the tagged view and opens the Ranking activity.
				activity.runOnUiThread(new Runnable()
				{
				    public void run()
				    {
				    	activity.getWindow().getDecorView().findViewWithTag(9).setVisibility(INVISIBLE);
				    }
				});
				Intent itn = new Intent(activity, Ranking.class);
				activity.startActivity(itn);
				state = menu; // opened once; back from it is the menu
			
				if(onmenu==true){
					canvas.drawBitmap(selected_home_img, (width*0.8f)-(selected_home_img.getWidth()/2), (height*0.85f)-(selected_home_img.getHeight()/2), null);
				
				}
				else{
					canvas.drawBitmap(home_img, (width*0.8f)-(home_img.getWidth()/2), (height*0.85f)-(home_img.getHeight()/2), null);	
				}
		
			
				
			
			
			}

			if (state == play) {
				// Hides the tagged view during play.
				activity.runOnUiThread(new Runnable()
				{
				    public void run()
				    {
				    	activity.getWindow().getDecorView().findViewWithTag(9).setVisibility(INVISIBLE);
				    }
				});
				// Draw order is road, smoke, obstacles, car, score, icons and then overlays, so
				// the pause wash covers everything.
				for (int y = 0; y < street_y.length; y++) {
					canvas.drawBitmap(street_img, 0,street_y[y], null);
				}
				smoke.draw(canvas);
				for(int i=0; i<=obstaclex.size()-1;){
					canvas.drawBitmap(obstacle_img[obstacletype.get(i)], obstaclex.get(i)-(obstacle_img[obstacletype.get(i)].getWidth()/2), obstacley.get(i)-(obstacle_img[obstacletype.get(i)].getHeight()/2), null);
                            i++;
				}
			
			
				// carx is the car's centre and cary its top edge, matching the positions Step
				// uses.
				canvas.drawBitmap(car_img, carx-(car_img.getWidth()/2), cary, null);
				canvas.drawBitmap(star_img,width*0.01f,height*0.015f, null);
				canvas.drawText(score+"", width * 0.15f, height * 0.07f, stroke_scoretext);
				canvas.drawText(score+"", width * 0.15f, height * 0.07f, scoretext);
              
				if(scorestar_countdown>0){
					// Alpha scales with the remaining fade, so a countdown of 10 gives 127.
					starpaint.setAlpha((int) (scorestar_countdown / 20.0f * 255.0f));
					canvas.drawBitmap(star_img, scorestar_x, scorestar_y, starpaint);
					}
				
				if(paused==true) canvas.drawBitmap(pause_play_img, (width*0.74f)-(pause_play_img.getWidth()/2), pause_play_img.getHeight()*0.2f, null);
				else canvas.drawBitmap(pause_img, (width*0.74f)-(pause_img.getWidth()/2), pause_img.getHeight()*0.2f, null);
				if(onspeed==true){
					canvas.drawBitmap(selected_speed_img, (width*0.88f)-(selected_speed_img.getWidth()/2), (height*0.88f)-(selected_speed_img.getHeight()/2), null);
					if (boost_sound == null) { // once while boost is held
					boost_sound = MediaPlayer.create(activity, R.raw.turbo); 
					boost_sound.start();
					}
				}
				else{
					canvas.drawBitmap(boost_img, (width*0.88f)-(boost_img.getWidth()/2), (height*0.88f)-(boost_img.getHeight()/2), null);
					// Releasing the player when boost ends lets the next boost press create and
					// play the sound again.
					if (boost_sound != null) {
						boost_sound.release();
						boost_sound = null;
					}
				}
				if(music_muted==true) canvas.drawBitmap(music_mute_img, (width*0.95f)-(music_mute_img.getWidth()/2), music_mute_img.getHeight()*0.12f, null);
				else canvas.drawBitmap(music_img, (width*0.95f)-(music_img.getWidth()/2), music_img.getHeight()*0.12f, null);
				if(sound_muted==true)canvas.drawBitmap(sound_mute_img, (width*0.86f)-(sound_mute_img.getWidth()/2), sound_mute_img.getHeight()*0.12f, null);
				else canvas.drawBitmap(sound_img, (width*0.86f)-(sound_img.getWidth()/2), sound_img.getHeight()*0.12f, null);
				if (instructions == true) {
					// Multi-line instructions are laid out centred within width/1.6. The canvas is
					// translated to the layout's origin and back, so later draws keep screen
					// coordinates.
					StaticLayout instructionlayout = new StaticLayout(context.getString(R.string.instructions), new TextPaint(menutext), (int)(width/1.6), Layout.Alignment.ALIGN_CENTER,   1.2f, 1, false);
			        canvas.translate(width/2-(width/3.3f), (height/2)+(height/30));
			        instructionlayout.draw(canvas);
			        canvas.translate(-(width/2-(width/3.3f)), -((height/2)+(height/30)));
			        canvas.drawText(context.getString(R.string.instructions_continue), width/2-menutext.measureText(context.getString(R.string.instructions_continue))/2.0f, (height/2)+(height/3), menutext); 
            	    canvas.drawBitmap(instruction_img, width/2-(instruction_img.getWidth()/2), (height*0.4f)-(instruction_img.getHeight()/2), null);
				} 
			else {
					// During the countdown the Prepare text and the seconds left are shown.
					if (levelstarted == false) {
						canvas.drawText(context.getString(R.string.Prepare), width/2-gameplaytext.measureText(context.getString(R.string.Prepare))/2.0f, (height/2)-(gameplaytext.getTextSize()/2.0f), gameplaytext);
						canvas.drawText(countdown+"", width/2-gameplaytext.measureText(countdown+"")/2.0f, (height/2)+gameplaytext.getTextSize(), gameplaytext);
					}
				}

				if (paused) {
			
					// Semi-transparent black wash over the whole play screen while paused.
					canvas.drawRect(0, 0, width, height, trasparentblack);
					canvas.drawText(context.getString(R.string.Pause), width/2-gameplaytext.measureText(context.getString(R.string.Pause))/2.0f, (height/2)-(gameplaytext.getTextSize()/2.0f), gameplaytext);
					

				}
			}
		}
	}

	/**
	 * Converts a percentage of the display height to pixels, then divides by the density. At 1920
	 * px high and density 3, 8 gives 153 px and returns 51, and the result is passed to
	 * setTextSize.
	 */
	public int fontpercent_screenheight(double precentage) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int px = (int) (dm.heightPixels * ((float) precentage / 100));
		float dp = px / dm.density;

		return (int) dp;
	}

	/**
	 * Stops the game loop and waits for the thread to end before dropping it, so no Step or Draw
	 * runs afterwards. It stops the music in play, pauses a race already under way so a tap
	 * resumes it, and unregisters the sensor.
	 */
	public void pause() {

		isRunning = false;
		if(state==play) music.stop();
		if(state==play&&levelstarted==true&&instructions==false){
			paused=true;
		}
		try {
			// join returns once run sees isRunning false and finishes its current frame.
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		thread = null;

		sm.unregisterListener(this);

	}

	/**
	 * Starts a new game thread and re-registers the accelerometer, pairing with pause, which ended
	 * the previous thread.
	 */
	public void resume() {
		isRunning = true;
		thread = new Thread(this);
		thread.start();
		sm.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);

	}

	@Override
	public void onDismissScreen(Ad ad) {
	
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
		
	}

	@Override
	public void onLeaveApplication(Ad ad) {
		
	}

	@Override
	public void onPresentScreen(Ad ad) {
	
	}

	/**
	 * Shows the interstitial as soon as an ad arrives.
	 */
	@Override
	public void onReceiveAd(Ad ad) {
		interstitial.show();
	
	
	}
}
