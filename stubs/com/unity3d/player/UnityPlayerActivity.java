package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * Stand-in for the Unity engine's host activity, which is not served by any registry. It shows an
 * empty game view where the engine would render.
 */
public class UnityPlayerActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Empty view only; Unity renders the game here.
        setContentView(new FrameLayout(this));
    }
}
