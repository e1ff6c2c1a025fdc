/*
 * Passes licence checks to the licensing library, which hands each server response back through
 * processServerResponse. The extras of a licensed response become the file list that
 * ExpansionDownloader reads by index, where index i uses key suffix i + 1.
 */
package com.dravaren.launcher.google;

import android.content.Context;

import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.Policy;
import com.dravaren.launcher.IExpansionPolicy;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the licensing library and keeps the expansion files of an allowed response. Its extras name
 * file n (from 1) as FILE_URLn, FILE_NAMEn and FILE_SIZEn.
 */
public class GoogleExpansionPolicy implements IExpansionPolicy, Policy
{
  private final LicenseChecker m_Checker ;
  /**
   * Starts empty, so the getters report no files before any response arrives.
   */
  private Map<String, String> m_Extras = new HashMap<String, String>() ;

  public GoogleExpansionPolicy (Context p_Context)
  {
    m_Checker = new LicenseChecker( this ) ;
  }

  /**
   * Any response other than LICENSED replaces the list with an empty map, so files from an earlier
   * allowed answer don't survive a later refusal.
   */
  @Override
  public void processServerResponse (int p_Response, Map<String, String> p_Extras)
  {
    // Only an allowed response names expansion files
    m_Extras = ( p_Response == LICENSED ) ? p_Extras : new HashMap<String, String>() ;
  }

  @Override
  public void checkAccess (LicenseCheckerCallback p_Callback)
  {
    m_Checker.checkAccess( p_Callback ) ;
  }

  @Override
  public void followLastLicensingUrl (Context p_Context)
  {
    m_Checker.followLastLicensingUrl( p_Context ) ;
  }

  @Override
  public int getExpansionURLCount ()
  {
    int l_Count = 0 ;

    // Counts up from FILE_URL1 and stops at the first missing key. With FILE_URL1, FILE_URL2 and
    // FILE_URL4 present, the count is 2.
    while ( m_Extras.containsKey( "FILE_URL" + ( l_Count + 1 ) ) )
    {
      l_Count++ ;
    }

    return l_Count ;
  }

  @Override
  public String getExpansionURL (int p_Index)
  {
    return m_Extras.get( "FILE_URL" + ( p_Index + 1 ) ) ;
  }

  @Override
  public String getExpansionFileName (int p_Index)
  {
    return m_Extras.get( "FILE_NAME" + ( p_Index + 1 ) ) ;
  }

  @Override
  public long getExpansionFileSize (int p_Index)
  {
    // A missing FILE_SIZE key gives null, which Long.parseLong rejects with a
    // NumberFormatException.
    return Long.parseLong( m_Extras.get( "FILE_SIZE" + ( p_Index + 1 ) ) ) ;
  }
}
