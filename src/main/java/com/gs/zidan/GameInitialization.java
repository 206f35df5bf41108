/*
 * Start-up activity that keeps the screen on, hides the title bar and goes fullscreen, then
 * launches the billing library's GameOpenActivity and publishes itself through the static
 * instance. Its key handling consumes the directional keys and answers Back itself.
 */
package com.gs.zidan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import cn.cmgame.billing.ui.GameOpenActivity;

public class GameInitialization extends Activity {
	
	public static GameInitialization instance = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cleared first so instance stays null until the setup below has finished.
		instance = null;
		
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		Intent intent = new Intent();
		intent.setClass(this, GameOpenActivity.class);
		this.startActivity(intent);
		
		instance = this;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			// Returns false without reaching super.onKeyDown, so the superclass's handling of Back
			// is skipped.
			result = false;
			break;

		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_CENTER:
			// Directional keys return true and count as consumed.
			break;

		default:
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}
}
