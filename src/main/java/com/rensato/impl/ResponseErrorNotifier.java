package com.rensato.impl;

import com.rensato.passenger.R;

public class ResponseErrorNotifier {

	/**
	 * Return the proper text to show, given the HTTP status code we got back.
	 * <ul>
	 *   <li>Below 100 - no usable response, treated as a network failure.</li>
	 *   <li>401 - the user is not authorized.</li>
	 *   <li>200 or 201 - the request went through but the action failed.</li>
	 *   <li>Any other code - a server failure.</li>
	 * </ul>
	 *
	 * @param code The HTTP response code, or a value below 100 if no response was received.
	 * @return A string resource id for the text we should show the user.
	 */
	public static int getErrorResponseCodeId(int code){
		// This is checked before the switch, so every code below 100, negatives included, maps to
		// network failure rather than to the server default.
		if(code < 100){
			return R.string.network_failed;
		}
		switch(code){
		case 200:
		case 201:
			return R.string.action_failed;
		case 401:
			return R.string.unauth_error;
		default:
			return R.string.server_failed;
		}
	}

}
