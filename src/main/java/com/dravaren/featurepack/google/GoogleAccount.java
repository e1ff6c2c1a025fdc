package com.dravaren.featurepack.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import unnamed.StringTable;

/**
 * Wraps Google sign-in for one Activity. Every outcome goes to native code through the notify
 * methods, and the m_SigningIn and m_Disconnecting flags stop overlapping attempts.
 */
public class GoogleAccount
{
	private static final String TAG = "GoogleAccount-Spark";
	private static final String WEB_CLIENT_ID_KEY = "default_web_client_id";
	/**
	 * onActivityResult matches on this code, so it must not clash with other requests started by
	 * the same activity.
	 */
	private static final int RC_SIGN_IN = 1150;
	private static final int STATUS_SUCCESS = 1;
	private static final int STATUS_USER_CANCELED = 2;
	private static final int STATUS_ERROR_NETWORK = 3;
	private static final int STATUS_ERROR_BUSY = 4;
	private static final int STATUS_ERROR_UNKNOWN = 0;

	private Activity m_Activity = null;
	private GoogleSignInClient m_Client = null;
	private String m_WebClientId = null;
	private boolean m_SigningIn = false;
	private boolean m_SigningOut = false;
	private boolean m_Disconnecting = false;
	private GoogleSignInAccount m_Account;

	public GoogleAccount(Activity activity)
	{
		m_Activity = activity;
		m_WebClientId = getString(activity, StringTable.getString(1157), StringTable.getString(1158));
		if (m_WebClientId == null)
			Log.e(TAG, StringTable.getString(1159));
	}

	public void destroy()
	{
	}

	public synchronized void disconnect()
	{
		m_Disconnecting = true;
		getClient().revokeAccess().addOnCompleteListener(new OnCompleteListener<Void>()
		{
			@Override
			public void onComplete(Task<Void> task)
			{
				m_Disconnecting = false;
				// The message is empty on success, and also on failure when the task carries no
				// exception.
				notifyDisconnectResult(task.isSuccessful(), !task.isSuccessful() && (task.getException() != null) ? task.getException().getMessage() : "");
			}
		});
		// Cleared at once, so the next call builds a fresh client and isSignedIn is false before the
		// revoke completes. The pending revoke keeps its own reference.
		m_Client = null;
		m_Account = null;
	}

	/**
	 * The account changes on sign in and sign out, so do not cache this value.
	 */
	public GoogleSignInAccount getAccount()
	{
		return m_Account;
	}

	public boolean isDisconnecting()
	{
		return m_Disconnecting;
	}

	public boolean isSignedIn()
	{
		return m_Account != null;
	}

	public boolean isSigningIn()
	{
		return m_SigningIn;
	}

	public boolean isSigningOut()
	{
		return m_SigningOut;
	}

	/**
	 * Unless already signed in or signing in, this signs out and shows the window to the user to select an account.
	 */
	public synchronized void loudSignIn()
	{
		// checkSignIn has already set m_SigningIn. The sign-out result is ignored, and the picker
		// opens either way.
		if (!checkSignIn())
		{
			// Account needs to be picked. So signing out will cause a new account to be chosen.
			signOut(new Notifiable()
			{
				@Override
				public void notify(boolean success, String message)
				{
					forceSignIn();
				}
			});
		}
	}

