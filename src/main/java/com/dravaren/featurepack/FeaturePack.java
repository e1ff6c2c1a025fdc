/*
 * Holds one Activity's feature components and forwards lifecycle calls to them. The constructor
 * builds every component and publishes itself as a static instance, which getInstance returns
 * until destroy clears it. Each forwarding method, except onNewIntent, calls GooglePlay,
 * GoogleAccount and SparkPromo in that order. Utilities and InternalBrowser are only built and
 * exposed; they receive no lifecycle calls.
 */
package com.dravaren.featurepack;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dravaren.featurepack.google.GoogleAccount;
import com.dravaren.featurepack.google.GooglePlay;
import com.dravaren.sparkpromo.SparkPromo;

public class FeaturePack
{
	public static FeaturePack getInstance( )
	{
		return m_Instance;
	}
	
	public FeaturePack( Activity activity, Bundle savedInstanceState )
	{
		// The instance is set before the components exist. Any getInstance call made during their
		// constructors therefore sees this object with those component fields still null.
		m_Instance = this;
		m_Activity = activity;

		m_Utilities = new Utilities( m_Activity );
		m_GooglePlay = new GooglePlay( m_Activity, savedInstanceState );
		m_GoogleAccount = new GoogleAccount( m_Activity );
		m_InternalBrowser = new InternalBrowser( m_Activity );
		m_SparkPromo = new SparkPromo( m_Activity, savedInstanceState );
	}

	public void destroy( )
	{
		// Only the three lifecycle-aware components are torn down. After this, getInstance returns
		// null, but the getters on this object still return the old components.
		m_GooglePlay.destroy( );
		m_GoogleAccount.destroy( );
		m_SparkPromo.destroy( );

		m_Instance = null;
	}
	
	public Activity getActivity( )
	{
		return m_Activity;
	}

	public GoogleAccount getGoogleAccount( )
	{
		return m_GoogleAccount;
	}

	public GooglePlay getGooglePlay( )
	{
		return m_GooglePlay;
	}
	
	public InternalBrowser getInternalBrowser( )
	{
		return m_InternalBrowser;
	}
	
	public SparkPromo getSparkPromo( )
	{
		return m_SparkPromo;
	}
	
	public Utilities getUtilities( )
	{
		return m_Utilities;
	}

	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Every result goes to all three components; nothing here filters by requestCode.
		m_GooglePlay.onActivityResult( requestCode, resultCode, data );
		m_GoogleAccount.onActivityResult( requestCode, resultCode, data );
		m_SparkPromo.onActivityResult( requestCode, resultCode, data );
	}

	public void onNewIntent( Intent intent )
	{
		// Only SparkPromo receives new intents.
		m_SparkPromo.onNewIntent( intent );
	}

	public void onSaveInstanceState( Bundle savedInstanceState )
	{
		m_GooglePlay.onSaveInstanceState( savedInstanceState );
		m_GoogleAccount.onSaveInstanceState( savedInstanceState );
		m_SparkPromo.onSaveInstanceState( savedInstanceState );
	}

	public void pause( )
	{
		m_GooglePlay.pause( );
		m_GoogleAccount.pause( );
		m_SparkPromo.pause( );
	}

	public void resume( )
	{
		m_GooglePlay.resume( );
		m_GoogleAccount.resume( );
		m_SparkPromo.resume( );
	}

	public void start( )
	{
		m_GooglePlay.start( );
		m_GoogleAccount.start( );
		m_SparkPromo.start( );
	}

	public void stop( )
	{
		m_GooglePlay.stop( );
		m_GoogleAccount.stop( );
		m_SparkPromo.stop( );
	}
	
	private final Activity m_Activity;
	private final Utilities m_Utilities;
	private final GooglePlay m_GooglePlay;
	private final GoogleAccount m_GoogleAccount;
	private final InternalBrowser m_InternalBrowser;
	private final SparkPromo m_SparkPromo;
	
	/**
	 * Holds the most recently constructed object, or null before any construction and after
	 * destroy.
	 */
	private static FeaturePack m_Instance = null;
}
