/*
 * Runs LauncherActivity under Robolectric through the licence check, the storage permission, the
 * expansion download and the hand-off to the game activity. Tests choose the licence answer with
 * TestPolicy, installed through the static slot that PolicyLauncher reads. A local HttpServer
 * serves the one expansion file, and m_Hold with m_Release lets a test pause that response midway.
 * After each test, stop() releases the server, joins any ExpansionDownloader threads and clears
 * the static policy, so tests stay independent. Many steps idle the main looper after acting,
 * because posted progress and dialog work run on it.
 */
package com.dravaren.launcher;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.licensing.LicenseCheckerCallback;
import com.dravaren.engine.SparkGameActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest
{
  /**
   * 1048576 bytes, the size the policy reports and the server sends. 1048576 >> 8 = 4096 is the
   * value the bars should reach.
   */
  private static final long SIZE = 1048576 ;
  /**
   * The main file of version 1 for the launcher package, in the name form getExpansionAPKFileName
   * builds.
   */
  private static final String MAIN = "main.1.com.dravaren.launcher.obb" ;

  /**
   * A licence answer of the test's own: 0 allows with the URLs given, a positive number refuses with
   * that reason, a negative one is an application error.
   */
  static class TestPolicy implements IExpansionPolicy
  {
    int m_Answer ;
    /**
     * Counts checkAccess calls, so a test can see whether retry asked again.
     */
    int m_Checks ;
    String m_Url ;

    TestPolicy (int p_Answer, String p_Url)
    {
      m_Answer = p_Answer ;
      m_Url = p_Url ;
    }

    public void checkAccess (LicenseCheckerCallback p_Callback)
    {
      m_Checks++ ;
      // Answers inside checkAccess, on the calling thread, so the downloader's latch opens before
      // it waits.
      if ( m_Answer == 0 ) p_Callback.allow( 256 ) ;
      else if ( m_Answer > 0 ) p_Callback.dontAllow( m_Answer ) ;
      else p_Callback.applicationError( -m_Answer ) ;
    }

    public void followLastLicensingUrl (Context p_Context) { }
    /**
     * Without a URL the policy names no files, so an allowed answer leaves nothing to download.
     */
    public int getExpansionURLCount () { return m_Url == null ? 0 : 1 ; }
    public String getExpansionURL (int p_Index) { return m_Url ; }
    public String getExpansionFileName (int p_Index) { return MAIN ; }
    public long getExpansionFileSize (int p_Index) { return SIZE ; }
  }

  /** The launcher with the test's policy in place of the licensing stand-in, while one is set. */
  public static class PolicyLauncher extends LauncherActivity
  {
    /**
     * Static because Robolectric builds the activity from its class. launch sets it, stop() clears
     * it, and null falls back to the launcher's own policy.
     */
    static IExpansionPolicy s_Policy ;

    @Override
    public IExpansionPolicy getExpansionPolicy ()
    {
      return s_Policy != null ? s_Policy : super.getExpansionPolicy() ;
    }
  }

  private ActivityController<? extends LauncherActivity> m_Controller ;
  private LauncherActivity m_Activity ;
  private HttpServer m_Server ;
  private final CountDownLatch m_Release = new CountDownLatch( 1 ) ;
  /**
   * Set by the test thread and read on the server's thread, hence volatile.
   */
  private volatile boolean m_Hold ;

  @Before
  public void serve () throws Exception
  {
    // Port 0 lets the system pick a free loopback port, which url() reads back.
    m_Server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 ) ;
    m_Server.createContext( "/" + MAIN, l_Exchange ->
    {
      // Declares the full length, so the client expects 1048576 bytes.
      l_Exchange.sendResponseHeaders( 200, SIZE ) ;
      try ( OutputStream l_Body = l_Exchange.getResponseBody() )
      {
        // 65536 bytes are sent and flushed first, so the client sees progress before any pause.
        l_Body.write( new byte[ 65536 ] ) ;
        l_Body.flush() ;
        // With m_Hold set, the handler waits up to 10 s for m_Release, leaving the download part
        // way through.
        if ( m_Hold ) m_Release.await( 10, TimeUnit.SECONDS ) ;
        // The remaining 1048576 − 65536 = 983040 bytes complete the body.
        l_Body.write( new byte[ (int)SIZE - 65536 ] ) ;
      }
      catch ( Exception l_Exception ) { }
    } ) ;
    m_Server.start() ;
  }

  @After
  public void stop () throws Exception
  {
    // Released before joining, so a held response can finish and its downloader can end.
    m_Release.countDown() ;
    finishDownloads() ;
    m_Server.stop( 0 ) ;
    // Reset so the next test's launcher uses its own policy unless that test sets one.
    PolicyLauncher.s_Policy = null ;
  }

  private String url (String p_Name)
  {
    return "http://127.0.0.1:" + m_Server.getAddress().getPort() + "/" + p_Name ;
  }

  /** Starts the launcher from the launcher intent, as Android does; with a policy, the test's. */
  private void launch (IExpansionPolicy p_Policy)
  {
    PolicyLauncher.s_Policy = p_Policy ;
    final Context l_Context = RuntimeEnvironment.getApplication() ;
    // The package's launcher intent, so the activity starts with the intent Android would give it.
    final Intent l_Intent = l_Context.getPackageManager().getLaunchIntentForPackage( l_Context.getPackageName() ) ;
    final Class<? extends LauncherActivity> l_Class = ( p_Policy == null ) ? LauncherActivity.class : PolicyLauncher.class ;
    m_Controller = Robolectric.buildActivity( l_Class, l_Intent ).setup() ;
    m_Activity = m_Controller.get() ;
  }

  private static void grantStorage ()
  {
    shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ;
  }

  private static File mainFile ()
  {
    // The same path the downloader writes to, so tests can create or inspect the file.
    return new File( ExpansionDownloader.getSaveFilePath( RuntimeEnvironment.getApplication() ), MAIN ) ;
  }

  private static void finishDownloads () throws InterruptedException
  {
    // Joins every live ExpansionDownloader for up to 10 s each, then idles the main looper so
    // posted progress and view changes are applied before the asserts.
    for ( Thread l_Thread : Thread.getAllStackTraces().keySet() )
    {
      if ( l_Thread instanceof ExpansionDownloader ) l_Thread.join( 10000 ) ;
    }
    shadowOf( Looper.getMainLooper() ).idle() ;
  }

  private String status ()
  {
    return ( (TextView)m_Activity.findViewById( R.id.status_text ) ).getText().toString() ;
  }

  private boolean shown (int p_Id)
  {
    return m_Activity.findViewById( p_Id ).getVisibility() == View.VISIBLE ;
  }

  private static AlertDialog click (int p_Button)
  {
    final AlertDialog l_Dialog = ShadowAlertDialog.getLatestAlertDialog() ;
    // performClick runs the button's listener, and idling then runs whatever it posted.
    l_Dialog.getButton( p_Button ).performClick() ;
    shadowOf( Looper.getMainLooper() ).idle() ;
    return l_Dialog ;
  }

  /** Answers the permission request that the launcher made, as the system's prompt does. */
  private String answerPermission (int p_Result)
  {
    // Robolectric records a permission request as an activity started for a result; this pops it.
    final Intent l_Request = shadowOf( m_Activity ).getNextStartedActivityForResult().intent ;
    final String[] l_Names = l_Request.getStringArrayExtra( PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES ) ;
    // Sends one result for the requested names, so it suits requests of a single permission.
    final Intent l_Answer = new Intent().putExtra( PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, l_Names ).putExtra( PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { p_Result } ) ;
    shadowOf( m_Activity ).receiveResult( l_Request, Activity.RESULT_OK, l_Answer ) ;
    // Returned so the test can check which permission was asked.
    return l_Names[ 0 ] ;
  }

  @Test
  public void startedAsAndroidStartsItTheLicenceRefuses ()
  {
    launch( null ) ;

    // The status shows the check under way, with the normal bar up and the error bar hidden.
    assertEquals( m_Activity.getString( R.string.checking_license ), status() ) ;
    assertTrue( shown( R.id.progress_bar ) ) ;
    assertFalse( shown( R.id.error_progress_bar ) ) ;
    // The refusal opens the store page for the package and finishes the launcher.
    final Intent l_Store = shadowOf( m_Activity ).getNextStartedActivity() ;
    assertEquals( Intent.ACTION_VIEW, l_Store.getAction() ) ;
    assertEquals( "market://details?id=com.dravaren.launcher", l_Store.getDataString() ) ;
    assertTrue( m_Activity.isFinishing() ) ;
  }

  @Test
  public void retryReasonShowsTheDialogThatRetriesOrQuits ()
  {
    // A refusal with reason 291 and no URLs.
    final TestPolicy l_Policy = new TestPolicy( 291, null ) ;
    launch( l_Policy ) ;

    assertEquals( m_Activity.getString( R.string.dont_allow ), status() ) ;
    assertEquals( m_Activity.getString( R.string.retry_button ), ShadowAlertDialog.getLatestAlertDialog().getButton( DialogInterface.BUTTON_POSITIVE ).getText() ) ;
    // Retry runs the check again: m_Checks goes from 1 to 2, the launcher stays open and the
    // dialog is shown again for the next click.
    click( DialogInterface.BUTTON_POSITIVE ) ;
    assertEquals( 2, l_Policy.m_Checks ) ;
    assertFalse( m_Activity.isFinishing() ) ;

    // Quitting finishes the launcher without opening the store.
    click( DialogInterface.BUTTON_NEGATIVE ) ;
    assertTrue( m_Activity.isFinishing() ) ;
    assertNull( shadowOf( m_Activity ).getNextStartedActivity() ) ;
  }

  @Test
  public void applicationErrorNamesTheError ()
  {
    // A negative answer becomes applicationError(3).
    launch( new TestPolicy( -3, null ) ) ;

    // The status names code 3. No dialog is shown and the launcher stays open.
    assertEquals( "License check failed: ERROR_NOT_MARKET_MANAGED (3)", status() ) ;
    assertFalse( m_Activity.isFinishing() ) ;
    assertNull( ShadowAlertDialog.getLatestAlertDialog() ) ;
  }

  @Test
  public void filesPresentLaunchTheGame () throws Exception
  {
    grantStorage() ;
    mainFile().getParentFile().mkdirs() ;
    // setLength makes the file exactly SIZE bytes, so doesFileExist matches and nothing needs
    // downloading.
    new RandomAccessFile( mainFile(), "rw" ).setLength( SIZE ) ;
    launch( new TestPolicy( 0, null ) ) ;

    // The next started activity is the game, and the launcher finishes.
    assertEquals( SparkGameActivity.class.getName(), shadowOf( m_Activity ).getNextStartedActivity().getComponent().getClassName() ) ;
    assertTrue( m_Activity.isFinishing() ) ;
  }

  @Test
  public void deniedStorageIsAskedExplainedThenSentToSettings () throws Exception
  {
    // Without a storage grant, the launcher first asks with an OK-only dialog.
    launch( new TestPolicy( 0, null ) ) ;

    // First ask: OK alone
    assertFalse( ShadowAlertDialog.getLatestAlertDialog().getButton( DialogInterface.BUTTON_NEGATIVE ).getVisibility() == View.VISIBLE ) ;
    // OK leads to the system permission request.
    click( DialogInterface.BUTTON_POSITIVE ) ;

    // Denied: explain, with retry and cancel
    shadowOf( m_Activity.getPackageManager() ).setShouldShowRequestPermissionRationale( Manifest.permission.READ_EXTERNAL_STORAGE, true ) ;
    // READ_EXTERNAL_STORAGE is asked first. Denied with the rationale flag on, the explain dialog
    // offers cancel beside retry.
    assertEquals( Manifest.permission.READ_EXTERNAL_STORAGE, answerPermission( PackageManager.PERMISSION_DENIED ) ) ;
    assertEquals( m_Activity.getString( R.string.text_button_cancel ), click( DialogInterface.BUTTON_POSITIVE ).getButton( DialogInterface.BUTTON_NEGATIVE ).getText() ) ;

    // Denied for good: the settings page, then the recheck on resume
    shadowOf( m_Activity.getPackageManager() ).setShouldShowRequestPermissionRationale( Manifest.permission.READ_EXTERNAL_STORAGE, false ) ;
    // Denied with the rationale flag off, the dialog offers the settings page instead.
    answerPermission( PackageManager.PERMISSION_DENIED ) ;
    assertEquals( m_Activity.getString( R.string.text_button_settings ), click( DialogInterface.BUTTON_POSITIVE ).getButton( DialogInterface.BUTTON_POSITIVE ).getText() ) ;
    final Intent l_Settings = shadowOf( m_Activity ).getNextStartedActivity() ;
    assertEquals( Settings.ACTION_APPLICATION_DETAILS_SETTINGS, l_Settings.getAction() ) ;
    // The details page of this package.
    assertEquals( "package:com.dravaren.launcher", l_Settings.getDataString() ) ;

    // Granted there, it goes on to download, through the licensing stand-in, which refuses
    grantStorage() ;
    // Cleared before resume, so from here the launcher's own policy answers, and its refusal shows
    // as the unlicensed state.
    PolicyLauncher.s_Policy = null ;
    // Pausing and resuming brings the launcher back as from the settings page, and it checks the
    // grant again.
    m_Controller.pause().resume() ;
    finishDownloads() ;
    // In the failure state the error bar and retry buttons are up, and the normal bar and
    // pause/cancel buttons are hidden.
    assertEquals( m_Activity.getString( R.string.state_failed_unlicensed ), status() ) ;
    assertTrue( shown( R.id.error_progress_bar ) ) ;
    assertFalse( shown( R.id.progress_bar ) ) ;
    assertTrue( shown( R.id.retry_buttons ) ) ;
    assertFalse( shown( R.id.pause_cancel_buttons ) ) ;
  }

  @Test
  public void cancelOrBackExits ()
  {
    launch( new TestPolicy( 0, null ) ) ;
    ShadowAlertDialog.getLatestAlertDialog().cancel() ;
    shadowOf( Looper.getMainLooper() ).idle() ;
    assertTrue( m_Activity.isFinishing() ) ;
    assertNull( shadowOf( m_Activity ).getLastRequestedPermission() ) ;

    // Write permission, after its first ask: the explain dialog, whose cancel exits
    shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( Manifest.permission.READ_EXTERNAL_STORAGE ) ;
    launch( new TestPolicy( 0, null ) ) ;
    click( DialogInterface.BUTTON_POSITIVE ) ;
    shadowOf( m_Activity.getPackageManager() ).setShouldShowRequestPermissionRationale( Manifest.permission.WRITE_EXTERNAL_STORAGE, true ) ;
    assertEquals( Manifest.permission.WRITE_EXTERNAL_STORAGE, answerPermission( PackageManager.PERMISSION_DENIED ) ) ;
    click( DialogInterface.BUTTON_NEGATIVE ) ;
    assertTrue( m_Activity.isFinishing() ) ;
  }

  @Test
  public void downloadWritesTheFileWithProgressAndHandsOff () throws Exception
  {
    grantStorage() ;
    // A file of the wrong size is downloaded again
    mainFile().getParentFile().mkdirs() ;
    // A 10-byte file fails the size check, so it is deleted and downloaded again to 1048576 bytes.
    new RandomAccessFile( mainFile(), "rw" ).setLength( 10 ) ;
    launch( new TestPolicy( 0, url( MAIN ) ) ) ;
    finishDownloads() ;

    assertEquals( SIZE, mainFile().length() ) ;
    for ( int l_Bar : new int[] { R.id.progress_bar, R.id.error_progress_bar } )
    {
      // Both bars end at 4096 of 4096, the byte counts divided by 256.
      assertEquals( SIZE >> 8, ( (ProgressBar)m_Activity.findViewById( l_Bar ) ).getMax() ) ;
      assertEquals( SIZE >> 8, ( (ProgressBar)m_Activity.findViewById( l_Bar ) ).getProgress() ) ;
    }
    assertEquals( SparkGameActivity.class.getName(), shadowOf( m_Activity ).getNextStartedActivity().getComponent().getClassName() ) ;
    assertTrue( m_Activity.isFinishing() ) ;
  }

  @Test
  public void cancelThenRetriesReportEachFailure () throws Exception
  {
    grantStorage() ;
    // The server pauses after 65536 bytes, so the download is caught part way through.
    m_Hold = true ;
    final TestPolicy l_Policy = new TestPolicy( 0, url( MAIN ) ) ;
    launch( l_Policy ) ;
    final ProgressBar l_Progress = m_Activity.findViewById( R.id.progress_bar ) ;
    // Polls up to 1000 times, 10 ms apart, idling the looper so posted progress reaches the bar;
    // that is about 10 s at most.
    for ( int l_Try = 0 ; l_Try < 1000 && l_Progress.getProgress() == 0 ; l_Try++ )
    {
      Thread.sleep( 10 ) ;
      shadowOf( Looper.getMainLooper() ).idle() ;
    }
    assertEquals( m_Activity.getString( R.string.state_downloading ), status() ) ;

    // Cancels while the server holds. The release then lets the next read return, so the abort is
    // seen between reads.
    m_Activity.findViewById( R.id.cancel_download_button ).performClick() ;
    m_Release.countDown() ;
    finishDownloads() ;
    assertEquals( m_Activity.getString( R.string.state_failed_cancelled ), status() ) ;
    // The partial file is gone and the state reads cancelled.
    assertFalse( mainFile().exists() ) ;
    assertTrue( shown( R.id.retry_buttons ) ) ;
    assertFalse( shown( R.id.error_progress_bar ) ) ;

    // An application error while fetching the URLs
    l_Policy.m_Answer = -5 ;
    // Retry starts a new download with the policy now answering applicationError(5), which is
    // reported as failed fetching url.
    m_Activity.findViewById( R.id.retry_download_button ).performClick() ;
    finishDownloads() ;
    assertEquals( m_Activity.getString( R.string.state_failed_fetching_url ), status() ) ;
    assertTrue( shown( R.id.error_progress_bar ) ) ;

    // An I/O failure
    l_Policy.m_Answer = 0 ;
    // No context serves that path, so the server answers 404, openStream throws an IOException,
    // and the state reads failed.
    l_Policy.m_Url = url( "missing.obb" ) ;
    m_Activity.findViewById( R.id.retry_download_button ).performClick() ;
    finishDownloads() ;
    assertEquals( m_Activity.getString( R.string.state_failed ), status() ) ;
    assertTrue( shown( R.id.retry_buttons ) ) ;
  }

  @Test
  public void onlyAFullGrantVerifies ()
  {
    // An empty result array counts as not granted, and one denial among grants also fails.
    assertFalse( LauncherActivity.verifyPermissions( new int[ 0 ] ) ) ;
    assertTrue( LauncherActivity.verifyPermissions( new int[] { PackageManager.PERMISSION_GRANTED } ) ) ;
    assertFalse( LauncherActivity.verifyPermissions( new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED } ) ) ;
  }

  @Test
  public void expansionFileNamesCarryVersionAndPackage ()
  {
    // The name is main or patch, then the version, the package name and .obb.
    assertEquals( MAIN, LauncherActivity.getExpansionAPKFileName( RuntimeEnvironment.getApplication(), true, 1 ) ) ;
    assertEquals( "patch.7.com.dravaren.launcher.obb", LauncherActivity.getExpansionAPKFileName( RuntimeEnvironment.getApplication(), false, 7 ) ) ;
  }
}
