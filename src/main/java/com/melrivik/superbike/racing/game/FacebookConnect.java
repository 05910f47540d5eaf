/*
 * Shows the player's profile picture and name, and logs in through the Facebook SDK only when no
 * user is stored yet. onCreate first loads the user id and names from default shared preferences.
 * If they are missing, it opens a session with the login UI allowed; once the session is open it
 * requests the current user, shows the result, and saves it under the keys EnterHiscore and
 * HighwaySpeed read. Otherwise it shows the stored values and does not contact the SDK.
 * onActivityResult hands the login result back to the active session so the status callback can
 * run.
 */
package com.melrivik.superbike.racing.game;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.facebook.widget.ProfilePictureView;

public class FacebookConnect extends Activity {
	private LoginButton loginButton;
	private ProfilePictureView profilePictureView;
	private TextView userTextView;
	private String facebookUserId;
	private String facebookUserFirstName;
	private String facebookUserLastName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_facebook_connect);
		loginButton = (LoginButton) findViewById(R.id.main_login_button);
		profilePictureView = (ProfilePictureView) findViewById(R.id.main_profile_picture_view);
		userTextView = (TextView) findViewById(R.id.main_user_textview);
		loadFacebookConnect();
		// Once a user has been saved, later visits take the else branch and never open a session
		// again.
		if(facebookUserId == null){
			// Passing true allows the SDK to show its login UI when no session is cached.
			Session.openActiveSession(this, true, new Session.StatusCallback() {
				// callback when session changes state
				private RequestAsyncTask executeMeRequestAsync;
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					if (session.isOpened()) {
						// The current-user request is sent only after the session reports opened.
						// Earlier state changes such as opening or failure are ignored.
						executeMeRequestAsync = Request.executeMeRequestAsync(session,new Request.GraphUserCallback() {
									// runs when the request completes
					        		@Override
					        		public void onCompleted(GraphUser user, Response response) {
					        			// user is null when the request fails, and in that case
					        			// nothing is shown or saved.
					        			if (user != null) {
					        				
					        				
					        				profilePictureView.setProfileId(user.getId());
					        				userTextView.setText("สวัสดี : "+user.getFirstName()+" "+user.getLastName());
					        				
					        				facebookUserId = user.getId();
					        				facebookUserFirstName = user.getFirstName();
					        				facebookUserLastName = user.getLastName();
					        				// Saving here is what makes the next onCreate skip
					        				// login and lets EnterHiscore upload scores.
					        				saveFacebookConnect();
					        			}
					        		}
								});
					}
				}
			});
		}else{
			profilePictureView.setProfileId(facebookUserId);
			// The stored-user branch shows a fixed greeting prefix followed by the saved first and
			// last name.
			userTextView.setText("ขอบคุณค่ะ ที่กลับมาเล่นอีกครั้ง : "+facebookUserFirstName+" "+facebookUserLastName);
		}
		
	}
	
	/**
	 * commit writes all three keys synchronously. A null field is written as a null string value.
	 */
	public void saveFacebookConnect() { // save Facebook info
		SharedPreferences facebooks = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor facebookEditor = facebooks.edit();
		facebookEditor.putString("user_id",facebookUserId);
		facebookEditor.putString("user_firstname",facebookUserFirstName);
		facebookEditor.putString("user_lastname",facebookUserLastName);
	    facebookEditor.commit();
	};
	
	public void loadFacebookConnect() { // load Facebook info
		SharedPreferences facebooks = PreferenceManager.getDefaultSharedPreferences(this);
		facebookUserId = facebooks.getString("user_id", null );
		facebookUserFirstName = facebooks.getString("user_firstname", null );
		facebookUserLastName = facebooks.getString("user_lastname", null );
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forwarding, the session would not finish opening after the login screen
		// returns, and the callback above would never fetch the user.
		Session.getActiveSession().onActivityResult(this, requestCode,
				resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.facebook_connect, menu);
		return true;
	}

}
