/*
 * Drives the engine's game activity under Robolectric and checks the FeaturePack singleton it
 * creates: the pack's members, input forwarding to the engine, the Utilities helpers and the
 * Google account flow. Two shadows replace the engine-side methods of AndroidXInput and
 * GoogleAccount and record into static lists, which startGame clears before each test. Sign-in
 * results travel through returnSignIn, which takes the sign-in screen the activity started and
 * feeds it a chosen result. Each test begins from a freshly set-up activity with any stored
 * account signed out.
 */
package com.dravaren.featurepack;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dravaren.axinput.AndroidXInput;
import com.dravaren.engine.SparkGameActivity;
import com.dravaren.featurepack.google.GoogleAccount;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import unnamed.StringTable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The feature pack and input bridge as the game engine's activity (its stand-in) hosts them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { FeaturePackTest.EngineInput.class, FeaturePackTest.EngineAccount.class })
public class FeaturePackTest
{
	/** The engine's side of AndroidXInput: records what reaches it and consumes nothing. */
	@Implements(AndroidXInput.class)
	public static class EngineInput
	{
		/**
		 * Static because the shadowed methods are static. The list outlives a single test, so
		 * startGame clears it.
		 */
		static final List<Object> s_Events = new ArrayList<Object>( );

		@Implementation
		protected static boolean nativeDispatchKeyEvent( int deviceId, KeyEvent keyEvent )
		{
			s_Events.add( keyEvent );
			// Returning false tells AndroidXInput the engine did not consume the event, so the
			// activity still handles it.
			return false;
		}

		@Implementation
		protected static boolean nativeDispatchGenericMotionEvent( int deviceId, MotionEvent motionEvent )
		{
			s_Events.add( motionEvent );
			return false;
		}
	}

	/** The engine's side of GoogleAccount: records each result it is told. */
	@Implements(GoogleAccount.class)
	public static class EngineAccount
	{
		/**
		 * Each entry is the call name plus its status or success flag, so a test can compare the
		 * whole sequence in order.
		 */
		static final List<String> s_Results = new ArrayList<String>( );

		@Implementation
		protected void notifySignInResult( int status, String message )
		{
			s_Results.add( "signIn " + status );
		}

		@Implementation
		protected void notifySignOutResult( boolean success, String message )
		{
			s_Results.add( "signOut " + success );
		}

		@Implementation
		protected void notifyDisconnectResult( boolean success, String message )
		{
			s_Results.add( "disconnect " + success );
		}
	}

	// Its assets are the system's, so the game's json asset can't be found there and Utilities
	// takes its failure path.
	public static class NoAssetsActivity extends Activity
	{
		@Override
		public AssetManager getAssets( )
		{
			return Resources.getSystem( ).getAssets( );
		}
	}

	private ActivityController<SparkGameActivity> m_Controller;
	private SparkGameActivity m_Activity;
	private FeaturePack m_Pack;

	@Before
	public void startGame( )
	{
		EngineInput.s_Events.clear( );
		EngineAccount.s_Results.clear( );
		// setup() takes the activity through create, start, resume and visible. The pack is
		// fetched afterwards, because the activity makes it.
		m_Controller = Robolectric.buildActivity( SparkGameActivity.class ).setup( );
		m_Activity = m_Controller.get( );
		m_Pack = FeaturePack.getInstance( );
		// No account from an earlier test
		GoogleSignIn.getClient( m_Activity, GoogleSignInOptions.DEFAULT_SIGN_IN ).signOut( );
	}

	/** Signs in through the sign-in screen, then starts the game anew: the run keeps the account. */
	private void signInAndRestart( )
	{
		m_Pack.getGoogleAccount( ).signIn( );
		returnSignIn( Activity.RESULT_OK, new Intent( ).putExtra( GoogleSignInApi.EXTRA_ACCOUNT_NAME, "player@example.com" ) );
		// The old activity is destroyed before the new one is built. Only the account stored by
		// the sign-in library carries over to the new pack.
		m_Controller.pause( ).stop( ).destroy( );
		m_Controller = Robolectric.buildActivity( SparkGameActivity.class ).setup( );
		m_Activity = m_Controller.get( );
		// Fetched again because destroying the old activity clears the singleton, as
		// activityMakesAndDestroysThePack checks.
		m_Pack = FeaturePack.getInstance( );
	}

	@Test
	public void activityMakesAndDestroysThePack( )
	{
		// The pack keeps the very activity that created it.
		assertSame( m_Activity, m_Pack.getActivity( ) );
		assertNotNull( m_Pack.getUtilities( ) );
		assertNotNull( m_Pack.getGoogleAccount( ) );
		assertNotNull( m_Pack.getGooglePlay( ) );
		assertNotNull( m_Pack.getInternalBrowser( ) );
		assertNotNull( m_Pack.getSparkPromo( ) );

		m_Controller.pause( ).stop( ).destroy( );
		// Destroy clears the singleton, so getInstance returns null until another activity sets
		// one up.
		assertNull( FeaturePack.getInstance( ) );
	}

