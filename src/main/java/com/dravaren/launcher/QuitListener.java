/*
 * Dialog button listener that closes the launcher activity it was given, whichever button it is
 * attached to.
 */
package com.dravaren.launcher;

import android.content.DialogInterface;

class QuitListener implements DialogInterface.OnClickListener
{
  final LauncherActivity activity ;

  QuitListener (LauncherActivity p_Activity)
  {
    activity = p_Activity ;
  }

  @Override
  public void onClick (DialogInterface dialog, int which)
  {
    activity.finish() ;
  }
}
