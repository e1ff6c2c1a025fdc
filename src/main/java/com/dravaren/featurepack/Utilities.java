package com.dravaren.featurepack;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.StringTable;

/**
 * Helper around one Activity: MD5 hashing, native-driven message boxes, the cached game.json, the
 * network check and intents. Failures while hashing or loading game.json finish the activity.
 */
public class Utilities
{
	// -----------------------------------------------------------------------------------------------------------------
	// Private Members
	// -----------------------------------------------------------------------------------------------------------------
	private final String TAG = StringTable.getString(1147);
	private Activity m_Activity = null;
	private JSONObject m_GameJson = null;

	// -----------------------------------------------------------------------------------------------------------------
	// Constructor
	// -----------------------------------------------------------------------------------------------------------------
	public Utilities(Activity activity)
	{
		m_Activity = activity;
	}

	// -----------------------------------------------------------------------------------------------------------------
	// Public Methods
	// -----------------------------------------------------------------------------------------------------------------

	/**
	 * Returns the hex-encoded MD5 digest of the given string.
	 * <br><br>
	 * If the digest cannot be calculated, the activity is finished and null is returned.
	 */
	public String MD5(String text)
	{
		String md5Str = null;
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes() uses the platform default charset, so non-ASCII input hashes according to
			// that charset.
			md.update(text.getBytes());
			byte[] digest = md.digest();
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
			{
				// Adding 0x100 forces three hex digits so substring(1) always keeps two,
				// zero-padded. For example 0x0a becomes 0x10a, "10a", then "0a", and 0xff becomes
				// "1ff", then "ff".
				sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
			}
			md5Str = sb.toString();
		}
		catch (Exception exception)
		{
			Log.wtf(TAG, "Failed to get MD5 digest. Message: " + exception.getMessage());
			// The caller still receives null after finish(), so it must handle a null result.
			m_Activity.finish();
		}
		return md5Str;
	}

	/**
	 * Prepares an alert dialog (message box).
	 * @param title title of the dialog.
	 * @param message the message on the dialog.
	 * @param buttons array of the buttons' title. The button indexes are the same as the order of the strings in this array. 0,1,2 represent first second and third buttons on the dialog that would be created.
	 */
	public Object createMessageBox(final String title, final String message, final String[] buttons)
	{
		// The returned Runnable is both the dialog builder and the handle the native side uses to
		// match button and dismiss callbacks. Nothing is shown until showMessageBox runs it on the
		// UI thread. Each run builds a new dialog.
		Runnable messageBox = new Runnable()
		{
			public void run()
			{
				// Detect the platform's button order once.
				initializeMessageBox();

				// Create a new dialog and assign its title.
				AlertDialog dialog = new AlertDialog.Builder(m_Activity).create();
				if (title != null)
					dialog.setTitle(title);
				if (message != null)
					dialog.setMessage(message);

				// We are setting the buttons' title. So that, the caller of showMessageBox will have a chance to find out which button pressed.
				if (buttons != null)
				{
					// Only the first three titles are used. Slots without a title get no button.
					if (buttons.length > 0)
						dialog.setButton(firstButtonIndex, buttons[0], createOnClickListener(this, 0));

					if (buttons.length > 1)
						dialog.setButton(secondButtonIndex, buttons[1], createOnClickListener(this, 1));

					if (buttons.length > 2)
						dialog.setButton(thirdButtonIndex, buttons[2], createOnClickListener(this, 2));
				}

				// Inside the listener below, this would be the listener, so the outer Runnable is
				// captured to report the same handle that was passed to the button callbacks.
				final Runnable messageBox = this;
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					public void onDismiss(DialogInterface dialog)
					{
						notifyDismiss(messageBox);
					}
				});

				// Touching outside cannot close the box, so it closes only through a button or
				// back, which still fires onDismiss.
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		};
		return messageBox;
	}

	private DialogInterface.OnClickListener createOnClickListener(final Runnable runnable, final int index)
	{
		return new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					notifyMessageBoxButtonPressed(runnable, index);
				}
			};
	}

	// -----------------------------------------------------------------------------------------------------------------
	// Message Box Methods
	// -----------------------------------------------------------------------------------------------------------------
	private boolean isMessageBoxInitialized = false;
	private int firstButtonIndex = -1;
	private int secondButtonIndex = -1;
	private int thirdButtonIndex = -1;

	/**
	 * Runs on the UI thread from the message box Runnable. The detected mapping is kept for the
	 * life of this object, so the probe dialog appears at most once.
	 */
	private void initializeMessageBox()
	{
		if (!isMessageBoxInitialized)
		{
			firstButtonIndex = DialogInterface.BUTTON_POSITIVE;
			secondButtonIndex = DialogInterface.BUTTON_NEUTRAL;
			thirdButtonIndex = DialogInterface.BUTTON_NEGATIVE;

			// Shows a temporary dialog to find out in which order the platform lays out the buttons.
			// The buttons are told apart by their texts.
			String first = StringTable.getString(1148);
			String second = StringTable.getString(1149);
			String third = StringTable.getString(1150);
			AlertDialog dialog = new AlertDialog.Builder(m_Activity)
										.setTitle(StringTable.getString(264))
										.setMessage(StringTable.getString(1151))
										.setPositiveButton(first, null)
										.setNeutralButton(second, null)
										.setNegativeButton(third, null).create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			// Android's ids: button1 is positive, button2 negative, button3 neutral.
			Button buttonA = (Button) dialog.findViewById(android.R.id.button1);
			Button buttonB = (Button) dialog.findViewById(android.R.id.button2);
			Button buttonC = (Button) dialog.findViewById(android.R.id.button3);
			if ((buttonA != null) && (buttonB != null) && (buttonC != null))
			{
				Button firstButton = (buttonA.getText().toString().equals(first)) ? buttonA : ((buttonB.getText().toString().equals(first)) ? buttonB : buttonC);
				Button secondButton = (buttonA.getText().toString().equals(second)) ? buttonA : ((buttonB.getText().toString().equals(second)) ? buttonB : buttonC);
				Button thirdButton = (buttonA.getText().toString().equals(third)) ? buttonA : ((buttonB.getText().toString().equals(third)) ? buttonB : buttonC);
				LinearLayout buttonLayout = (LinearLayout) buttonA.getParent();
				if (buttonLayout != null)
				{
					int firstPosition = buttonLayout.indexOfChild(firstButton);
					int secondPosition = buttonLayout.indexOfChild(secondButton);
					int thirdPosition = buttonLayout.indexOfChild(thirdButton);
					// Each slot takes the button that the platform lays out at that position, so
					// index 0 always lands at the leading position, whatever the platform's order.
					int[] buttonIndexes = { firstButtonIndex, secondButtonIndex, thirdButtonIndex };
					int[] layoutIndexes = { firstPosition, secondPosition, thirdPosition };
					int[] slots = new int[3];
					for (int i = 0; i < 3; i++)
					{
						int slot = 0;
						for (int j = 0; j < 3; j++)
							if (layoutIndexes[j] < layoutIndexes[i])
								slot++;
						slots[slot] = buttonIndexes[i];
					}
					firstButtonIndex = slots[0];
					secondButtonIndex = slots[1];
					thirdButtonIndex = slots[2];
				}
			}
			// The probe dialog exists only to measure the layout and is closed right after.
			dialog.dismiss();
			isMessageBoxInitialized = true;
		}
	}

	// -----------------------------------------------------------------------------------------------------------------
	// Native Methods
	// -----------------------------------------------------------------------------------------------------------------

	// Callbacks implementation
	private native void notifyMessageBoxButtonPressed(Object messageBox, int buttonIndex);
	private native void notifyDismiss(Object runnable);

	// Accessible methods
	public void showMessageBox(final Object messageBox)
	{
		// Expects the object returned by createMessageBox. Any other type fails the cast.
		m_Activity.runOnUiThread((Runnable)messageBox);
	}

	/**
	 * Use this to read the game.json file which sits inside assets folder. The parsed content is cached.
	 * <br><br>
	 * If reading or parsing the game.json file fails, the activity is finished and null is returned.
	 */
	public JSONObject getGameJson()
	{
		// Only a successful parse is cached. After a failure the field stays null, so a later call
		// reads the file again.
		if (m_GameJson == null)
		{
			try (BufferedReader streamReader = new BufferedReader(new InputStreamReader(m_Activity.getAssets().open("game.json"), "UTF-8")))
			{
				StringBuilder responseStrBuilder = new StringBuilder();
				String inputStr;
				// readLine drops line breaks, and the lines are joined with nothing between them.
				while ((inputStr = streamReader.readLine()) != null)
					responseStrBuilder.append(inputStr);
				m_GameJson = new JSONObject(responseStrBuilder.toString());
			}
			catch (JSONException exception)
			{
				Log.wtf(TAG, "Failed to parse game.json: " + exception.getMessage());
				m_Activity.finish();
			}
			catch (Exception exception)
			{
				Log.wtf(TAG, "Failed to load game.json: " + exception.getMessage());
				m_Activity.finish();
			}
		}
		return m_GameJson;
	}

	public boolean isNetworkConnected()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager)m_Activity.getSystemService(StringTable.getString(1152));
	    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
	    // Returns false when there is no active network. A network that is still connecting counts
	    // as connected.
	    return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
	}

	/**
	 * Starts the shop intent with the given product ean number passed on it.
	 */
	public void launchNookShopIntent(String ean)
	{
		Intent i = new Intent();
		i.setAction(StringTable.getString(1153));
		i.putExtra(StringTable.getString(1154), ean);
		m_Activity.startActivity(i);
	}

	public boolean sendEmail(final String recipient, final String subject, final String message, String intentTitle)
	{
		// True only means the chooser was started. It says nothing about whether mail was sent.
		boolean sent = true;
		final Intent emailIntent = new Intent(StringTable.getString(1155), Uri.parse(String.format("mailto:%s", recipient)));
		emailIntent.putExtra(StringTable.getString(305), subject);
		emailIntent.putExtra(StringTable.getString(304), message);
		try
        {
			m_Activity.startActivity(Intent.createChooser(emailIntent, intentTitle));
        }
        catch (ActivityNotFoundException ex)
        {
        	sent = false;
        }
		return sent;
	}
}