	@Test
	public void inputReachesTheEngineThenTheActivity( )
	{
		KeyEvent down = new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK );
		KeyEvent up = new KeyEvent( KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK );
		// A hover move at (1, 1) with no meta state. As a generic motion event, it goes through
		// dispatchGenericMotionEvent.
		MotionEvent motion = MotionEvent.obtain( 0, 0, MotionEvent.ACTION_HOVER_MOVE, 1, 1, 0 );
		m_Activity.dispatchKeyEvent( down );
		m_Activity.dispatchKeyEvent( up );
		m_Activity.dispatchGenericMotionEvent( motion );

		// Both key events and then the motion event, in that order, each seen by the engine
		// exactly once.
		assertEquals( List.of( down, up, motion ), EngineInput.s_Events );
		// Not consumed by the engine, back reaches the activity's own handling
		assertTrue( m_Activity.isFinishing( ) );
	}

	@Test
	public void md5OfKnownInputs( )
	{
		// Fixed digests of the empty string and "abc", expected as 32 lowercase hex digits.
		assertEquals( "d41d8cd98f00b204e9800998ecf8427e", m_Pack.getUtilities( ).MD5( "" ) );
		assertEquals( "900150983cd24fb0d6963f7d28e17f72", m_Pack.getUtilities( ).MD5( "abc" ) );
	}

	private List<String> shownButtons( AlertDialog dialog )
	{
		List<String> titles = new ArrayList<String>( );
		// The positive button's parent is the bar that holds all the dialog's buttons, so its
		// children give their on-screen order.
		LinearLayout bar = (LinearLayout) dialog.findViewById( android.R.id.button1 ).getParent( );
		// Only visible Buttons count, so unused slots are left out of a two-button box.
		for ( int i = 0; i < bar.getChildCount( ); i++ )
			if ( bar.getChildAt( i ) instanceof Button && bar.getChildAt( i ).getVisibility( ) == View.VISIBLE )
				titles.add( ( (Button) bar.getChildAt( i ) ).getText( ).toString( ) );
		return titles;
	}

	@Test
	public void messageBoxPutsTitlesInTheOrderGiven( )
	{
		Utilities utilities = m_Pack.getUtilities( );
		utilities.showMessageBox( utilities.createMessageBox( "Title", "Message", new String[] { "A", "B", "C" } ) );
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog( );
		assertTrue( box.isShowing( ) );
		assertEquals( "Title", shadowOf( box ).getTitle( ).toString( ) );
		// Titles given as an array are shown left to right in that order.
		assertEquals( List.of( "A", "B", "C" ), shownButtons( box ) );
		// The probe dialog and the box
		assertEquals( 2, ShadowDialog.getShownDialogs( ).size( ) );

		// A null title is accepted.
		utilities.showMessageBox( utilities.createMessageBox( null, "Two", new String[] { "Yes", "No" } ) );
		assertEquals( List.of( "Yes", "No" ), shownButtons( ShadowAlertDialog.getLatestAlertDialog( ) ) );
		// The probe ran once
		assertEquals( 3, ShadowDialog.getShownDialogs( ).size( ) );
	}

	@Test
	public void gameJsonIsReadOnceAndAFailureFinishes( )
	{
		// optInt yields 0 for a missing key, so a value of 1 proves the asset was read and holds
		// obb_main_version.
		assertEquals( 1, m_Pack.getUtilities( ).getGameJson( ).optInt( "obb_main_version" ) );
		// The same instance comes back twice, so the json is parsed once and kept.
		assertSame( m_Pack.getUtilities( ).getGameJson( ), m_Pack.getUtilities( ).getGameJson( ) );

		Activity noAssets = Robolectric.buildActivity( NoAssetsActivity.class ).create( ).get( );
		// A fresh Utilities on the asset-less activity: the read fails, null comes back and the
		// activity is finished.
		assertNull( new Utilities( noAssets ).getGameJson( ) );
		assertTrue( noAssets.isFinishing( ) );
	}

	@Test
	public void shopAndEmailStartTheirIntents( )
	{
		// getNextStartedActivity pops the queue of started intents, so each check takes the next
		// intent in order.
		m_Pack.getUtilities( ).launchNookShopIntent( "9781234567890" );
		Intent shop = shadowOf( m_Activity ).getNextStartedActivity( );
		assertEquals( StringTable.getString( 1153 ), shop.getAction( ) );
		assertEquals( "9781234567890", shop.getStringExtra( StringTable.getString( 1154 ) ) );

		assertTrue( m_Pack.getUtilities( ).sendEmail( "player@example.com", "Hi", "Body", "Send" ) );
		// sendEmail starts a chooser. The mail intent is the chooser's EXTRA_INTENT, addressed
		// through a mailto URI and carrying the subject.
		Intent email = shadowOf( m_Activity ).getNextStartedActivity( ).getParcelableExtra( Intent.EXTRA_INTENT );
		assertEquals( "mailto:player@example.com", email.getDataString( ) );
		assertEquals( "Hi", email.getStringExtra( StringTable.getString( 305 ) ) );

		// With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
		// nothing resolves, and sendEmail then returns false.
		shadowOf( m_Activity.getApplication( ) ).checkActivities( true );
		assertFalse( m_Pack.getUtilities( ).sendEmail( "player@example.com", "Hi", "Body", "Send" ) );
	}

	private void returnSignIn( int resultCode, Intent data )
	{
		// Pops the latest activity started for a result, checks its request code, and delivers the
		// result to the activity as the screen would return it.
		ShadowActivity.IntentForResult started = shadowOf( m_Activity ).getNextStartedActivityForResult( );
		assertEquals( 1150, started.requestCode );
		shadowOf( m_Activity ).receiveResult( started.intent, resultCode, data );
	}

	@Test
	public void signInShowsTheScreenOnceAndTakesItsAccount( )
	{
		GoogleAccount account = m_Pack.getGoogleAccount( );
		// Marks the account as signing in until a result arrives.
		account.signIn( );
		assertTrue( account.isSigningIn( ) );
		account.signIn( );
		returnSignIn( Activity.RESULT_OK, new Intent( ).putExtra( GoogleSignInApi.EXTRA_ACCOUNT_NAME, "player@example.com" ) );
		// A second signIn under way started nothing
		assertNull( shadowOf( m_Activity ).getNextStartedActivityForResult( ) );

		assertTrue( account.isSignedIn( ) );
		assertFalse( account.isSigningIn( ) );
		// The pack's account is the one the sign-in library now holds as last signed in.
		assertSame( account.getAccount( ), GoogleSignIn.getLastSignedInAccount( m_Activity ) );
		// The two signIn calls produced exactly one result for the engine.
		assertEquals( List.of( "signIn 1" ), EngineAccount.s_Results );
	}

	@Test
	public void silentSignInTakesTheAccountOfThisRun( )
	{
		signInAndRestart( );
		// With the account stored by the previous run, silentSignIn signs in without starting any
		// screen.
		m_Pack.getGoogleAccount( ).silentSignIn( );
		assertTrue( m_Pack.getGoogleAccount( ).isSignedIn( ) );
		assertNull( shadowOf( m_Activity ).getNextStartedActivityForResult( ) );
	}

	@Test
	public void failedSignInResultsLeaveNoAccount( )
	{
		GoogleAccount account = m_Pack.getGoogleAccount( );
		// Three rounds: OK carrying a network-error status, canceled with no data, and OK with an
		// empty intent.
		int[] resultCodes = { Activity.RESULT_OK, Activity.RESULT_CANCELED, Activity.RESULT_OK };
		Intent[] data = { new Intent( ).putExtra( GoogleSignInApi.EXTRA_STATUS_CODE, GoogleSignInStatusCodes.NETWORK_ERROR ), null, new Intent( ) };
		for ( int i = 0; i < 3; i++ )
		{
			account.signIn( );
			returnSignIn( resultCodes[ i ], data[ i ] );
			// Each failure clears both flags, so the next round's signIn starts the screen again.
			assertFalse( account.isSignedIn( ) );
			assertFalse( account.isSigningIn( ) );
		}
		// Network error, user canceled, unknown
		assertEquals( List.of( "signIn 3", "signIn 2", "signIn 0" ), EngineAccount.s_Results );

		// No account is stored, so the silent attempt also fails. It adds one more result and
		// leaves no sign-in under way.
		account.silentSignIn( );
		assertFalse( account.isSigningIn( ) );
		assertEquals( "signIn 0", EngineAccount.s_Results.get( 3 ) );
	}

	@Test
	public void loudSignInSignsOutFirst( )
	{
		signInAndRestart( );
		m_Pack.getGoogleAccount( ).loudSignIn( );
		// The stored account is already gone while the screen is up, so loudSignIn signs out
		// before showing it.
		assertNull( GoogleSignIn.getLastSignedInAccount( m_Activity ) );
		assertTrue( m_Pack.getGoogleAccount( ).isSigningIn( ) );
		// Answers the started screen, so its request is consumed.
		returnSignIn( Activity.RESULT_CANCELED, null );
	}

	@Test
	public void signOutAndDisconnectForgetTheAccount( )
	{
		GoogleAccount account = m_Pack.getGoogleAccount( );
		account.signIn( );
		returnSignIn( Activity.RESULT_OK, new Intent( ).putExtra( GoogleSignInApi.EXTRA_ACCOUNT_NAME, "player@example.com" ) );
		// Sign-out completes here and clears both the account and the signing-out flag.
		account.signOut( );
		assertFalse( account.isSignedIn( ) );
		assertFalse( account.isSigningOut( ) );

		account.signIn( );
		returnSignIn( Activity.RESULT_OK, new Intent( ).putExtra( GoogleSignInApi.EXTRA_ACCOUNT_NAME, "player@example.com" ) );
		account.disconnect( );
		assertFalse( account.isSignedIn( ) );
		assertFalse( account.isDisconnecting( ) );
		// Disconnect also clears the library's stored account.
		assertNull( GoogleSignIn.getLastSignedInAccount( m_Activity ) );
		// One result per call, in call order, each reporting success.
		assertEquals( List.of( "signIn 1", "signOut true", "signIn 1", "disconnect true" ), EngineAccount.s_Results );
	}
}
