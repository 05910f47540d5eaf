/*
 * Turns the list of ranking maps built by Ranking into ListView rows. getCount reports the size of
 * that map list rather than the ArrayAdapter's own item store, which nothing here fills. getView
 * inflates row_ranking for each position and fills in the rank number, first name, points and
 * date. It also loads a picture with UrlImageViewHelper from a URL built from rc_user_id.
 */
package com.melrivik.superbike.racing.game;

import android.app.Activity;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class UserRankingAdapter extends ArrayAdapter<String>{
	private final Activity context;
	private final ArrayList<HashMap<String, String>> userRanking;
	
	public UserRankingAdapter(Activity context, ArrayList<HashMap<String, String>> userRanking) {
		// The layout passed to super is never used for rows, because getView inflates row_ranking
		// itself.
		super(context, R.layout.activity_ranking);
        
		this.context = context;
		this.userRanking = userRanking;
		
	}
	
	@Override
    public int getCount() {
		return userRanking.size();
	}
	
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
       
       LayoutInflater inflater = context.getLayoutInflater();
       // A new row is inflated on every call; the view argument is not reused.
       View rowView = inflater.inflate(R.layout.row_ranking, null, true);
       
       TextView rankingOrderId = (TextView) rowView.findViewById(R.id.rankingOrderId);
       TextView profileName = (TextView) rowView.findViewById(R.id.profileName);
       TextView profilePoint = (TextView) rowView.findViewById(R.id.profilePoint);
       TextView profilePointDate = (TextView) rowView.findViewById(R.id.profilePointDate);
       
       // the top three are shown separately, so list rows start at rank 4
       rankingOrderId.setText(String.valueOf(position+4));
       // Position 0 shows rank "4" and position 2 shows "6"; only rc_firstname is displayed, and
       // rc_lastname stays unused here.
       profileName.setText(userRanking.get(position).get("rc_firstname"));
       profilePoint.setText("[ "+userRanking.get(position).get("rc_point")+" points ]");
       // rc_date is parsed as HTML, so tags and entities in it are rendered to plain text before
       // String.valueOf turns it into the displayed string.
       Spanned rc_date = Html.fromHtml(userRanking.get(position).get("rc_date"));
       profilePointDate.setText(String.valueOf(rc_date));
       
	   String profile_img_url = "http://graph.facebook.com/"+userRanking.get(position).get("rc_user_id")+"/picture?width=350&height=350";
       
	   UrlImageViewHelper.setUrlDrawable((ImageView) rowView.findViewById(R.id.profilePicture), profile_img_url, R.drawable.loading);
       
       return rowView;
    }
	
}
