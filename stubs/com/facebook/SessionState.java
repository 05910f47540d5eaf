// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): the state of a session.
package com.facebook;

public enum SessionState {
	OPENED
}
