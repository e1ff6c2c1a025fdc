/*
 * Runs on its own thread. It asks the client's policy for a licence answer and waits for it. It
 * then sizes every expansion file the policy names, deletes any whose length is wrong, and
 * downloads each missing one in reads of up to 16384 bytes. State numbers go to the client's
 * onDownloadStateChanged from this thread. Byte progress is posted to the main looper through
 * postProgress. The client can stop a download with requestAbortDownload, which the copy loop
 * checks between reads. The flag is never cleared, and a Thread can be started only once, so each
 * attempt needs a new instance.
 */
package com.dravaren.launcher;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.licensing.LicenseCheckerCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

/**
 * Fetches the expansion files' URLs through the licence and downloads the missing files into the
 * save folder, reporting each state and the progress to its client.
 */
public class ExpansionDownloader extends Thread
{
  private static final String TAG = "SparkDownloader" ;

  private final IDownloaderClient m_Client ;
  /**
   * Volatile because another thread sets it while run() reads it on the downloader thread.
   */
  private volatile boolean m_AbortRequested = false ;
  /**
   * Bound to the main looper, so progress callbacks run on the UI thread whichever thread posts
   * them.
   */
  private final Handler m_Handler = new Handler( Looper.getMainLooper() ) ;

  public ExpansionDownloader (IDownloaderClient p_Client)
  {
    m_Client = p_Client ;
  }

  public void requestAbortDownload ()
  {
    m_AbortRequested = true ;
  }

  /**
   * The app's OBB folder on external storage, where the expansion files are kept.
   */
  public static String getSaveFilePath (Context p_Context)
  {
    return Environment.getExternalStorageDirectory() + "/Android/obb/" + p_Context.getPackageName() ;
  }

  /**
   * True only when the file exists with exactly p_FileSize bytes; a missing file just gives false.
   * With p_DeleteFileOnMismatch set, a file of any other length is removed as well.
   */
  public static boolean doesFileExist (Context p_Context, String p_FileName, long p_FileSize, boolean p_DeleteFileOnMismatch)
  {
    final File l_File = new File( getSaveFilePath( p_Context ), p_FileName ) ;

    if ( l_File.exists() )
    {
      if ( l_File.length() == p_FileSize )
      {
        return true ;
      }

      if ( p_DeleteFileOnMismatch )
      {
        l_File.delete() ;
      }
    }

    return false ;
  }

  /**
   * Maps the state numbers run() reports (2, 4, 5, 15, 16, 18 and 19) and the others up to 19 to
   * status strings. Any number outside 1 to 19 gets the unknown string.
   */
  public static int getDownloaderStringResourceIDFromState (int p_State)
  {
    switch ( p_State )
    {
    case 1:
      return R.string.state_idle ;
    case 2:
      return R.string.state_fetching_url ;
    case 3:
      return R.string.state_connecting ;
    case 4:
      return R.string.state_downloading ;
    case 5:
      return R.string.state_completed ;
    case 6:
      return R.string.state_paused_network_unavailable ;
    case 7:
      return R.string.state_paused_by_request ;
    case 8:
      return R.string.state_paused_wifi_disabled_need_cellular_permission ;
    case 9:
      return R.string.state_paused_need_cellular_permission ;
    case 10:
      return R.string.state_paused_wifi_disabled ;
    case 11:
      return R.string.state_paused_need_wifi ;
    case 12:
      return R.string.state_paused_roaming ;
    case 13:
      return R.string.state_paused_network_setup_failure ;
    case 14:
      return R.string.state_paused_sdcard_unavailable ;
    case 15:
      return R.string.state_failed_unlicensed ;
    case 16:
      return R.string.state_failed_fetching_url ;
    case 17:
      return R.string.state_failed_sdcard_full ;
    case 18:
      return R.string.state_failed_cancelled ;
    case 19:
      return R.string.state_failed ;
    default:
      return R.string.state_unknown ;
    }
  }

  /**
   * The client shows the progress on its views, so it hears of it on the UI thread, after the
   * state changes that came before.
   */
  private void postProgress (final long p_Total, final long p_Done)
  {
    m_Handler.post( new Runnable()
    {
      @Override
      public void run ()
      {
        m_Client.onDownloadProgress( p_Total, p_Done ) ;
      }
    } ) ;
  }

