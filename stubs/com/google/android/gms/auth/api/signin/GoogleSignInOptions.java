/*
 * Stand-in for Google's sign-in service (see GoogleSignIn): the options change nothing here.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions
{
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions( );

	public static class Builder
	{
		public Builder( GoogleSignInOptions options )
		{
		}

		public Builder requestEmail( )
		{
			return this;
		}

		public Builder requestProfile( )
		{
			return this;
		}

		public Builder requestIdToken( String serverClientId )
		{
			return this;
		}

		public GoogleSignInOptions build( )
		{
			return new GoogleSignInOptions( );
		}
	}
}
