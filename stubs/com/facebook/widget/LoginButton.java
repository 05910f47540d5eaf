// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): the login button, a plain
// button with its word.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class LoginButton extends Button {
	public LoginButton(Context context) {
		this(context, null);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Log in");
	}
}
