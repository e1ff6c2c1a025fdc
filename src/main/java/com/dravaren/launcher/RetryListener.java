/*
 * Dialog button listener that runs the launcher's post-license step again, which checks read
 * permission and expansion files before the game starts.
 */
package com.dravaren.launcher;

import android.content.DialogInterface;

class RetryListener implements DialogInterface.OnClickListener
{
  final LauncherActivity activity ;

  RetryListener (LauncherActivity p_Activity)
  {
    activity = p_Activity ;
  }

  @Override
  public void onClick (DialogInterface dialog, int which)
  {
    activity.continueOnValidLicense() ;
  }
}
