/*
 * Runs the startup sequence for a game whose data comes in expansion (.obb) files. It checks the
 * license, asks for storage read or write permission, checks that the files listed in the
 * game.json asset exist at their expected sizes, downloads them if needed, and then starts the
 * game activity named in the activity's meta-data. The sequence is a state machine driven by
 * setLaunchState, which stores the new LaunchState and runs that state's enter handler. Handlers
 * chain into further states at once, while dialogs, permission results, onResume and license
 * callbacks resume the sequence later. Download state codes and progress arrive through the
 * IDownloaderClient methods and are shown on the download screen.
 */
package com.dravaren.launcher;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.licensing.LicenseCheckerCallback;
import com.dravaren.launcher.google.GoogleExpansionPolicy;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LauncherActivity extends Activity implements IDownloaderClient
{
  /**
   * States of the launch sequence. WaitForResponse and WaitForResume have no enter handler in
   * setLaunchState; they only mark that the code is waiting for a permission result or for the
   * user to come back from the settings screen.
   */
  private enum LaunchState
  {
    CheckLicense,
    CheckExpansionFiles,
    Launch,
    Download,
    RequestRead,
    RequestWrite,
    WaitForResponse,
    WaitForResume,
    Failed,
    Exit,
  }

  private static final String TAG = "SparkLauncher";

  /**
   * Current launch state. It changes through setLaunchState, except in onEnterExit, which assigns
   * it directly.
   */
  private LaunchState m_LaunchState = LaunchState.CheckLicense;

  /**
   * Reads the stream to its end in chunks of up to 4096 bytes, decodes each chunk with the
   * platform default charset and appends it to the result.
   */
  private String readInputStream (InputStream inputStream) throws IOException
  {
    final StringBuffer l_Buffer = new StringBuffer() ;
    final byte[] l_Bytes = new byte[4096] ;
    int l_BytesRead ;

    while ( ( l_BytesRead = inputStream.read( l_Bytes ) ) != -1 )
    {
      l_Buffer.append( new String( l_Bytes, 0, l_BytesRead ) ) ;
    }

    return l_Buffer.toString() ;
  }

  /**
   * An expansion file name together with its expected size.
   */
  private static class ExpansionFile
  {
    public final String File ;
    public final long FileSize ;

    ExpansionFile (String p_File, long p_FileSize)
    {
      File = p_File ;
      FileSize = p_FileSize ;
    }
  }

  // getExpansionAPKFileName Return the file name for the Market Downloader
  // This creates a consistent path for any file set to the same version
  public static String getExpansionAPKFileName (Context c, boolean mainFile, int versionCode)
  {
    // For example, a main file with version 12 in package com.example.app is named
    // main.12.com.example.app.obb; a patch file uses the prefix "patch." instead.
    return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb" ;
  }

  // Go get the list of files from the game settings
  private ExpansionFile[] getExpansionFiles () throws Exception
  {
    try
    {
      final String l_JSON ;
      // try-with-resources closes the asset stream even when reading it throws.
      try ( InputStream l_Stream = getAssets().open( "game.json" ) )
      {
        l_JSON = readInputStream( l_Stream ) ;
      }
      final JSONObject l_Parms = new JSONObject( l_JSON ) ;

      // A missing key reads as 0, and a file whose version or size is not positive is left out of
      // the list, so a game.json with neither pair gives an empty array.
      final int l_MainFileVersion = l_Parms.optInt( "obb_main_version", 0 ) ;
      final int l_MainFileSize = l_Parms.optInt( "obb_main_size", 0 ) ;
      final int l_PatchFileVersion = l_Parms.optInt( "obb_patch_version", 0 ) ;
      final int l_PatchFileSize = l_Parms.optInt( "obb_patch_size", 0 ) ;

      final List<ExpansionFile> l_List = new ArrayList<ExpansionFile>() ;

      if ( l_MainFileVersion > 0 && l_MainFileSize > 0 )
      {
        l_List.add( new ExpansionFile( getExpansionAPKFileName( this, true, l_MainFileVersion ), l_MainFileSize ) ) ;
      }

      if ( l_PatchFileVersion > 0 && l_PatchFileSize > 0 )
      {
        l_List.add( new ExpansionFile( getExpansionAPKFileName( this, false, l_PatchFileVersion ), l_PatchFileSize ) ) ;
      }

      return l_List.toArray( new ExpansionFile[ 0 ] ) ;
    }
    catch ( IOException l_IO )
    {
      // Both failures are rethrown as a plain Exception with a readable message;
      // expansionFilesDelivered catches it and treats the list as empty.
      throw new Exception( "Failed to open game.json. Please check you assets.", l_IO ) ;
    }
    catch ( JSONException l_JSON )
    {
      throw new Exception( "Failed to parse game.json.", l_JSON ) ;
    }
  }

  /**
   * Returns true only when game.json lists at least one file and every listed file is present with
   * its expected size. A read or parse error or an empty list returns false, which sends the
   * caller into the Download state.
   */
  private boolean expansionFilesDelivered ()
  {
    ExpansionFile[] l_Files = null ;

    try
    {
      l_Files = getExpansionFiles() ;
    }
    catch ( Exception l_Exception )
    {
      l_Exception.printStackTrace() ;
    }

    boolean l_Delivered = true ;

    if ( l_Files == null || l_Files.length <= 0 )
    {
      Log.e( TAG, "Internal: List of expansion files is empty. Check your project configuration." ) ;
      l_Delivered = false ;
    }
    else
    {
      Log.v( TAG, "Checking expansion files at \"" + ExpansionDownloader.getSaveFilePath( this ) + "\":" ) ;

      // The loop does not stop at the first missing file, so the status of every file is logged.
      for ( ExpansionFile l_File : l_Files )
      {
        boolean l_FileExists = ExpansionDownloader.doesFileExist( this, l_File.File, l_File.FileSize, false ) ;
        Log.v( TAG, "    \"" + l_File.File + "\": " + ( l_FileExists ? "Found" : "Not found" ) ) ;

        if ( !l_FileExists )
        {
          l_Delivered = false ;
        }
      }
    }

    return l_Delivered ;
  }

  private TextView m_StatusText ;
  private View m_Dashboard ;
  private View m_RetryDashboard ;
  private ProgressBar m_ProgressBar ;
  private ProgressBar m_ErrorProgressBar ;
  private Button m_CancelButton ;
  private Button m_RetryButton ;

  /**
   * Builds the download screen and keeps its views for onDownloadStateChanged and
   * onDownloadProgress. The pause, retry and cancel buttons start hidden; startDownload later
   * shows the retry button.
   */
  private void initializeDownloadUI ()
  {
    setContentView( R.layout.main ) ;

    m_ProgressBar = (ProgressBar)findViewById( R.id.progress_bar ) ;
    m_ErrorProgressBar = (ProgressBar)findViewById( R.id.error_progress_bar ) ;
    m_StatusText = (TextView)findViewById( R.id.status_text ) ;
    m_Dashboard = findViewById( R.id.pause_cancel_buttons ) ;
    m_RetryDashboard = findViewById( R.id.retry_buttons ) ;
    m_CancelButton = (Button)findViewById( R.id.cancel_download_button ) ;
    m_RetryButton = (Button)findViewById( R.id.retry_download_button ) ;
    final Button l_PauseButton = (Button)findViewById( R.id.pause_download_button ) ;

    l_PauseButton.setVisibility( View.GONE ) ;
    m_RetryButton.setVisibility( View.GONE ) ;
    m_CancelButton.setVisibility( View.GONE ) ;

    m_StatusText.setText( "" ) ;

    m_CancelButton.setOnClickListener( new View.OnClickListener()
    {
      @Override
      public void onClick (View view)
      {
        m_Downloader.requestAbortDownload() ;
      }
    } ) ;

    m_RetryButton.setOnClickListener( new View.OnClickListener()
    {
      @Override
      public void onClick (View view)
      {
        // Retry only acts while in the Download state: the running downloader is interrupted and
        // replaced by a fresh one, so m_Downloader points at the newest downloader.
        if ( m_LaunchState == LaunchState.Download )
        {
          // Interrupt the current download
          m_Downloader.interrupt() ;

          // Start a new download
          m_Downloader = new ExpansionDownloader( LauncherActivity.this ) ;
          m_Downloader.start() ;
        }
      }
    } ) ;
  }

  /**
   * Reads a value from this activity's manifest meta-data and returns it as text. It returns null
   * when there is no meta-data, when the key is absent, or when the component cannot be found.
   * Non-string values are converted with toString.
   */
  private String getMetaDataString (String p_Key)
  {
    String l_Value = null ;

    try
    {
      final PackageManager l_PackageMgr = getPackageManager() ;
      final Intent l_Intent = getIntent() ;
      final ComponentName l_ComponentName = l_Intent.getComponent() ;
      final ActivityInfo l_Activity = l_PackageMgr.getActivityInfo( l_ComponentName, PackageManager.GET_META_DATA ) ;

      if ( l_Activity.metaData != null )
      {
        final Object l_RawValue = l_Activity.metaData.get( p_Key ) ;

        if ( l_RawValue != null )
        {
          l_Value = l_RawValue.toString() ;
        }
      }
    }
    catch ( PackageManager.NameNotFoundException l_Exception )
    {
    }

    return l_Value ;
  }

  private void launchGameActivity()
  {
    // Start the next activity
    Intent l_Intent = new Intent() ;
    // The target class name comes from the SPARK_GAME_ACTIVITY meta-data entry of this activity.
    l_Intent.setClassName( this, getMetaDataString( "SPARK_GAME_ACTIVITY" ) ) ;
    startActivity( l_Intent ) ;

    // Destroy
    finish() ;
    // Called after finish with 0, 0 so the switch to the game shows no transition animation.
    overridePendingTransition( 0, 0 ) ;
  }

  /**
   * Shows a dialog before asking for a permission and returns true once the dialog is shown; below
   * API level M it returns false. The choice rests on two flags:
   * shouldShowRequestPermissionRationale, and whether markAsAsked has already recorded a request.
   * Never asked: an OK-only explanation, then the system request. Rationale wanted: Retry or
   * Cancel, then the system request. Asked before with no rationale: Settings or Cancel, where
   * Settings opens this app's details page.
   */
  @TargetApi(Build.VERSION_CODES.M)
  boolean requestPermissionWithPrettyPlease (final String p_Permission, final int p_RequestID)
  {
    boolean l_Result = false ;

    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
    {
      final boolean l_ShouldExplain = shouldShowRequestPermissionRationale( p_Permission ) ;
      // shouldWeAsk stays true until markAsAsked stores false, so this flag is true only after an
      // earlier request.
      final boolean l_ShowSettings = !shouldWeAsk( p_Permission ) ;
      final boolean l_AskedFirstTime = !l_ShouldExplain && !l_ShowSettings ;

      Log.v( TAG, "Should we ask:        " + ( shouldWeAsk( p_Permission ) ? "Yes" : "No" ) ) ;
      Log.v( TAG, "Should explain:       " + ( l_ShouldExplain ? "Yes" : "No" ) ) ;
      Log.v( TAG, "Should we always explain: Yes" ) ;
      Log.v( TAG, "Should show settings: " + ( l_ShowSettings ? "Yes" : "No" ) ) ;

      final LaunchState l_NextState ;
      final int l_NextMessageID ;
      final int l_NextPositiveButtonID ;
      final int l_NextNegativeButtonID ;

      if ( l_AskedFirstTime )
      {
        l_NextState = LaunchState.WaitForResponse ;
        l_NextMessageID = R.string.permission_retry_rationale ;
        l_NextPositiveButtonID = android.R.string.ok ;
        l_NextNegativeButtonID = 0 ;
      }
      else if ( l_ShouldExplain )
      {
        l_NextState = LaunchState.WaitForResponse ;
        l_NextMessageID = R.string.permission_retry_rationale ;
        l_NextPositiveButtonID = R.string.text_button_retry ;
        l_NextNegativeButtonID = R.string.text_button_cancel ;
      }
      else if ( l_ShowSettings )
      {
        l_NextState = LaunchState.WaitForResume ;
        l_NextMessageID = R.string.permission_settings_rationale ;
        l_NextPositiveButtonID = R.string.text_button_settings ;
        l_NextNegativeButtonID = R.string.text_button_cancel ;
      }
      else
      {
        // Do nothing and return failure
        return false ;
      }

      final DialogInterface.OnClickListener l_OKListener = new DialogInterface.OnClickListener()
      {

        @Override
        public void onClick (DialogInterface dialog, int which)
        {
          // The next state is set before the dialog closes, so the dismiss listener finds
          // WaitForResponse or WaitForResume and does not exit. Neither state has an enter
          // handler, so this call only records that the code is now waiting.
          setLaunchState( l_NextState ) ;

          runOnUiThread( new Runnable()
          {
            @Override
            public void run()
            {
              if ( l_AskedFirstTime || l_ShouldExplain )
              {
                // Pretty please...
                markAsAsked( p_Permission ) ;
                // The answer comes back in onRequestPermissionsResult with this request ID: 100
                // for read, 101 for write.
                requestPermissions( new String[] { p_Permission }, p_RequestID ) ;
              }
              else
              {
                // Take to settings...
                Intent l_Intent = new Intent() ;
                l_Intent.setAction( Settings.ACTION_APPLICATION_DETAILS_SETTINGS ) ;
                Uri uri = Uri.fromParts( "package", getPackageName(), null ) ;
                l_Intent.setData( uri ) ;
                // When the user returns from this screen, onResume finds WaitForResume and runs
                // CheckExpansionFiles again.
                startActivity( l_Intent ) ;
              }
            }
          } ) ;
        }
      } ;

      final DialogInterface.OnClickListener l_CancelListener = new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick (DialogInterface dialog, int which)
        {
          setLaunchState( LaunchState.Exit ) ;
          dialog.dismiss() ;
        }
      } ;

      final DialogInterface.OnDismissListener l_DismissListener = new DialogInterface.OnDismissListener()
      {
        @Override
        public void onDismiss (DialogInterface dialog)
        {
          // Dismissing the dialog another way, such as with the back key since it is cancelable,
          // leaves the state at RequestRead or RequestWrite, so the launcher exits. After a button
          // choice the state is already a waiting state or Exit, and nothing more happens.
          if ( ( m_LaunchState != LaunchState.WaitForResponse ) && ( m_LaunchState != LaunchState.WaitForResume )
                  && ( m_LaunchState != LaunchState.Exit ) )
          {
            setLaunchState( LaunchState.Exit ) ;
            dialog.dismiss() ;
          }
        }
      } ;

      final AlertDialog.Builder l_Builder = new AlertDialog.Builder( this ) ;

      // Positive button?
      if ( l_NextPositiveButtonID != 0 )
      {
        // A button ID of 0 leaves that button out, so the first-time dialog has only OK.
        l_Builder.setPositiveButton( l_NextPositiveButtonID, l_OKListener ) ;
      }

      // Negative button?
      if ( l_NextNegativeButtonID != 0 )
      {
        l_Builder.setNegativeButton( l_NextNegativeButtonID, l_CancelListener ) ;
      }

      // Show the dialog
      final AlertDialog l_Dialog = l_Builder.setMessage( l_NextMessageID ).setOnDismissListener( l_DismissListener ).setCancelable( true )
              .create() ;

      l_Dialog.show() ;
      l_Result = true ;
    }

    return l_Result ;
  }

  @TargetApi(Build.VERSION_CODES.M)
  boolean hasReadPermission ()
  {
    // Below API level M, permissions are granted at install time, so the check always passes
    // there.
    return ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) || checkSelfPermission( Manifest.permission.READ_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED ;
  }

  @TargetApi(Build.VERSION_CODES.M)
  boolean hasWritePermission ()
  {
    return ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) || checkSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED ;
  }

  @TargetApi(Build.VERSION_CODES.M)
  boolean requestReadPermission ()
  {
    // onRequestPermissionsResult matches request ID 100 to the read branch and 101 to the write
    // branch.
    return requestPermissionWithPrettyPlease( Manifest.permission.READ_EXTERNAL_STORAGE, 100 ) ;
  }

  @TargetApi(Build.VERSION_CODES.M)
  boolean requestWritePermission ()
  {
    return requestPermissionWithPrettyPlease( Manifest.permission.WRITE_EXTERNAL_STORAGE, 101 ) ;
  }

  /**
   * Private preferences file "Launcher". Each permission name is a key whose value turns false
   * once that permission has been requested.
   */
  private SharedPreferences m_SharedPreferences ;

  private boolean shouldWeAsk (String p_Permission)
  {
    return m_SharedPreferences.getBoolean( p_Permission, true ) ;
  }

  private void markAsAsked (String p_Permission)
  {
    m_SharedPreferences.edit().putBoolean( p_Permission, false ).apply() ;
  }

  /**
   * Stores the new state, then runs its enter handler with the previous state. Handlers often call
   * setLaunchState again, so several transitions can chain within one call. For example,
   * CheckExpansionFiles with read access and all files present moves straight on to Launch.
   */
  private void setLaunchState (LaunchState p_NextState)
  {
    Log.v( TAG, "State \"" + m_LaunchState.toString() + "\" -> \"" + p_NextState.toString() + "\"" ) ;

    final LaunchState l_LastState = m_LaunchState ;
    m_LaunchState = p_NextState ;

    switch ( m_LaunchState )
    {
    case CheckLicense:
      onEnterCheckLicense( l_LastState ) ;
      break ;
    case CheckExpansionFiles:
      onEnterCheckExpansionFiles( l_LastState ) ;
      break ;
    case Launch:
      onEnterLaunch( l_LastState ) ;
      break ;
    case Download:
      onEnterDownload( l_LastState ) ;
      break ;
    case RequestRead:
      onEnterRequestRead( l_LastState ) ;
      break ;
    case RequestWrite:
      onEnterRequestWrite( l_LastState ) ;
      break ;
    case Failed:
      onEnterFailed( l_LastState ) ;
      break ;
    case Exit:
      onEnterExit( l_LastState ) ;
      break ;
    }
  }

  private void onEnterCheckLicense (LaunchState p_LastState)
  {
    checkLicense() ;
  }

  /**
   * Read permission is checked first because the expansion files are looked up in storage. Without
   * it the flow goes to RequestRead, which comes back here once the permission is granted.
   */
  private void onEnterCheckExpansionFiles (LaunchState p_LastState)
  {
    // Make sure we have permission to read from the SD card first
    final boolean l_HasRead = hasReadPermission() ;
    Log.v( TAG, "Has READ access to SDCARD:  " + ( l_HasRead ? "Yes" : "No" ) ) ;

    if ( l_HasRead )
    {
      if ( expansionFilesDelivered() )
      {
        setLaunchState( LaunchState.Launch ) ;
      }
      else
      {
        setLaunchState( LaunchState.Download ) ;
      }
    }
    else
    {
      setLaunchState( LaunchState.RequestRead ) ;
    }
  }

  private void onEnterLaunch (LaunchState p_LastState)
  {
    launchGameActivity() ;
  }

  /**
   * Shows the connecting status (state 3), then starts the download only if write permission is
   * held. Otherwise RequestWrite asks for it, and a granted result makes
   * onRequestPermissionsResult enter Download again.
   */
  private void onEnterDownload (LaunchState p_LastState)
  {
    // 3: connecting
    onDownloadStateChanged( 3 ) ;
    final boolean l_HasWrite = hasWritePermission() ;
    Log.v( TAG, "Has WRITE access to SDCARD: " + ( l_HasWrite ? "Yes" : "No" ) ) ;

    if ( l_HasWrite )
    {
      startDownload() ;
    }
    else
    {
      setLaunchState( LaunchState.RequestWrite ) ;
    }
  }

  /**
   * If the permission was granted in the meantime, the files are checked again; if no dialog could
   * be shown, the launch fails. Otherwise the state stays RequestRead until the dialog or the
   * permission result moves it.
   */
  private void onEnterRequestRead (LaunchState p_LastState)
  {
    if ( hasReadPermission() )
    {
      setLaunchState( LaunchState.CheckExpansionFiles ) ;
    }
    else if ( !requestReadPermission() )
    {
      setLaunchState( LaunchState.Failed ) ;
    }
  }

  private void onEnterRequestWrite (LaunchState p_LastState)
  {
    if ( hasWritePermission() )
    {
      setLaunchState( LaunchState.CheckExpansionFiles ) ;
    }
    else if ( !requestWritePermission() )
    {
      setLaunchState( LaunchState.Failed ) ;
    }
  }

  /**
   * Shows the generic failed status (state 19) before closing the activity.
   */
  private void onEnterFailed (LaunchState p_LastState)
  {
    // 19: failed
    onDownloadStateChanged( 19 ) ;
    finish() ;
  }

  private void onEnterExit (LaunchState p_LastState)
  {
    // Assigned directly rather than through setLaunchState, so no enter handler runs before the
    // activity finishes.
    m_LaunchState = LaunchState.CheckExpansionFiles ;
    finish() ;
  }

  /**
   * Shows the checking status and starts the license check. Without a policy the check is skipped
   * and the flow goes straight to CheckExpansionFiles. Otherwise the result arrives in one of the
   * callback methods below, and each of them does nothing if the activity is already finishing.
   */
  private void checkLicense()
  {
    Log.i( TAG, "Checking license..." ) ;
    setStatusText( getString( R.string.checking_license ) ) ;

    final IExpansionPolicy l_Policy = getExpansionPolicy() ;

    if ( l_Policy == null )
    {
      Log.i( TAG, "    No expansion policy. License cannot be verified." ) ;
      setLaunchState( LaunchState.CheckExpansionFiles ) ;
    }
    else
    {
      // Construct the LicenseCheckerCallback. The library calls this when done.
      final LicenseCheckerCallback l_Callback = new LicenseCheckerCallback()
      {
        @Override
        public void allow (final int reason)
        {
          if ( isFinishing() ) return ;

          Log.i( TAG, "    Product is licensed." ) ;
          setStatusText( getString( R.string.allow ) ) ;

          runOnUiThread( new Runnable()
          {
            @Override
            public void run ()
            {
              // Posted to the UI thread because the next steps show dialogs, change views and
              // start activities.
              continueOnValidLicense() ;
            }
          } ) ;
        }

        @Override
        public void dontAllow (final int reason)
        {
          if ( isFinishing() ) return ;

          // 291: the license check asks for a retry
          if ( reason != 291 )
          {
            // Any reason other than 291 sends the user to the licensing URL reported by the policy
            // and closes the launcher; only the retry reason goes on to show a dialog.
            getExpansionPolicy().followLastLicensingUrl( LauncherActivity.this ) ;
            finish() ;
            return ;
          }

          setStatusText( getString( R.string.dont_allow ) ) ;

          Log.i( TAG, "    Product is not licensed." ) ;

          // Only reason 291 gets this far, so the dialog built below offers Retry.
          runOnUiThread( new Runnable()
          {
            @Override
            public void run ()
            {
              // Retry?
              boolean bRetry = ( reason == 291 ) ;

              // Build alert dialog
              Dialog l_Dialog = LauncherActivity.this.createLicenceCheckDialog( bRetry ) ;
              l_Dialog.show() ;
            }
          } ) ;
        }

        @Override
        public void applicationError (final int errorCode)
        {
          if ( isFinishing() ) return ;

          // This is a polite way of saying the developer made a mistake while
          // setting up or calling the license checker library. Please examine
          // the error code and fix the error.
          Log.e( TAG, "  Application error: " + applicationErrorCodeToString( errorCode ) ) ;

          String error = String.format( getString( R.string.application_error ), applicationErrorCodeToString( errorCode ) ) ;

          setStatusText( error ) ;

          // createApplicationErrorDialog returns null, so the error appears only in the status
          // text and the log.
          Dialog l_Dialog = createApplicationErrorDialog( errorCode ) ;

          if ( l_Dialog != null )
          {
            l_Dialog.show() ;
          }
        }
      } ;

      // Start the license check
      l_Policy.checkAccess( l_Callback ) ;
    }
  }

  /**
   * Chooses the step after a valid license. With read access and all files present it starts the
   * game directly; otherwise it hands over to CheckExpansionFiles, which asks for permission or
   * downloads as needed.
   */
  final void continueOnValidLicense()
  {
    Log.i( TAG, "Checking for expansion files..." ) ;
    final boolean l_HasRead = hasReadPermission() ;
    final boolean l_HasWrite = hasWritePermission() ;

    Log.v( TAG, "Has READ access to SDCARD:  " + ( l_HasRead ? "Yes" : "No" ) ) ;
    Log.v( TAG, "Has WRITE access to SDCARD: " + ( l_HasWrite ? "Yes" : "No" ) ) ;

    // What to do from here depends on the state of the expansion files
    if ( !l_HasRead || !expansionFilesDelivered() )
    {
      Log.i( TAG, "Expansion files not found." ) ;
      setLaunchState( LaunchState.CheckExpansionFiles ) ;
    }
    else
    {
      Log.i( TAG, "Launching game..." ) ;
      launchGameActivity() ;
    }
  }

  /**
   * The dialog cannot be cancelled, so the user must pick a button. With retry, the positive
   * button runs checkLicense again; without it, the button opens the licensing URL and closes the
   * launcher. Quit closes the launcher in both cases.
   */
  private Dialog createLicenceCheckDialog (final boolean withRetry)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder( this ).setTitle( R.string.unlicensed_dialog_title )

    .setMessage( withRetry ? R.string.unlicensed_dialog_retry_body : R.string.unlicensed_dialog_body )

    .setPositiveButton( withRetry ? R.string.retry_button : R.string.restore_access_button, new DialogInterface.OnClickListener()
    {
      boolean mRetry = withRetry ;

      public void onClick (DialogInterface dialog, int which)
      {
        if ( mRetry )
        {
          checkLicense() ;
        }
        else
        {
          getExpansionPolicy().followLastLicensingUrl( LauncherActivity.this ) ;
          finish() ;
        }
      }
    } ).setNegativeButton( R.string.quit_button, new DialogInterface.OnClickListener()
    {
      public void onClick (DialogInterface dialog, int which)
      {
        finish() ;
      }
    } ).setCancelable( false ) ;

    return builder.create() ;
  }

  /**
   * Turns a licensing error code into a name with the code appended. For example, 5 gives
   * "ERROR_INVALID_PUBLIC_KEY (5)" and 42 gives "Unknown Error (42)".
   */
  private String applicationErrorCodeToString (int errorCode)
  {
    String message ;

    switch ( errorCode )
    {
    case 1:
      message = "ERROR_INVALID_PACKAGE_NAME" ;
      break ;
    case 2:
      message = "ERROR_NON_MATCHING_UID" ;
      break ;
    case 3:
      message = "ERROR_NOT_MARKET_MANAGED" ;
      break ;
    case 4:
      message = "ERROR_CHECK_IN_PROGRESS" ;
      break ;
    case 5:
      message = "ERROR_INVALID_PUBLIC_KEY" ;
      break ;
    case 6:
      message = "ERROR_MISSING_PERMISSION" ;
      break ;
    default:
      message = "Unknown Error" ;
      break ;
    }

    return message + " (" + errorCode + ")" ;
  }

  private Dialog createApplicationErrorDialog (int errorCode)
  {
    return null ;
  }

  /**
   * Posts the text change to the UI thread, so the license callbacks can call it from any thread.
   */
  private void setStatusText (final String result)
  {
    runOnUiThread( new Runnable()
    {
      @Override
      public void run ()
      {
        m_StatusText.setText( result ) ;
      }
    } ) ;

  }

  /**
   * Downloader of the expansion files.
   */
  private ExpansionDownloader m_Downloader ;

  /**
   * Returns the IExpansionPolicy instance used for licensing.
   */
  @Override
  public IExpansionPolicy getExpansionPolicy ()
  {
    // A new policy object is built on every call; no instance is kept in a field.
    return new GoogleExpansionPolicy( this ) ;
  }

  /**
   * Returns the context for the application.
   */
  @Override
  public Context getContext ()
  {
    return this ;
  }

  /**
   * Sets up the preferences, a full-screen window with no title and the download screen, then
   * starts the launch sequence at CheckLicense. The title feature is requested before
   * initializeDownloadUI calls setContentView, because window features must be requested before
   * content is set.
   */
  @SuppressLint("NewApi")
  @Override
  public void onCreate (Bundle savedInstanceState)
  {
    super.onCreate( savedInstanceState ) ;

    m_SharedPreferences = getSharedPreferences( "Launcher", Context.MODE_PRIVATE ) ;

    // Full screen without a title bar
    requestWindowFeature( Window.FEATURE_NO_TITLE ) ;
    getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN ) ;
    getWindow().setFormat( PixelFormat.RGBA_8888 ) ;

    // Set up the download screen and start with the license check
    initializeDownloadUI() ;
    // m_State starts at -1, so this first idle state (1) is never dropped as a duplicate.
    onDownloadStateChanged( 1 ) ;
    setLaunchState( LaunchState.CheckLicense ) ;
  }

  @Override
  protected void onDestroy ()
  {
    if ( m_Downloader != null )
    {
      m_Downloader.interrupt() ;
    }

    super.onDestroy() ;
  }

  @Override
  protected void onResume ()
  {
    super.onResume() ;

    // WaitForResume is set when the settings page was opened for a permission. Coming back runs
    // the check again, which either asks again or continues if the user granted the permission
    // there.
    if ( m_LaunchState == LaunchState.WaitForResume )
    {
      setLaunchState( LaunchState.CheckExpansionFiles ) ;
    }
  }

  /**
   * Utility method that decides whether the permission grant indicates the expected grant values.
   */
  public static boolean verifyPermissions (int[] grantResults)
  {
    // An empty result array counts as not granted. Otherwise every entry must be granted; for
    // example, {GRANTED, DENIED} gives false.
    boolean allPermissions = false ;

    if ( grantResults.length >= 1 )
    {
      allPermissions = true ;

      for ( int result : grantResults )
      {
        if ( result != PackageManager.PERMISSION_GRANTED )
        {
          allPermissions = false ;
          break ;
        }
      }
    }

    return allPermissions ;
  }

  @SuppressLint("NewApi")
  @Override
  public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
  {
    // Results are ignored unless the code is waiting for one. A denial returns to the request
    // state, which shows the rationale or settings dialog again. A granted write permission goes
    // back to Download, which then starts the transfer.
    if ( m_LaunchState == LaunchState.WaitForResponse )
    {
      if ( requestCode == 100 )
      {
        if ( verifyPermissions( grantResults ) )
        {
          setLaunchState( LaunchState.CheckExpansionFiles ) ;
        }
        else
        {
          // Permission was denied
          setLaunchState( LaunchState.RequestRead ) ;
        }
      }
      else if ( requestCode == 101 )
      {
        if ( verifyPermissions( grantResults ) )
        {
          setLaunchState( LaunchState.Download ) ;
        }
        else
        {
          // Permission was denied
          setLaunchState( LaunchState.RequestWrite ) ;
        }
      }
    }
  }

  void startDownload ()
  {
    // Resets the shown state to idle (1) and reveals the retry button, which can restart the
    // download. Each call creates a new downloader and replaces the stored reference.
    onDownloadStateChanged( 1 ) ;
    m_RetryButton.setVisibility( View.VISIBLE ) ;

    // Start a new expansion downloader
    Log.i( TAG, "Starting download of expansion files." ) ;
    m_Downloader = new ExpansionDownloader( LauncherActivity.this ) ;
    m_Downloader.start() ;
  }

  /**
   * Maps a downloader state code to its name for log lines. The initial m_State of -1 and any code
   * without a case give "UNKNOWN".
   */
  String getDownloadStateName (int p_State)
  {
    switch ( p_State )
    {
    case 1:
      return "IDLE" ;
    case 2:
      return "FETCHING_URL" ;
    case 3:
      return "CONNECTING" ;
    case 4:
      return "DOWNLOADING" ;

    case 5:
      return "COMPLETED" ;

    case 6:
      return "PAUSED_NETWORK_UNAVAILABLE" ;
    case 7:
      return "PAUSED_BY_REQUEST" ;
    case 8:
      return "PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION" ;
    case 9:
      return "PAUSED_NEED_CELLULAR_PERMISSION" ;
    case 10:
      return "PAUSED_WIFI_DISABLED" ;
    case 11:
      return "PAUSED_NEED_WIFI" ;
    case 12:
      return "PAUSED_ROAMING" ;
    case 13:
      return "PAUSED_NETWORK_SETUP_FAILURE" ;
    case 14:
      return "PAUSED_SDCARD_UNAVAILABLE" ;

    case 15:
      return "FAILED_UNLICENSED" ;
    case 16:
      return "FAILED_FETCHING_URL" ;
    case 17:
      return "FAILED_SDCARD_FULL" ;
    case 18:
      return "FAILED_CANCELED" ;
    case 19:
      return "FAILED" ;

    default:
      return "UNKNOWN" ;
    }
  }

  /**
   * Last download state applied to the screen; it stays -1 until the first update.
   */
  private int m_State = -1 ;

  /**
   * Updates the download UI for a new download state on the UI thread.
   */
  @Override
  public void onDownloadStateChanged (final int newState)
  {
    // All work runs on the UI thread, so the downloader may report from other threads. A state
    // equal to the last one applied is dropped before any view changes.
    runOnUiThread( new Runnable()
    {
      @Override
      public void run ()
      {
        if ( m_State != newState )
        {
          Log.v( TAG, "Download state \"" + getDownloadStateName( m_State ) + "\" -> \"" + getDownloadStateName( newState ) + "\"" ) ;
          m_State = newState ;
        }
        else
        {
          // It's quite possible to produce duplicate messages by calling
          // code outside of this one. If we detect a duplicate state, we ignore it.
          return ;
        }

        // The status text is the downloader's string resource for this state.
        m_StatusText.setText( ExpansionDownloader.getDownloaderStringResourceIDFromState( newState ) ) ;

        // Show the download dashboard?
        boolean l_ShowDownloadDashboard ;
        boolean l_ShowRetryDashboard ;

        // Indeterminate progress bar?
        boolean l_IndeterminateProgress ;

        // Error progress bar?
        boolean l_ShowErrorProgressBar ;

        switch ( m_State )
        {
        case 1: // idle
          l_IndeterminateProgress = true ;
          l_ShowErrorProgressBar = false ;
          l_ShowDownloadDashboard = true ;
          l_ShowRetryDashboard = false ;
          break ;
        case 2: // fetching url
          l_IndeterminateProgress = true ;
          l_ShowErrorProgressBar = false ;
          l_ShowDownloadDashboard = false ;
          l_ShowRetryDashboard = false ;
          break ;
        case 3: // connecting
          l_IndeterminateProgress = true ;
          l_ShowErrorProgressBar = false ;
          l_ShowDownloadDashboard = false ;
          l_ShowRetryDashboard = false ;
          break ;
        case 4: // downloading
          l_IndeterminateProgress = false ;
          l_ShowErrorProgressBar = false ;
          l_ShowDownloadDashboard = true ;
          l_ShowRetryDashboard = false ;
          break ;

        // Completion launches the game and returns before any view is touched, since the activity
        // is finishing.
        case 5: // completed
          launchGameActivity() ;
          return ;

        case 9:
        case 8:
        case 7:
          l_IndeterminateProgress = false ;
          l_ShowErrorProgressBar = false ;
          l_ShowDownloadDashboard = true ;
          l_ShowRetryDashboard = false ;
          break ;

        case 12:
        case 14:
          l_IndeterminateProgress = false ;
          l_ShowErrorProgressBar = false ;
          l_ShowDownloadDashboard = true ;
          l_ShowRetryDashboard = false ;
          break ;

        // Failure codes 15, 16 and 19 swap the normal progress bar for the error bar and show the
        // retry buttons; 18 (canceled) shows the retry buttons with the normal bar.
        case 15:
        case 16:
        case 19:
          l_IndeterminateProgress = false ;
          l_ShowErrorProgressBar = true ;
          l_ShowDownloadDashboard = false ;
          l_ShowRetryDashboard = true ;
          break ;

        case 18: // canceled
          l_IndeterminateProgress = false ;
          l_ShowErrorProgressBar = false ;
          l_ShowDownloadDashboard = false ;
          l_ShowRetryDashboard = true ;
          break ;

        // Codes without a case, such as 6, 10, 11 and 13, show the download buttons with an
        // indeterminate bar.
        default:
          l_IndeterminateProgress = true ;
          l_ShowErrorProgressBar = false ;
          l_ShowDownloadDashboard = true ;
          l_ShowRetryDashboard = false ;
        }

        final int l_RetryDashboardVisibility = ( l_ShowRetryDashboard ? View.VISIBLE : View.GONE ) ;

        if ( m_RetryDashboard.getVisibility() != l_RetryDashboardVisibility )
        {
          m_RetryDashboard.setVisibility( l_RetryDashboardVisibility ) ;
        }

        // The pause/cancel dashboard is always the opposite of the retry dashboard, so exactly one
        // of them is visible. The cancel button is enabled only when l_ShowDownloadDashboard is
        // set. For example, state 18 shows the retry dashboard, hides the other one and disables
        // cancel.
        final int l_DashboardVisibility = ( l_ShowRetryDashboard ? View.GONE : View.VISIBLE ) ;

        if ( m_Dashboard.getVisibility() != l_DashboardVisibility )
        {
          m_Dashboard.setVisibility( l_DashboardVisibility ) ;
        }

        if ( m_CancelButton.isEnabled() != l_ShowDownloadDashboard )
        {
          m_CancelButton.setEnabled( l_ShowDownloadDashboard ) ;
        }

        // Exactly one of the two bars ends up visible: the error bar for failure codes, the normal
        // bar otherwise. Both get the same indeterminate flag, so switching between them keeps the
        // same mode.
        final ProgressBar l_TargetProgress = ( l_ShowErrorProgressBar ? m_ErrorProgressBar : m_ProgressBar ) ;

        // Show one spiffy progress bar...
        setProgressBarVisibility( m_ProgressBar, l_TargetProgress ) ;
        setProgressBarVisibility( m_ErrorProgressBar, l_TargetProgress ) ;

        m_ProgressBar.setIndeterminate( l_IndeterminateProgress ) ;
        m_ErrorProgressBar.setIndeterminate( l_IndeterminateProgress ) ;
      }
    } ) ;
  }

  /**
   * Shows p_ProgressBar only when it is the target bar, and skips setVisibility when the
   * visibility would not change.
   */
  private void setProgressBarVisibility (ProgressBar p_ProgressBar, ProgressBar p_TargetBar)
  {
    final int l_Visibility = ( ( p_ProgressBar == p_TargetBar ) ? View.VISIBLE : View.GONE ) ;

    if ( p_ProgressBar.getVisibility() != l_Visibility )
    {
      p_ProgressBar.setVisibility( l_Visibility ) ;
    }
  }

  /**
   * Shows the download progress on both progress bars.
   */
  @Override
  public void onDownloadProgress (long overallTotal, long overallProgress)
  {
    // Dividing byte count by 256 to scale the progress bar
    m_ProgressBar.setMax( (int)( overallTotal >> 8 ) ) ;

    // Dividing the progress by 256 to scale the progress bar
    m_ProgressBar.setProgress( (int)( overallProgress >> 8 ) ) ;

    // Both bars get the same values, so the error bar keeps the progress when it is the one shown.
    // Shifting by 8 keeps the int cast in range for totals below 2^39 bytes; for example, a
    // 300,000,000-byte total gives a maximum of 1,171,875.
    m_ErrorProgressBar.setMax( (int)( overallTotal >> 8 ) ) ;

    m_ErrorProgressBar.setProgress( (int)( overallProgress >> 8 ) ) ;
  }
}
