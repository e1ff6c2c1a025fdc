/*
 * Stand-in for Google's sign-in service: reads the sign-in screen's result. The screen returns
 * the picked account's name in EXTRA_ACCOUNT_NAME, or else the failure's EXTRA_STATUS_CODE.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Status;

public class GoogleSignInApi
{
	public static final String EXTRA_ACCOUNT_NAME = "accountName";
	public static final String EXTRA_STATUS_CODE = "statusCode";

	public GoogleSignInResult getSignInResultFromIntent( Intent data )
	{
		if ( data == null )
			return null;
		if ( data.getStringExtra( EXTRA_ACCOUNT_NAME ) != null )
		{
			GoogleSignIn.m_Account = new GoogleSignInAccount( );
			return new GoogleSignInResult( GoogleSignIn.m_Account, new Status( GoogleSignInStatusCodes.SUCCESS ) );
		}
		return new GoogleSignInResult( null, new Status( data.getIntExtra( EXTRA_STATUS_CODE, GoogleSignInStatusCodes.SIGN_IN_FAILED ) ) );
	}
}
