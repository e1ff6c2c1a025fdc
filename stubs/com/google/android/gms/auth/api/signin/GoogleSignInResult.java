/*
 * Stand-in for Google's sign-in service (see GoogleSignIn): the sign-in screen's result.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public class GoogleSignInResult
{
	private final GoogleSignInAccount m_Account;
	private final Status m_Status;

	GoogleSignInResult( GoogleSignInAccount account, Status status )
	{
		m_Account = account;
		m_Status = status;
	}

	/**
	 * Success here means an account came back; the real result asks its status instead.
	 */
	public boolean isSuccess( )
	{
		return m_Account != null;
	}

	public GoogleSignInAccount getSignInAccount( )
	{
		return m_Account;
	}

	public Status getStatus( )
	{
		return m_Status;
	}
}
