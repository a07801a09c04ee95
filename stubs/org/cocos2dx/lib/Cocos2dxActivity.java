/*
 * Stand-in for the cocos2d-x engine's activity, which this project does not rebuild. Like the
 * engine's, onCreate runs onLoadNativeLibraries; here it loads nothing, since the engine's native
 * library is not in this project.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// The engine's onCreate also builds its GL view; this one does not.
		super.onCreate(savedInstanceState);
		onLoadNativeLibraries();
	}

	protected void onLoadNativeLibraries() {}
}
