/*
 * Stand-in for the licensing library and its licence server, which can't be reached from here.
 * It always refuses: every check answers NOT_LICENSED with no expansion files. The licensing URL
 * it follows is the app's own store page, built from the package name.
 */
package com.android.vending.licensing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;

public class LicenseChecker
{
  private final Policy m_Policy ;

  /**
   * Unlike the library's, takes no context or public key.
   */
  public LicenseChecker (Policy p_Policy)
  {
    m_Policy = p_Policy ;
  }

  public void checkAccess (LicenseCheckerCallback p_Callback)
  {
    m_Policy.processServerResponse( Policy.NOT_LICENSED, new HashMap<String, String>() ) ;
    p_Callback.dontAllow( Policy.NOT_LICENSED ) ;
  }

  public void followLastLicensingUrl (Context p_Context)
  {
    final Intent l_Intent = new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + p_Context.getPackageName() ) ) ;
    l_Intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK ) ;
    p_Context.startActivity( l_Intent ) ;
  }
}
