/*
 * Stand-in for the game engine's activity. The engine is a host that is not part of this project:
 * this activity does only its part for the feature pack and the input bridge. It creates
 * FeaturePack and AndroidXInput, forwards the lifecycle and input to them and tears them down.
 * The engine's native library, which receives their native calls, is not here either: under
 * Robolectric those calls answer nothing.
 */
package com.dravaren.engine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dravaren.axinput.AndroidXInput;
import com.dravaren.featurepack.FeaturePack;

public class SparkGameActivity extends Activity
{
	private FeaturePack m_FeaturePack;
	private AndroidXInput m_Input;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		m_FeaturePack = new FeaturePack( this, savedInstanceState );
		m_Input = new AndroidXInput( this );
	}

	@Override
	protected void onStart( )
	{
		super.onStart( );
		m_FeaturePack.start( );
	}

	@Override
	protected void onStop( )
	{
		m_FeaturePack.stop( );
		super.onStop( );
	}

	@Override
	protected void onPause( )
	{
		m_FeaturePack.pause( );
		super.onPause( );
	}

	@Override
	protected void onResume( )
	{
		super.onResume( );
		m_FeaturePack.resume( );
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		m_FeaturePack.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	protected void onNewIntent( Intent intent )
	{
		super.onNewIntent( intent );
		m_FeaturePack.onNewIntent( intent );
	}

	@Override
	protected void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		m_FeaturePack.onSaveInstanceState( outState );
	}

	@Override
	public boolean dispatchKeyEvent( KeyEvent event )
	{
		return AndroidXInput.dispatchKeyEvent( event ) || super.dispatchKeyEvent( event );
	}

	@Override
	public boolean dispatchGenericMotionEvent( MotionEvent event )
	{
		return AndroidXInput.dispatchGenericMotionEvent( event ) || super.dispatchGenericMotionEvent( event );
	}

	@Override
	protected void onDestroy( )
	{
		m_Input.dispose( );
		m_FeaturePack.destroy( );
		super.onDestroy( );
	}
}
