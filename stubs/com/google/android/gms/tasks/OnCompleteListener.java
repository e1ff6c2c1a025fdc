/*
 * Stand-in for Google's tasks (see Task).
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult>
{
	void onComplete( Task<TResult> task );
}
