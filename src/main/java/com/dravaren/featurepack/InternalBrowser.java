package com.dravaren.featurepack;

import android.app.Activity;

/**
 * In-game browser member of the feature pack. FeaturePack only builds it.
 */
public class InternalBrowser
{
	/**
	 * Keeps nothing of the activity, so building it has no effect.
	 */
	public InternalBrowser( Activity activity )
	{
	}
}
