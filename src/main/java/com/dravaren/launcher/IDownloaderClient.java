package com.dravaren.launcher;

import android.content.Context;

/**
 * What ExpansionDownloader needs of the screen that started it.
 */
public interface IDownloaderClient
{
  IExpansionPolicy getExpansionPolicy () ;

  Context getContext () ;

  /**
   * Called on the download thread, with the numbers that getDownloaderStringResourceIDFromState
   * maps.
   */
  void onDownloadStateChanged (int newState) ;

  void onDownloadProgress (long overallTotal, long overallProgress) ;
}
