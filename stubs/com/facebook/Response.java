// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): the answer to a request.
package com.facebook;

import com.facebook.model.GraphUser;

public class Response {
	final GraphUser user;

	Response(GraphUser user) {
		this.user = user;
	}
}