  @Override
  public void run ()
  {
    // 2: fetching url
    m_Client.onDownloadStateChanged( 2 ) ;

    final IExpansionPolicy l_Policy = m_Client.getExpansionPolicy() ;
    // The licence callback may arrive on another thread, so run() blocks on this latch until one
    // of the three callbacks counts it down. A policy that answers inside checkAccess opens the
    // latch before await is reached, and await then returns at once.
    final CountDownLatch l_Answered = new CountDownLatch( 1 ) ;
    // 0 while allowed, else the failed state to report
    final int[] l_FailedState = { 0 } ;

    l_Policy.checkAccess( new LicenseCheckerCallback()
    {
      @Override
      public void allow (int reason)
      {
        l_Answered.countDown() ;
      }

      @Override
      public void dontAllow (int reason)
      {
        // 15: failed unlicensed
        l_FailedState[ 0 ] = 15 ;
        l_Answered.countDown() ;
      }

      @Override
      public void applicationError (int errorCode)
      {
        // 16: failed fetching url
        l_FailedState[ 0 ] = 16 ;
        l_Answered.countDown() ;
      }
    } ) ;

    // An interrupt while waiting ends the thread without reporting any state.
    try
    {
      l_Answered.await() ;
    }
    catch ( InterruptedException l_Exception )
    {
      return ;
    }

    // A refusal reports 15 and an application error reports 16; either ends the run before any
    // file is looked at.
    if ( l_FailedState[ 0 ] != 0 )
    {
      m_Client.onDownloadStateChanged( l_FailedState[ 0 ] ) ;
      return ;
    }

    final Context l_Context = m_Client.getContext() ;
    // With zero URLs both loops are skipped and the run reports 5 straight away.
    final int l_Count = l_Policy.getExpansionURLCount() ;
    final boolean[] l_Present = new boolean[ l_Count ] ;
    // l_Total is the size of all files, and l_Done starts at the bytes already on disk, so
    // progress is overall. For example, files of 100 and 50 bytes with the first present give a
    // total of 150 and progress running from 100 to 150.
    long l_Total = 0 ;
    long l_Done = 0 ;

    for ( int l_Index = 0 ; l_Index < l_Count ; l_Index++ )
    {
      final long l_Size = l_Policy.getExpansionFileSize( l_Index ) ;
      l_Total += l_Size ;
      // A file of the wrong length is deleted here and counted as missing, so the second loop
      // downloads it again.
      l_Present[ l_Index ] = doesFileExist( l_Context, l_Policy.getExpansionFileName( l_Index ), l_Size, true ) ;

      if ( l_Present[ l_Index ] )
      {
        l_Done += l_Size ;
      }
    }

    boolean l_Complete = true ;

    for ( int l_Index = 0 ; l_Index < l_Count ; l_Index++ )
    {
      if ( l_Present[ l_Index ] )
      {
        continue ;
      }

      final String l_Name = l_Policy.getExpansionFileName( l_Index ) ;
      final File l_File = new File( getSaveFilePath( l_Context ), l_Name ) ;
      Log.i( TAG, "Downloading \"" + l_Name + "\" from " + l_Policy.getExpansionURL( l_Index ) ) ;

      // 4: downloading
      m_Client.onDownloadStateChanged( 4 ) ;

      try
      {
        // The OBB folder may not exist yet. The result of mkdirs is not checked, so a failure
        // surfaces as an IOException from the FileOutputStream.
        l_File.getParentFile().mkdirs() ;

        final InputStream l_Input = new URL( l_Policy.getExpansionURL( l_Index ) ).openStream() ;
        final OutputStream l_Output = new FileOutputStream( l_File ) ;

        try
        {
          final byte[] l_Bytes = new byte[ 16384 ] ;
          int l_BytesRead ;

          // read returns -1 at the end of the stream, and each read fills at most 16384 bytes.
          while ( ( l_BytesRead = l_Input.read( l_Bytes ) ) != -1 )
          {
            if ( isInterrupted() )
            {
              return ;
            }

            // The abort is only seen after a read returns. The partial file is closed and deleted
            // before 18 is reported, so a retry finds no half-written file.
            if ( m_AbortRequested )
            {
              l_Output.close() ;
              l_File.delete() ;
              // 18: failed canceled
              m_Client.onDownloadStateChanged( 18 ) ;
              return ;
            }

            l_Output.write( l_Bytes, 0, l_BytesRead ) ;
            l_Done += l_BytesRead ;
            // One post per read, so a 1048576-byte file gives at least 1048576 / 16384 = 64 posts.
            postProgress( l_Total, l_Done ) ;
          }
        }
        finally
        {
          // Runs on normal end, on abort and on interrupt. Closing the output again after an abort
          // has no effect on a FileOutputStream.
          l_Input.close() ;
          l_Output.close() ;
        }
      }
      catch ( IOException l_Exception )
      {
        // Any I/O error ends the whole run with 19, including a failed connection or an HTTP error
        // that makes openStream throw. Files already finished stay on disk.
        Log.e( TAG, "Download of \"" + l_Name + "\" failed: " + l_Exception ) ;
        // 19: failed
        m_Client.onDownloadStateChanged( 19 ) ;
        return ;
      }

      // Checked without deleting, so a short download stays on disk. The remaining files are still
      // tried, and the run then ends with 19.
      l_Complete &= doesFileExist( l_Context, l_Name, l_Policy.getExpansionFileSize( l_Index ), false ) ;
    }

    // 5: completed, 19: failed
    m_Client.onDownloadStateChanged( l_Complete ? 5 : 19 ) ;
  }
}
