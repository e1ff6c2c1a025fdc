/*
 * Stand-in for Google's sign-in service (see GoogleSignIn): the status of a sign-in.
 */
package com.google.android.gms.common.api;

public final class Status
{
	private final int m_StatusCode;

	public Status( int statusCode )
	{
		m_StatusCode = statusCode;
	}

	public int getStatusCode( )
	{
		return m_StatusCode;
	}
}