	public synchronized void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == RC_SIGN_IN)
		{
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			// A null result counts as a failure.
			if ((result != null) && (result.isSuccess()))
			{
				// The signed in account is stored in the result.
				m_Account = result.getSignInAccount();
				onSignedIn(STATUS_SUCCESS, "");
			}
			else
			{
				m_Account = null;
				if ((result != null) && (result.getStatus().getStatusCode() == GoogleSignInStatusCodes.NETWORK_ERROR))
				{
					onSignedIn(STATUS_ERROR_NETWORK, "Network error");
				}
				else
				{
					// Cancellation is reported only when the status was not a network error.
					if (resultCode == Activity.RESULT_CANCELED)
						onSignedIn(STATUS_USER_CANCELED, "User canceled sign in");
					else
						onSignedIn(STATUS_ERROR_UNKNOWN, "Unknown error");
				}
			}
		}
	}

	public void onSaveInstanceState(Bundle outState)
	{
	}

	public void pause()
	{
		
	}

	public void resume()
	{
	}

	/**
	 * This will sign the user in by using the previously signed on account if there is one, otherwise the sign in window is shown.
	 */
	public synchronized void signIn()
	{
		if (!checkSignIn())
		{
			silentSignIn(new Runnable()
			{
				@Override
				public void run()
				{
					forceSignIn();
				}
			});
		}
	}

	public synchronized void signOut()
	{
		signOut(new Notifiable()
		{
			@Override
			public void notify(boolean success, String message)
			{
				notifySignOutResult(success, message);
			}
		});
	}

	/**
	 * This will sign the user in only by using the previously signed on account if there is one. Reports a failed sign in if there is no such account.
	 */
	public synchronized void silentSignIn()
	{
		if (!checkSignIn())
		{
			silentSignIn(new Runnable()
			{
				@Override
				public void run()
				{
					onSignedIn(STATUS_ERROR_UNKNOWN, StringTable.getString(1156));
				}
			});
		}
	}

	public void start()
	{
	}

	public void stop()
	{
	}

	/**
	 * Check whether not is the user signed in. If not, check whether not there is a sign-in attempt was started in order to prevent running another one.
	 *
	 * @return true if signed in or signing in, false if a new sign in attempt should be started.
	 */
	private synchronized boolean checkSignIn()
	{
		// Being already signed in is reported again as success, so every sign-in request gets a
		// callback.
		boolean signedInOrSigningIn = true;
		if (isSignedIn())
		{
			// Already signed in.
			onSignedIn(STATUS_SUCCESS, "");
		}
		else if (m_SigningIn)
		{
			// Already signing in. Nothing new is started.
		}
		else
		{
			// Will attempt to sign in. Always return false from here.
			m_SigningIn = true;
			signedInOrSigningIn = false;
		}
		return signedInOrSigningIn;
	}

	private void forceSignIn()
	{
		Intent intent = getClient().getSignInIntent();
		m_Activity.startActivityForResult(intent, RC_SIGN_IN);
	}

	private GoogleSignInClient getClient()
	{
		if (m_Client != null)
			return m_Client;

		GoogleSignInOptions.Builder optionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestProfile();
		if (m_WebClientId != null)
			optionsBuilder.requestIdToken(m_WebClientId);
		m_Client = GoogleSignIn.getClient(m_Activity, optionsBuilder.build());
		return m_Client;
	}

	private static String getString(final Context context, final String resourceType, final String name)
	{
		// Looks up the resource of the given type and name and returns its string value.
		// If it cannot be found, it will return null.
		try
		{
			int id = context.getResources().getIdentifier(name, resourceType, context.getPackageName());
			// getIdentifier returns 0 when no such resource exists.
			if (id != 0)
				return context.getResources().getString(id);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	private void onSignedIn(int status, String error)
	{
		// Cleared before notifying so native code can start a new attempt from inside the
		// callback.
		m_SigningIn = false;
		if (status != STATUS_SUCCESS)
			m_Client = null;
		notifySignInResult(status, error);
	}

	private synchronized void signOut(final Notifiable notifiable)
	{
		m_SigningOut = true;
		getClient().signOut().addOnCompleteListener(new OnCompleteListener<Void>()
		{
			@Override
			public void onComplete(Task<Void> task)
			{
				m_SigningOut = false;
				notifiable.notify(task.isSuccessful(), (!task.isSuccessful()) && (task.getException() != null) ? task.getException().getMessage() : "");
			}
		});
		// Cleared synchronously, so isSignedIn is false before the sign-out completes.
		m_Client = null;
		m_Account = null;
	}

	private synchronized void silentSignIn(final Runnable onFailed)
	{
		// Reuses the account from the last session without a network round trip.
		m_Account = GoogleSignIn.getLastSignedInAccount(m_Activity);
		if (m_Account != null)
		{
			// The user was already signed in.
			onSignedIn(STATUS_SUCCESS, "");
		}
		// The user was not signed in. Attempt silent sign in.
		else
		{
			// Try to sign in without showing the sign in window.
			Task<GoogleSignInAccount> task = getClient().silentSignIn();
			// The task can already be complete. In that case the result is used directly.
			if (task.isSuccessful())
			{
				// There's immediate result available. Continue by having the user's account.
				m_Account = task.getResult();
				onSignedIn(STATUS_SUCCESS, "");
			}
			else
			{
				// There's no immediate result ready, wait for it.
				task.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>()
				{
					@Override
					public void onComplete(Task<GoogleSignInAccount> task)
					{
						if (task.isSuccessful())
						{
							m_Account = task.getResult();
							onSignedIn(STATUS_SUCCESS, "");
						}
						else
						{
							task.getException().printStackTrace();
							onFailed.run();
						}
					}
				});
			}
		}
	}

	// -----------------------------------------------------------------------------------------------------------------
	// JNI
	// -----------------------------------------------------------------------------------------------------------------
	private interface Notifiable
	{
		public void notify(boolean success, String message);
	}

	private native void notifyDisconnectResult(boolean success, String message);
	private native void notifySignInResult(int status, String message);
	private native void notifySignOutResult(boolean success, String message);
}
