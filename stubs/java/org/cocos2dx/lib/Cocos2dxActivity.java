package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

/**
 * Stand-in for the cocos2d-x engine's activity (the engine is native and not part of this
 * project). It knows the running activity and makes a plain GL view; nothing is rendered.
 */
public class Cocos2dxActivity extends Activity {
	private static Cocos2dxActivity sInstance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sInstance = this;
	}

	public static Context getContext() {
		return sInstance;
	}

	public static Cocos2dxActivity getInstance() {
		return sInstance;
	}

	/** The engine's render view, to be placed in the activity's layout. */
	protected GLSurfaceView onCreateView() {
		// The engine returns its own GL view with a renderer set; this plain one has none.
		return new GLSurfaceView(this);
	}
}
