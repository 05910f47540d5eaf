/*
 * Shows the score of the finished run, passed in the "score" intent extra, and in the background
 * saves it locally and posts it to a score server when it beats the stored best. onCreate reads
 * the score, loads the stored best into hiscore through loadscore, then starts Asyn_Task. The task
 * compares the two fields, calls savescore and loadFacebookConnect, and sends the user id, names
 * and score through getHttpPost only when a user id was saved earlier by the login screens. The
 * score and user fields are shared between the UI thread and the worker, so loadscore must run
 * before the task starts.
 */
package com.melrivik.superbike.racing.game;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class EnterHiscore extends Activity implements AdListener {
	PowerManager.WakeLock WL;
	private InterstitialAd interstitial;
	private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID"; 
	Surface view;
	private String facebookUserId;
	private String facebookUserFirstName;
	private String facebookUserLastName;
	
	/**
	 * Run score from the intent, read on the UI thread and then compared and uploaded by the
	 * worker.
	 */
	int score;
	/**
	 * Best score kept under the "score" preference key, or 0 if none has been saved yet.
	 */
	int hiscore;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN); 
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
        setContentView(R.layout.enterhiscore);
        
        //get Extra Intent
	    Intent itn = getIntent();
	    // A missing extra gives 0, which can never be greater than a stored best of at least 0, so
	    // nothing is saved or uploaded in that case.
	    score = itn.getIntExtra("score",0);
	    // Must come before the task starts, because doInBackground compares score against this
	    // loaded value.
	    loadscore();
	    Log.d("debug_car_racing_score",String.valueOf(score));
	    Log.d("debug_car_racing_hiscore",String.valueOf(hiscore));
	    new Asyn_Task().execute();
	    
	    
	    TextView tvHightScore = (TextView) findViewById(R.id.highestScoreTextView);
        
        // Displays this run's score, whatever the stored best is.
        tvHightScore.setText((String.valueOf(score)));
        
        Button btnContinue = (Button) findViewById(R.id.continueGame);
        btnContinue.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				Intent itn = new Intent(EnterHiscore.this,HighwaySpeed.class);
		    	startActivity(itn);
			}
		});
    }
    /**
     * Runs the compare, save and upload off the UI thread; a non-cancelable dialog covers the
     * screen from onPreExecute until onPostExecute dismisses it.
     */
    class Asyn_Task extends AsyncTask<Void, Void, Void> {
	    private final ProgressDialog dialog = new ProgressDialog(EnterHiscore.this);
	 
	    // can use UI thread here
	    @Override
	    protected void onPreExecute() {
	       this.dialog.setMessage("Please Wait");
	       this.dialog.setIcon(R.drawable.ic_launcher);
	       this.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	       this.dialog.setMax(10);
	       this.dialog.setCancelable(false);
	       this.dialog.show();
	    }
	 
	    // automatically done on worker thread (separate from UI thread)
	    @Override
	    protected Void doInBackground(final Void... args) {
	    	// The comparison is strict: with a stored best of 1200, a score of 1200 changes
	    	// nothing, while 1250 is saved and, with a stored user, sent.
	    	if(score > hiscore){ // check if score > hiscore
    			// Saving comes before the upload, so the local best is updated even when the post
    			// fails.
    			savescore(); // save Current score
    			loadFacebookConnect(); // Load User Data;
    			// facebookUserId is null when no login was ever saved under "user_id".
    			if(facebookUserId != null){ // only upload when a Facebook user is stored
    				// The server base comes from the "superbike.server" system property when set,
    				// otherwise from the built-in default, and the save path is appended to it.
    				String url = System.getProperty("superbike.server", "https://scores.example") + "/im/superbike/savedata/";
    				
    				List<NameValuePair> postContent = new ArrayList<NameValuePair>();
    				postContent.add(new BasicNameValuePair("rc_user_id", facebookUserId));
    				postContent.add(new BasicNameValuePair("rc_firstname", facebookUserFirstName));
    				postContent.add(new BasicNameValuePair("rc_lastname", facebookUserLastName));
    				postContent.add(new BasicNameValuePair("rc_point", String.valueOf(score)));
    				// getHttpPost never returns null, so the log call below gets an empty string
    				// when the post fails.
    				String resultServer =  getHttpPost(url,postContent);
    				Log.d("sam_resultServer",resultServer);
    			}
	    	}
	        return null;
	    }
	 

	    // can use UI thread here
	    @Override
	    protected void onPostExecute(final Void unused) {
	       if (this.dialog.isShowing()) {
	          this.dialog.dismiss();
	       }
	    }

	}
   

    
    
    /**
     * Form-encodes the pairs as UTF-8 and posts them. Only on status 200 is the body read, and in
     * that case it is returned. Any other status, or a protocol or I/O error, is logged or
     * printed, and whatever was read so far is returned, which is usually an empty string.
     */
    public String getHttpPost(String url,List<NameValuePair> data) {
    	StringBuilder str = new StringBuilder();
    	HttpClient client = new DefaultHttpClient();
    	HttpPost httpPost = new HttpPost(url); 
    	try {
    		httpPost.setEntity(new UrlEncodedFormEntity (data, "UTF-8"));
    	HttpResponse response = client.execute(httpPost);
    	StatusLine statusLine = response.getStatusLine();
    	int statusCode = statusLine.getStatusCode();
    		if (statusCode == 200) { // Status OK
    		HttpEntity entity = response.getEntity();
    		InputStream content = entity.getContent();
    		BufferedReader reader = new BufferedReader(
    		new InputStreamReader(content));
    		String line;
    			while ((line = reader.readLine()) != null) {
    			// Lines are joined without separators, so a body of "ok" and "saved" on two lines
    			// comes back as "oksaved".
    			str.append(line);
    			}
    			reader.close();
    		} else {
    		Log.e("Log", "Failed to download result..");
    		}
    	} catch (ClientProtocolException e) {
    		e.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	// A new client is built and shut down on every call, so no connection is reused between
    	// posts.
    	client.getConnectionManager().shutdown();
    	return str.toString();
    	}

	 
	/**
	 * Reads the same three keys that FacebookConnect and HighwaySpeed write. Each value is null
	 * when absent.
	 */
	public void loadFacebookConnect() {
		SharedPreferences facebooks = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		facebookUserId = facebooks.getString("user_id", null);
		facebookUserFirstName = facebooks.getString("user_firstname", null);
		facebookUserLastName = facebooks.getString("user_lastname", null);
	}
	
	public void loadscore() { // load score
		SharedPreferences hiscores = PreferenceManager.getDefaultSharedPreferences(this);
		hiscore = hiscores.getInt("score", 0 );
	};
	
	/**
	 * commit writes synchronously, which is acceptable here because the task calls this on its
	 * worker thread.
	 */
	public void savescore() { // save score
		SharedPreferences hiscores = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor hiscores_editor = hiscores.edit();
		hiscores_editor.putInt("score", score);
	    hiscores_editor.commit();
	};
	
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
