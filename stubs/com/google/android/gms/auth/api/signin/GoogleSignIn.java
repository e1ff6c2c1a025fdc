/*
 * Stand-in for Google's sign-in service, which no registry here serves. No Google account is on
 * this machine: the signed-in account is the one the sign-in screen returned last in this run
 * (none at first), and signing out or revoking access forgets it.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;

public final class GoogleSignIn
{
	static GoogleSignInAccount m_Account = null;

	/**
	 * Options are ignored here, unlike the library.
	 */
	public static GoogleSignInClient getClient( Activity activity, GoogleSignInOptions options )
	{
		return new GoogleSignInClient( );
	}

	public static GoogleSignInAccount getLastSignedInAccount( Context context )
	{
		return m_Account;
	}
}
