/*
 * Passes Android input to native code. Key events and generic motion events go to native
 * dispatchers along with their source device id, and the native side's boolean result is handed
 * back to the caller. On Jelly Bean and later, a listener also reports when input devices are
 * added, changed or removed. Constructing the object starts listening, and dispose stops it.
 */
package com.dravaren.axinput;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;

import unnamed.StringTable;

public class AndroidXInput
{
	private static String TAG = StringTable.get( 1144 );
	
	public AndroidXInput( Context context )
	{
		// On older releases both fields stay null, so no device callbacks arrive and dispose does
		// nothing.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
		{
			m_Listener = new Listener( );
			m_InputManager = (InputManager) context.getSystemService( StringTable.get( 1145 ) );

			try
			{
				// The main-looper Handler delivers device callbacks on the main thread. A failed
				// registration is only printed, leaving the object constructed but not listening.
				m_InputManager.registerInputDeviceListener( m_Listener, new Handler( context.getMainLooper( ) ) );
			}
			catch ( Exception e )
			{
				e.printStackTrace( );
			}
		}
		else
		{
			m_Listener = null;
			m_InputManager = null;
		}
	}

	public void dispose( )
	{
		try
		{
			// This check covers the pre-Jelly Bean path, where no listener was ever registered.
			if ( m_InputManager != null )
			{
				m_InputManager.unregisterInputDeviceListener( m_Listener );
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace( );
		}
	}

	public static boolean dispatchGenericMotionEvent( MotionEvent event )
	{
		// This is static, so it works without any instance existing.
		return nativeDispatchGenericMotionEvent( event.getDeviceId( ), event );
	}

	public static boolean dispatchKeyEvent( KeyEvent event )
	{
		return nativeDispatchKeyEvent( event.getDeviceId( ), event );
	}

	/**
	 * Listener is an inner class because the native device callbacks are instance methods of the
	 * enclosing object.
	 */
	@TargetApi( Build.VERSION_CODES.JELLY_BEAN )
	private class Listener implements InputManager.InputDeviceListener
	{
		@Override
		public void onInputDeviceAdded( int deviceId )
		{
			nativeOnDeviceAdded( deviceId );
		}

		@Override
		public void onInputDeviceChanged( int deviceId )
		{
			nativeOnDeviceChanged( deviceId );
		}

		@Override
		public void onInputDeviceRemoved( int deviceId )
		{
			nativeOnDeviceRemoved( deviceId );
		}
	}

	native private static boolean nativeDispatchGenericMotionEvent( int deviceId, MotionEvent motionEvent );

	native private static boolean nativeDispatchKeyEvent( int deviceId, KeyEvent keyEvent );

	native private void nativeOnDeviceAdded( int deviceId );

	native private void nativeOnDeviceChanged( int deviceId );

	native private void nativeOnDeviceRemoved( int deviceId );

	private final Listener m_Listener;
	private final InputManager m_InputManager;
}
