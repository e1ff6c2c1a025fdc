package com.dravaren.sparkpromo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Promotions member of the feature pack. FeaturePack forwards the lifecycle to it; this version has nothing to do there.
 */
public class SparkPromo
{
	/**
	 * Keeps neither the activity nor the saved state. Every lifecycle call FeaturePack forwards,
	 * onNewIntent included, returns at once.
	 */
	public SparkPromo( Activity activity, Bundle savedInstanceState )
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

	public void onNewIntent( Intent intent )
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
