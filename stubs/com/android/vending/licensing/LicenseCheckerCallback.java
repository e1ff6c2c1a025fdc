/*
 * Stand-in for the licensing library's callback (the library is served by no registry here).
 * LauncherActivity and ExpansionDownloader implement it to hear the licence server's answer.
 */
package com.android.vending.licensing;

public interface LicenseCheckerCallback
{
  void allow (int reason) ;

  void dontAllow (int reason) ;

  void applicationError (int errorCode) ;
}
