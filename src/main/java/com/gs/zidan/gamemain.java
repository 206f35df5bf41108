/*
 * Hosts the game as a single full-screen, keep-screen-on Activity around one GameView, kept in the
 * static instance for other classes. It maps lifecycle and focus changes to pauseGame and
 * resumeGame, and turns the back key into gameView.handleBack. It also forwards message ids to
 * MessageHandler and shows the return-to-menu, clear-record and sound-settings dialogs, whose
 * buttons are handled by separate listener classes. Exiting goes through the billing
 * GameInterface.
 */
package com.gs.zidan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import cn.cmgame.billing.api.GameInterface;

public class gamemain extends Activity {

	public GameView gameView; // 游戏显示窗口
	public Handler handler;
	public static gamemain instance; // 当前执行类对象

	public static final String[] productCodes = { "PAYCODE_01",
			"PAYCODE_02", "PAYCODE_03", "PAYCODE_04",
			"PAYCODE_05", "PAYCODE_06" };

	/**
	 * Activity的生命周期方法，被创建时执行
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Expects GameInitialization to have set its static instance, which is finished right
		// after this call. The billing GameInterface is then initialised with this Activity.
		super.onCreate(savedInstanceState);

		// 关闭初始化游戏的Activity
		GameInitialization.instance.finish();

		// 初始化游戏应用
		GameInterface.initializeApp(this);

		// 设置屏幕长亮
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// 设置此Activity
		instance = this;

		// 游戏窗口尺寸
		DisplayMetrics displaysMetrics = new DisplayMetrics();
		// The GameView is sized from the display metrics and is only built if gameView is still
		// null.
		getWindowManager().getDefaultDisplay().getMetrics(displaysMetrics);

		if (gameView == null) {// 设置游戏窗口尺寸
			gameView = new GameView(this, displaysMetrics.widthPixels,
					displaysMetrics.heightPixels);
		}

		// 无标题栏并全屏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature above must run before setContentView below, or Android rejects the
		// request.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// handler is assigned only after the content view is set, so sendMessage cannot be used
		// before onCreate completes.
		instance.setContentView(gameView);
		// 主线程的处理
		handler = new MessageHandler(this);
	}

	/* 标识用户是否选择声音选项 */
	boolean[] soundOptions = new boolean[2];
	/* 声音选项名称 */
	private String[] optionLabels = { "背景音乐", "音效" };

	protected void onDestroy() {
		super.onDestroy();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// 监听返回键点击事件
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean flag = false;
		// Back is always consumed (returns true) and passed to gameView.handleBack. Other keys
		// return false and are left unhandled here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (gameView != null) {
				gameView.handleBack();
			}
			flag = true;
		}
		return flag;
	}

	/** 退出游戏 */
	public final void quitApp() {
		// The exit flow is handed to GameInterface, with ExitCallback receiving the outcome.
		GameInterface.exit(instance,
				new ExitCallback(instance));
		
	}

	/**
	 * 弹出是否返回主菜单的对话框
	 */
	public final void showReturnToMenuDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setIcon(R.drawable.icon);
		dialog.setTitle("温馨提示");
		dialog.setMessage("是否返回主菜单？");
		DialogInterface.OnClickListener confirmListener = new ReturnConfirmListener(
				this);
		dialog.setPositiveButton("是", confirmListener);
		DialogInterface.OnClickListener cancelListener = new ReturnCancelListener(
				this);
		dialog.setNegativeButton("否", cancelListener);
		// The game is paused before the dialog shows, and the listeners decide what happens next.
		gameView.pauseGame();
		dialog.create().show();
	}

	// Handler处理消息
	public final void sendMessage(int id) {
		Message msg = new Message();
		msg.what = id;
		handler.sendMessage(msg);
	}

	/** 结束Activity并终止进程 */
	public final void restart() {
		// Finishes the Activity and then ends the process.
		finish();
		System.exit(0);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	protected void onPause() {
		// Pauses before super.onPause. Resuming is left to onWindowFocusChanged, since onResume
		// only calls super.
		gameView.pauseGame();
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
	}

	// 焦点变化
	public void onWindowFocusChanged(boolean hasFocus) {
		// Gaining focus resumes the game and losing it pauses, so a window such as a dialog taking
		// focus also pauses play.
		if (hasFocus) {
			gameView.resumeGame();
		} else {
			gameView.pauseGame();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	// 清除当前闯关记录
	public final void showClearRecordDialog() {
		final String CLEAR_RECORD_CONFIRM = "确定";
		final String CLEAR_RECORD_CANCEL = "取消";
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setIcon(R.drawable.icon);
		dialog.setMessage("是否清空当前记录？");
		DialogInterface.OnClickListener confirmListener = new ConfirmListener(
				this);
		dialog.setPositiveButton(CLEAR_RECORD_CONFIRM, confirmListener);
		DialogInterface.OnClickListener cancelListener = new CancelListener(
				this);
		dialog.setNegativeButton(CLEAR_RECORD_CANCEL, cancelListener);
		gameView.pauseGame();
		dialog.show();
	}

	// 声音设置对话框
	protected final void showSoundSettingsDialog() {

		final String SOUND_SETTING_TITLE = "音效设置";
		final String SOUND_SETTING_CONFIRM = "确定";
		final String SOUND_SETTING_CANCEL = "取消";
		AlertDialog.Builder soundDialog = new AlertDialog.Builder(this);
		soundDialog.setIcon(R.drawable.icon);
		soundDialog.setTitle(SOUND_SETTING_TITLE);
		// soundOptions is passed as the checked-state array: index 0 is music and index 1 is
		// effects, matching the order of optionLabels.
		soundOptions[0] = gameView.musicOn;
		soundOptions[1] = gameView.soundOn;
		DialogInterface.OnMultiChoiceClickListener toggleListener = new ToggleChoiceListener(
				this);
		soundDialog.setMultiChoiceItems(optionLabels, soundOptions,
				toggleListener);
		DialogInterface.OnClickListener confirmClickListener = new ConfirmClickListener(
				this);
		soundDialog.setPositiveButton(SOUND_SETTING_CONFIRM,
				confirmClickListener);
		DialogInterface.OnClickListener cancelClickListener = new CancelClickListener(
				this);
		soundDialog.setNegativeButton(SOUND_SETTING_CANCEL,
				cancelClickListener);
		// Unlike the other two dialogs, this one does not call pauseGame before showing.
		soundDialog.create().show();
	}
}
