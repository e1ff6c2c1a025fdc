/*
 * Stand-in for Google's sign-in service (see GoogleSignIn): the status codes of a sign-in.
 */
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInStatusCodes
{
	public static final int SUCCESS = 0;
	public static final int NETWORK_ERROR = 7;
	public static final int SIGN_IN_FAILED = 12500;
}
