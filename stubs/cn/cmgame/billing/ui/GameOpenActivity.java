package cn.cmgame.billing.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.gs.zidan.gamemain;

/**
 * A plain stand-in for the billing library's splash, which can't be had here: it shows nothing and
 * goes straight on to the game's activity.
 */
public class GameOpenActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, gamemain.class));
		finish();
	}
}
