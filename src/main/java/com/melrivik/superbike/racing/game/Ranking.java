/*
 * Shows a leaderboard screen. onCreate starts Asyn_Task, which shows a modal progress dialog and
 * then, on a background thread, POSTs to the ranking endpoint and parses the JSON reply. The
 * stored user_id is appended to that endpoint when one exists. The three entries rank_1st to
 * rank_3rd fill fixed views on the UI thread, ranking_info goes into the detail text, and the
 * rankings array is copied into maps and handed to UserRankingAdapter for the list.
 * getResponefromURL does the network read and returns the body as text. onDestroy cancels the task
 * and dismisses its dialog, so it relies on onCreate having created the task.
 */
package com.melrivik.superbike.racing.game;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ranking extends Activity {
	/**
	 * Set in onCreate and used again in onDestroy to cancel the work and close its dialog.
	 */
	private Asyn_Task task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ranking);
		
		Button backToGame = (Button)findViewById(R.id.backToGame);
		// Starts HighwaySpeed with a new Intent without calling finish on this activity.
		backToGame.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent startGame = new Intent(Ranking.this, HighwaySpeed.class);
				startActivity(startGame);
			}
		});
		
		task = new Asyn_Task();
		task.execute();
		
	}

	@Override
	protected void onDestroy() {
		// cancel(true) asks for the background thread to be interrupted, and a cancelled AsyncTask
		// skips onPostExecute, so the dialog has to be dismissed here.
		task.cancel(true);
		task.dialog.dismiss();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.ranking, menu);
		return true;
	}

	/**
	 * Sends a POST with no body to the trimmed url and reads the whole reply as UTF-8, line by
	 * line, adding "\n" after each line; a reply of lines "a" and "b" becomes "a\nb\n". Any
	 * failure is logged and the method returns the empty string it started with.
	 */
	public static String getResponefromURL(String url) {
		InputStream is = null;
		String result = "";

		// http post
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url.trim());
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			is = entity.getContent();

		} catch (Exception e) {
			// When this step fails, is stays null, so the read below throws, is caught and logged,
			// and "" is returned.
			Log.e("log_tag", "Error in http connection " + e.toString());
		}

		// convert response to string
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is,
					"UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}

			is.close();

			result = sb.toString();
		} catch (Exception e) {
			Log.e("log_tag", "Error converting result " + e.toString());
		}
		return result;

	}
	
	class Asyn_Task extends AsyncTask<Void, Void, Void> {
		/**
		 * Created with the task, on the thread that ran onCreate, because it needs the Activity as
		 * its context; onDestroy reaches it directly.
		 */
		private final ProgressDialog dialog = new ProgressDialog(Ranking.this);

		// can use UI thread here
		@Override
		protected void onPreExecute() {
			this.dialog.setMessage("Please Wait");
			this.dialog.setIcon(R.drawable.ic_launcher);
			this.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			this.dialog.setMax(10);
			// Not cancelable, so the back key leaves it open; only onPostExecute or onDestroy
			// closes it.
			this.dialog.setCancelable(false);
			
			
			this.dialog.show();
		}

		@Override
		protected void onPostExecute(final Void unused) {
			// Dismisses only while the dialog is still on screen.
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
		}

		@Override
		protected Void doInBackground(final Void... args) {
			
			// The base address comes from the JVM system property superbike.server, with a fixed
			// default when the property is unset.
			String server = System.getProperty("superbike.server", "https://game-server.example");
			String url = server + "/im/superbike/ranking/";
			
			Context context = getApplicationContext();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// Null when nothing is stored under user_id; then the plain ranking URL without a
			// suffix is requested.
			final String user_id = prefs.getString("user_id", null);
			
			if (user_id != null) {
				url = server + "/im/superbike/ranking/"+user_id;
			}
			
			try {
				Log.d("ranking_tag","url_ranking = "+url);
				// An empty or non-JSON body, or a missing key in the next four reads, throws
				// JSONException, which is caught at the end, so neither the top three nor the list
				// is filled.
				JSONObject json = new JSONObject(getResponefromURL(url));
				
				JSONArray data = json.getJSONArray("rankings");
				final String ranking_info = json.getString("ranking_info");
				final JSONObject rank_1st_json = json.getJSONObject("rank_1st");
				final JSONObject rank_2nd_json = json.getJSONObject("rank_2nd");
				final JSONObject rank_3rd_json = json.getJSONObject("rank_3rd");
				
				// Views may only be changed on the UI thread; the parsed objects are final so this
				// Runnable can capture them.
				Ranking.this.runOnUiThread(new Runnable() {
					public void run() {
						
						// A missing field stops the remaining top-three assignments, but the info
						// text below is still set because it lies outside this try.
						try {
							String profile_1st_img_url = "http://graph.facebook.com/"+rank_1st_json.getString("rc_user_id")+"/picture?width=350&height=350";
							UrlImageViewHelper.setUrlDrawable((ImageView) findViewById(R.id.ranking1st_profile_img), profile_1st_img_url, R.drawable.loading);
							TextView profile_1st_name = (TextView)findViewById(R.id.ranking1st_profile_name);
							profile_1st_name.setText(rank_1st_json.getString("rc_firstname")+" "+rank_1st_json.getString("rc_lastname"));
							TextView profile_1st_point = (TextView)findViewById(R.id.ranking1st_profile_point);
							profile_1st_point.setText(rank_1st_json.getString("rc_point")+" Points");
							
							
							String profile_2nd_img_url = "http://graph.facebook.com/"+rank_2nd_json.getString("rc_user_id")+"/picture?width=350&height=350";
							UrlImageViewHelper.setUrlDrawable((ImageView) findViewById(R.id.ranking2nd_profile_img), profile_2nd_img_url, R.drawable.loading);
							TextView profile_2nd_name = (TextView)findViewById(R.id.ranking2nd_profile_name);
							profile_2nd_name.setText(rank_2nd_json.getString("rc_firstname")+" "+rank_2nd_json.getString("rc_lastname"));
							TextView profile_2nd_point = (TextView)findViewById(R.id.ranking2nd_profile_point);
							profile_2nd_point.setText(rank_2nd_json.getString("rc_point")+" Points");
							
							String profile_3rd_img_url = "http://graph.facebook.com/"+rank_3rd_json.getString("rc_user_id")+"/picture?width=350&height=350";
							UrlImageViewHelper.setUrlDrawable((ImageView) findViewById(R.id.ranking3rd_profile_img), profile_3rd_img_url, R.drawable.loading);
							TextView profile_3rd_name = (TextView)findViewById(R.id.ranking3rd_profile_name);
							profile_3rd_name.setText(rank_3rd_json.getString("rc_firstname")+" "+rank_3rd_json.getString("rc_lastname"));
							TextView profile_3rd_point = (TextView)findViewById(R.id.ranking3rd_profile_point);
							profile_3rd_point.setText(rank_3rd_json.getString("rc_point")+" Points");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						
						TextView ranking_info_text = (TextView)findViewById(R.id.yourRankingDetail);
						
						// Uses the same user_id test as the URL choice: without a stored id, a
						// fixed login prompt replaces ranking_info.
						if (user_id != null) {
							ranking_info_text.setText("** " + ranking_info);
						}
						else {
							ranking_info_text.setText("กรุณา Login Facebook ในหน้าแรกก่อน");
						}
						
					}
				});
				
				final ListView rankingListView = (ListView)findViewById(R.id.ranking);
                
                // Each element of rankings becomes a map with the five rc_ keys; one element
                // missing a key aborts the loop and no list is shown.
                final ArrayList<HashMap<String, String>> userRanking = new ArrayList<HashMap<String, String>>();
                
        		for (int i = 0 ; i < data.length() ; i++) {
        			
        			JSONObject c = data.getJSONObject(i);
        			
        			HashMap<String,String> map = new HashMap<String,String>();
                    map.put("rc_user_id", c.getString("rc_user_id"));
                    map.put("rc_firstname", c.getString("rc_firstname"));
                    map.put("rc_lastname", c.getString("rc_lastname"));
                    map.put("rc_point", c.getString("rc_point"));
                    map.put("rc_date", c.getString("rc_date"));
        			userRanking.add(map);
                    
        		}
        		
        		final UserRankingAdapter RankingAdapter = new UserRankingAdapter(Ranking.this, userRanking);
                
                 //set row on ListView
                 rankingListView.post(new Runnable() { 
                     public void run() { 
                    	 
                    	 rankingListView.setAdapter(RankingAdapter);
                     } 
                 }); 
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
}
