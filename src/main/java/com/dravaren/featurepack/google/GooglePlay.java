package com.dravaren.featurepack.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Google Play games member of the feature pack. FeaturePack forwards the lifecycle to it; this version has nothing to do there.
 */
public class GooglePlay
{
	/**
	 * Keeps neither the activity nor the saved state, so every lifecycle call forwarded below
	 * returns at once.
	 */
	public GooglePlay( Activity activity, Bundle savedInstanceState )
	{
	}

	public void destroy( )
	{
	}

	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
	}

	public void onSaveInstanceState( Bundle savedInstanceState )
	{
	}

	public void pause( )
	{
	}

	public void resume( )
	{
	}

	public void start( )
	{
	}

	public void stop( )
	{
	}
}
