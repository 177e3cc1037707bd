/* Stand-in for Unity's engine class com.unity3d.player.UnityPlayer, which is not rebuilt here.
 * It holds only what the plug-in calls: Unity's activity, set by whoever plays Unity's part,
 * and UnitySendMessage, which logs each message under the tag "Unity" instead of delivering it
 * to a game object. The plug-in's jar leaves this class out: Unity brings the real one. */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message)
    {
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
