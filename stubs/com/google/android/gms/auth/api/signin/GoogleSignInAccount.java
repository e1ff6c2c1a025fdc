/*
 * Stand-in for Google's sign-in service: an account that signed in (see GoogleSignIn).
 */
package com.google.android.gms.auth.api.signin;

/**
 * Has no getters, unlike the library's account.
 */
public class GoogleSignInAccount
{
	GoogleSignInAccount( )
	{
	}
}
