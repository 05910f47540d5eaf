// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): the profile picture, a
// plain square that shows; no picture is fetched.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ProfilePictureView extends ImageView {
	public ProfilePictureView(Context context) {
		this(context, null);
	}

	public ProfilePictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xFF3B5998);
		setMinimumWidth(96);
		setMinimumHeight(96);
	}

	public void setProfileId(String profileId) {
	}
}
