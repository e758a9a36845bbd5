/*
 * Builds the screen from R.layout.main with the engine's GL view as the first child of
 * R.id.layout, keeps the last created instance in a static, and forwards every lifecycle callback,
 * activity result and back press to PluginRegistry.
 */
package com.hg.android.cocos2dx;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.hg.android.cocos2dx.hgutil.PluginRegistry;
import com.hg.android.cocos2dx.hgutil.R;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity. Its content is the R.id.layout RelativeLayout holding the engine's GL
 * view; it hands its lifecycle, activity results and the back key to PluginRegistry.
 */
public class Application extends Cocos2dxActivity {
	private static Application sInstance;

	private GLSurfaceView mGLView;

	public static Application getInstance() {
		return sInstance;
	}

	public GLSurfaceView getGLView() {
		return mGLView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sInstance = this;

		setContentView(R.layout.main);
		// onCreateView is inherited from Cocos2dxActivity; the view is added with -1,
		// MATCH_PARENT, for width and height, so it fills the layout.
		mGLView = onCreateView();
		((RelativeLayout) findViewById(R.id.layout)).addView(mGLView, -1, -1);

		PluginRegistry.onCreate();
	}

	@Override
	protected void onStart() {
		super.onStart();
		PluginRegistry.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		PluginRegistry.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		PluginRegistry.onResume();
	}

	@Override
	protected void onPause() {
		// On the way down plug-ins hear of the change before super runs, the reverse of the
		// start-side methods.
		PluginRegistry.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		PluginRegistry.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		PluginRegistry.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		PluginRegistry.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The activity's own back handling runs only when no plug-in consumed the key.
		if (!PluginRegistry.onBackPressed()) {
			super.onBackPressed();
		}
	}
}
