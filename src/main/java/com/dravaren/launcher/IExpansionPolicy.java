package com.dravaren.launcher;

import android.content.Context;

import com.android.vending.licensing.LicenseCheckerCallback;

/**
 * The licence check, and the expansion files that an allowed licence response names.
 */
public interface IExpansionPolicy
{
  /**
   * Answers through one callback. The expansion getters mean something only after an allowed
   * answer.
   */
  void checkAccess (LicenseCheckerCallback p_Callback) ;

  void followLastLicensingUrl (Context p_Context) ;

  int getExpansionURLCount () ;

  String getExpansionURL (int p_Index) ;

  String getExpansionFileName (int p_Index) ;

  long getExpansionFileSize (int p_Index) ;
}
