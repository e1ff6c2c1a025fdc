/*
 * Stand-in for Google's sign-in service (served by no registry here): see GoogleSignIn.
 */
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

public final class Auth
{
	public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi( );
}
