/*
 * Stand-in for a Google Play services sign-in scope.
 */
package com.google.android.gms.common.api;

public final class Scope {
	public Scope(String scopeUri) {
	}
}
