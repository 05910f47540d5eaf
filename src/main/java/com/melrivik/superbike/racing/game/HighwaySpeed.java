/*
 * Hosts the game screen, building its layout in code. The Surface game view fills a
 * RelativeLayout, and a vertical column with profile picture, login button and name text is drawn
 * over it 220 pixels from the top. The player's id and names come from default shared preferences.
 * If none are stored, the activity tries to reopen a cached Facebook session without showing login
 * UI. The login button's result comes back through onActivityResult, which opens the session again
 * and fetches the current user. A full wake lock is held from onCreate and onResume until onPause
 * or onDestroy. Pause, resume and the Back key are forwarded to the Surface view, which also gets
 * default_lanscape set from the display rotation.
 */
package com.melrivik.superbike.racing.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.facebook.widget.ProfilePictureView;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HighwaySpeed extends Activity implements AdListener {
	
	PowerManager.WakeLock WL;

	/**
	 * Built with this activity passed twice, as its context and as a second argument, and shared
	 * with the lifecycle and key methods below.
	 */
	Surface view;
	LoginButton loginButton;
	ProfilePictureView profilePictureView;
	TextView userTextView;
	
	/**
	 * Filled from preferences or from the current-user request, then written back by
	 * saveFacebookConnect.
	 */
	private String facebookUserId;
	private String facebookUserFirstName;
	private String facebookUserLastName;
	LinearLayout facebookLinear;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logKeyHash();
		requestWindowFeature(Window.FEATURE_NO_TITLE); // Remove Title Bar
		// Make Fullscreen
		getWindow()
				.setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);

		AdView ad = new AdView(this, AdSize.BANNER, AD_UNIT_ID);
		
		RelativeLayout layout = new RelativeLayout(this);
		view = new Surface(this,this);
		RelativeLayout.LayoutParams fbLinearParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT );
		// Layout margins are in pixels, so this offset does not scale with screen density.
		fbLinearParams.topMargin = 220;
		facebookLinear = new LinearLayout(this);
		facebookLinear.setId(9);
		facebookLinear.setTag(9);
		facebookLinear.setOrientation(LinearLayout.VERTICAL);
		facebookLinear.setGravity(Gravity.CENTER_HORIZONTAL);
		facebookLinear.setLayoutParams(fbLinearParams);
		// A single params object is shared by all three children. Each one gets a 30 pixel top
		// margin and horizontal centering, and changing this object changes all of them.
		LinearLayout.LayoutParams params_linear = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT );
		params_linear.topMargin = 30;
		params_linear.gravity = Gravity.CENTER_HORIZONTAL;
		
		profilePictureView = new ProfilePictureView(this);
		profilePictureView.setId(1);
		loginButton = new LoginButton(this);
		loginButton.setId(2);
		userTextView = new TextView(this);
		userTextView.setId(3);
		// This prompt stays until a stored or fetched user replaces it.
		userTextView.setText("Please Click here to Connect Facebook");
		
		loadFacebookConnect();
		if(facebookUserId == null){
			// false means no login UI is shown here. Only a cached session can open, and otherwise
			// the player must press the login button.
			Session.openActiveSession(this, false, new Session.StatusCallback() {
				// callback when session changes state
				private RequestAsyncTask executeMeRequestAsync;
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					if (session.isOpened()) {
						executeMeRequestAsync = Request.executeMeRequestAsync(session,new Request.GraphUserCallback() {
									// runs when the request completes
					        		@Override
					        		public void onCompleted(GraphUser user, Response response) {
					        			if (user != null) {
					        				
					        				profilePictureView.setProfileId(user.getId());
					        				Spanned user_txt_spanned = Html.fromHtml("<span style=\"color: green;font-weight: bold;\">"+user.getFirstName() +" "+user.getLastName()+"</span>");
			        						// String.valueOf turns the Spanned into plain text, so
			        						// any styling from the HTML is dropped. The
			        						// stored-user branch below passes the Spanned itself.
			        						userTextView.setText(String.valueOf(user_txt_spanned).trim());

					        				facebookUserId = user.getId();
					        				facebookUserFirstName = user.getFirstName();
					        				facebookUserLastName = user.getLastName();
					        				saveFacebookConnect();
					        			}
					        		}
								});
					}
				}
			});
		}else{
			profilePictureView.setProfileId(facebookUserId);
			Spanned user_txt_spanned = Html.fromHtml("<span style=\"color: green;font-weight: bold;\">"+facebookUserFirstName +" "+facebookUserLastName+"</span>");
			userTextView.setText(user_txt_spanned);
			}
		profilePictureView.setLayoutParams(params_linear);
		loginButton.setLayoutParams(params_linear);
		userTextView.setLayoutParams(params_linear);
		facebookLinear.addView(profilePictureView);
		facebookLinear.addView(loginButton);
		facebookLinear.addView(userTextView);

		// The game view is added first so the Facebook column, added after it, is drawn on top.
		layout.addView(view);
		
		layout.addView(facebookLinear);
        setContentView(layout); 
        // The column starts visible and stays so until hideFacebookLinear is called.
        facebookLinear.setVisibility(View.VISIBLE);
		AdRequest request = new AdRequest();
		request.addTestDevice("27D6F7C72B12B0A3E8C68431F6C2EB85");
		request.addTestDevice("9135DF441A101AA2D113C6C57D54FFBA");
		request.addTestDevice("63B994A341BEEB0B3431BE5F71469EFE");
		request.addTestDevice("8C3E6BB4A9D29AB1DC13AECC5005B754");
		ad.loadAd(request);
		// Prevent phone to sleep
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A full wake lock keeps the screen on at full brightness while it is held.
		WL = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Graphics"); 
		WL.setReferenceCounted(false); // onCreate and onResume both acquire; onPause releases once
		WL.acquire();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		WindowManager winMan = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display disp = winMan.getDefaultDisplay();
        
        // Rotation is measured from the device's natural orientation. 0 and 180 set
        // default_lanscape to true, 90 and 270 set it to false, so a phone held upright in its
        // natural position gives true.
        int orientation = disp .getRotation(); 
        if(orientation==android.view.Surface.ROTATION_0)
        {
        	 view.default_lanscape = true;
        }
        if(orientation==android.view.Surface.ROTATION_180) 
        {
        	 view.default_lanscape = true;
        }
        if(orientation==android.view.Surface.ROTATION_90) 
        {
        	 view.default_lanscape = false;
        }
        if(orientation==android.view.Surface.ROTATION_270)
        {
        	 view.default_lanscape = false;
        }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);
		// Check If Back Button pressed
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The key is always passed to the view, and this method returns false whatever super
			// returned.
			view.back(); // let the game view handle Back
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The game view is paused before the wake lock is released, so the screen can sleep only
		// after the game has stopped.
		view.pause(); // Pause View
		WL.release();
	}

	@Override
	protected void onResume() {
		super.onResume();
		view.resume(); // Resume View
		WL.acquire();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Because the lock is not reference-counted, releasing it again here after onPause does
		// not raise an under-locked error.
		WL.release();
	}
	/**
	 * Writes to the same default preferences, through the application context, that EnterHiscore
	 * and FacebookConnect use, so a login here also enables score uploads.
	 */
	public void saveFacebookConnect() { // save Facebook info
		SharedPreferences facebooks = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor facebookEditor = facebooks.edit();
		facebookEditor.putString("user_id",facebookUserId);
		facebookEditor.putString("user_firstname",facebookUserFirstName);
		facebookEditor.putString("user_lastname",facebookUserLastName);
	    facebookEditor.commit();
	};
	
	public void loadFacebookConnect() { // load Facebook info
		SharedPreferences facebooks = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		facebookUserId = facebooks.getString("user_id", null );
		facebookUserFirstName = facebooks.getString("user_firstname", null );
		facebookUserLastName = facebooks.getString("user_lastname", null );
	};
	
	/**
	 * GONE removes the column from layout entirely, so it neither draws nor takes space over the
	 * game view.
	 */
	public void hideFacebookLinear(){
		facebookLinear.setVisibility(View.GONE);
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	   super.onActivityResult(requestCode, resultCode, data);
	   // The result is handed to the active session first, so that the openActiveSession call
	   // below finds the session logged in and can open it without UI.
	   Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		Session.openActiveSession(this, false, new Session.StatusCallback() {
			// callback when session changes state
			private RequestAsyncTask executeMeRequestAsync;
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				// When it opens, the same current-user request as in onCreate runs and saves the
				// user. This is how a press on the login button ends up stored.
				if (session.isOpened()) {
					executeMeRequestAsync = Request.executeMeRequestAsync(session,new Request.GraphUserCallback() {
								// runs when the request completes
				        		@Override
				        		public void onCompleted(GraphUser user, Response response) {
				        			if (user != null) {
				        				
				        				profilePictureView.setProfileId(user.getId());
		        						Spanned user_txt_spanned = Html.fromHtml("<span style=\"color: green;font-weight: bold;\">"+user.getFirstName() +" "+user.getLastName()+"</span>");
		        						userTextView.setText(String.valueOf(user_txt_spanned).trim());

				        				facebookUserId = user.getId();
				        				facebookUserFirstName = user.getFirstName();
				        				facebookUserLastName = user.getLastName();
				        				saveFacebookConnect();
				        			}
				        		}
							});
				}
			}
		});
	}
	private void refreshFacebookView(){
		loadFacebookConnect();
		profilePictureView.setProfileId(facebookUserId);
		Spanned user_txt_spanned = Html.fromHtml("<span style=\"color: green;font-weight: bold;\">ยินดีต้อนรับ<br>"+facebookUserFirstName +" "+facebookUserLastName+"</span>");
		userTextView.setText(user_txt_spanned);
	}
	/**
	 * Logs a Base64 SHA digest of each signing certificate under "sam_KeyHash". A missing package
	 * or algorithm only prints a stack trace and does not stop onCreate.
	 */
	public void logKeyHash() {
	    try {
	        PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
	        for (Signature signature : info.signatures) {
	            MessageDigest md = MessageDigest.getInstance("SHA");
	            md.update(signature.toByteArray());
	            Log.d("sam_KeyHash", Base64.encodeToString(md.digest(), Base64.DEFAULT));
	            }
	    } catch (PackageManager.NameNotFoundException e) {
	    	e.printStackTrace();
	    } catch (NoSuchAlgorithmException e) {
	    	e.printStackTrace();
	    	}
		}
	private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	/**
	 * The ad listener callbacks are all left empty.
	 */
	@Override
	public void onDismissScreen(Ad arg0) { 
	}
	@Override
    public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
    }
	@Override
    public void onLeaveApplication(Ad ad) {
    }
	@Override
    public void onPresentScreen(Ad ad) {
    }
	@Override
    public void onReceiveAd(Ad ad) {
    } 
}
