// Stand-in for Unity's UnityPlayer, which the game brings: only the member this plug-in uses.
// The game's activity is set here on start; not packaged into the plug-in's jar.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
