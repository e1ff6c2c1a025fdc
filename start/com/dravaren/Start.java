/*
 * The program's two starts under Robolectric, which is its Android host here. They are no tests:
 * the test run does not pick this class up and nothing in it asserts. README gives the commands.
 */
package com.dravaren;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dravaren.engine.SparkGameActivity;
import com.dravaren.featurepack.FeaturePack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start
{
  /**
   * Runs before each start, so anything the activities write through android.util.Log shows up on
   * the console between the lines printed here.
   */
  @Before
  public void printLog ()
  {
    ShadowLog.stream = System.out ;
  }

  /**
   * Starts the launcher the way Android does from the home screen's launcher intent.
   */
  @Test
  public void launcher () throws Exception
  {
    final Context l_Context = RuntimeEnvironment.getApplication() ;
    // This is the MAIN/LAUNCHER intent from the manifest; if no activity declares one it is null,
    // and the next statement fails with a NullPointerException.
    final Intent l_Intent = l_Context.getPackageManager().getLaunchIntentForPackage( l_Context.getPackageName() ) ;
    System.out.println( "Launch intent: " + l_Intent ) ;

    // The class is found by name from the intent's component, so this start follows whichever
    // activity the manifest marks as launcher; asSubclass throws ClassCastException if that class
    // is not an Activity.
    final Class<? extends Activity> l_Class = Class.forName( l_Intent.getComponent().getClassName() ).asSubclass( Activity.class ) ;
    // setup() drives create, start, postCreate, resume and visible, so the views are laid out
    // before they are printed.
    final Activity l_Activity = Robolectric.buildActivity( l_Class, l_Intent ).setup().get() ;

    System.out.println( "Screen:" ) ;
    printViews( l_Activity.getWindow().getDecorView(), "  " ) ;
    // Printed after the screen, so any hand-off the launcher made during its lifecycle shows last.
    printStarted( l_Activity ) ;
  }

  /**
   * Starts the game engine's activity stand-in, which is what the launcher hands off to behind the
   * licence, and runs it through its lifecycle to destroy.
   */
  @Test
  public void game ()
  {
    // setup() runs onCreate, onStart and onResume, which makes the FeaturePack and AndroidXInput
    // and starts and resumes the pack before it is read below.
    final ActivityController<SparkGameActivity> l_Controller = Robolectric.buildActivity( SparkGameActivity.class ).setup() ;
    final FeaturePack l_Pack = FeaturePack.getInstance() ;

    System.out.println( "FeaturePack: " + l_Pack + " on " + l_Pack.getActivity() ) ;
    System.out.println( "  Utilities:       " + l_Pack.getUtilities() ) ;
    System.out.println( "  GooglePlay:      " + l_Pack.getGooglePlay() ) ;
    System.out.println( "  GoogleAccount:   " + l_Pack.getGoogleAccount() ) ;
    System.out.println( "  InternalBrowser: " + l_Pack.getInternalBrowser() ) ;
    System.out.println( "  SparkPromo:      " + l_Pack.getSparkPromo() ) ;
    System.out.println( "  game.json:       " + l_Pack.getUtilities().getGameJson() ) ;

    // The event goes through SparkGameActivity.dispatchKeyEvent, which asks AndroidXInput first
    // and falls back to the Activity's own dispatch only if that returns false.
    final boolean l_Handled = l_Controller.get().dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A ) ) ;
    System.out.println( "Key BUTTON_A through AndroidXInput, handled: " + l_Handled ) ;

    // Pause, stop, destroy in Android's order; onDestroy disposes the input and destroys the pack,
    // and the next line shows what getInstance answers after that.
    l_Controller.pause().stop().destroy() ;
    System.out.println( "Destroyed. FeaturePack.getInstance(): " + FeaturePack.getInstance() ) ;
  }

  private static void printViews (View p_View, String p_Indent)
  {
    // A view that is not visible is skipped together with its whole subtree.
    if ( p_View.getVisibility() != View.VISIBLE )
    {
      return ;
    }

    // Buttons extend TextView, so they print here with their label.
    if ( p_View instanceof TextView )
    {
      System.out.println( p_Indent + p_View.getClass().getSimpleName() + " \"" + ( (TextView)p_View ).getText() + "\"" + ( p_View.isEnabled() ? "" : " (disabled)" ) ) ;
    }
    else if ( p_View instanceof ProgressBar )
    {
      final ProgressBar l_Bar = (ProgressBar)p_View ;
      // getResourceEntryName throws Resources.NotFoundException for a bar without an id; a
      // determinate bar at 3 of 10 prints its name then "3/10".
      System.out.println( p_Indent + p_View.getResources().getResourceEntryName( p_View.getId() ) + ( l_Bar.isIndeterminate() ? " (indeterminate)" : " " + l_Bar.getProgress() + "/" + l_Bar.getMax() ) ) ;
    }
    else if ( p_View instanceof ViewGroup )
    {
      // Children keep the same indent and groups print nothing themselves, so the output is a flat
      // list of visible text views and bars.
      for ( int l_Index = 0 ; l_Index < ( (ViewGroup)p_View ).getChildCount() ; l_Index++ )
      {
        printViews( ( (ViewGroup)p_View ).getChildAt( l_Index ), p_Indent ) ;
      }
    }
  }

  private static void printStarted (Activity p_Activity)
  {
    Intent l_Started ;

    // getNextStartedActivity removes each started intent in order and gives null once none is
    // left, so each is printed once.
    while ( ( l_Started = shadowOf( p_Activity ).getNextStartedActivity() ) != null )
    {
      System.out.println( "Started: " + l_Started + ( l_Started.getData() != null ? " " + l_Started.getData() : "" ) ) ;
    }

    System.out.println( "Finishing: " + p_Activity.isFinishing() ) ;
  }
}
