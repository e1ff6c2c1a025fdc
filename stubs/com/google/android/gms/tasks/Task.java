/*
 * Stand-in for Google's tasks (served by no registry here): a task that completed when it was
 * made, with a result or an exception, and calls each listener at once.
 */
package com.google.android.gms.tasks;

public class Task<TResult>
{
	private final TResult m_Result;
	private final Exception m_Exception;

	public Task( TResult result, Exception exception )
	{
		m_Result = result;
		m_Exception = exception;
	}

	public boolean isSuccessful( )
	{
		return m_Exception == null;
	}

	/**
	 * Gives null on failure, where the library throws.
	 */
	public TResult getResult( )
	{
		return m_Result;
	}

	public Exception getException( )
	{
		return m_Exception;
	}

	public Task<TResult> addOnCompleteListener( OnCompleteListener<TResult> listener )
	{
		listener.onComplete( this );
		return this;
	}
}
