// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): a signed-in user.
package com.facebook.model;

public interface GraphUser {
	String getId();

	String getFirstName();

	String getLastName();
}
