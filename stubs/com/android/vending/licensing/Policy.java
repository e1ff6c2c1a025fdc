/*
 * Stand-in for the licensing library's policy: what the library hands each answer of the licence
 * server to, with the answer's extras (for an allowed answer, the expansion files).
 */
package com.android.vending.licensing;

import java.util.Map;

public interface Policy
{
  int LICENSED = 256 ;
  int NOT_LICENSED = 561 ;
  int RETRY = 291 ;

  /**
   * The library's takes ResponseData, not a map.
   */
  void processServerResponse (int p_Response, Map<String, String> p_Extras) ;
}
