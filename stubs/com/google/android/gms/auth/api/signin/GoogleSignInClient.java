/*
 * Stand-in for Google's sign-in service (see GoogleSignIn). Its tasks complete at once.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient
{
	GoogleSignInClient( )
	{
	}

	public Intent getSignInIntent( )
	{
		return new Intent( "com.google.android.gms.auth.api.signin.SIGN_IN" );
	}

	public Task<Void> revokeAccess( )
	{
		// Revoking only forgets the account, as signOut does; the real call also revokes the app's
		// granted access.
		return signOut( );
	}

	public Task<Void> signOut( )
	{
		GoogleSignIn.m_Account = null;
		return new Task<Void>( null, null );
	}

	public Task<GoogleSignInAccount> silentSignIn( )
	{
		if ( GoogleSignIn.m_Account == null )
			return new Task<GoogleSignInAccount>( null, new Exception( "No account has signed in" ) );
		return new Task<GoogleSignInAccount>( GoogleSignIn.m_Account, null );
	}
}
