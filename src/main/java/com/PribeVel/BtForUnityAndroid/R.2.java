package com.PribeVel.BtForUnityAndroid;

public final class R
{
	private R() {}	/* Hide constructor */
}
