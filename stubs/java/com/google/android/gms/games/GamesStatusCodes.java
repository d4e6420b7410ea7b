/*
 * Stand-in for Play Games' status codes, at their real values.
 */
package com.google.android.gms.games;

public final class GamesStatusCodes {
	public static final int STATUS_OK = 0;
	public static final int STATUS_CLIENT_RECONNECT_REQUIRED = 2;
	public static final int STATUS_LICENSE_CHECK_FAILED = 7;
}
