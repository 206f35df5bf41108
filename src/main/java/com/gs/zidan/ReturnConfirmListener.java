/*
 * Answers the yes button of the return-to-menu dialog through the owner's GameView, in order:
 * battle teardown, screen 1, resume, dismiss.
 */
package com.gs.zidan;

import android.content.DialogInterface;

// ReturnConfirmListener
// 作用：处理“是否返回主菜单”对话框中的是按钮的单击事件
final class ReturnConfirmListener implements DialogInterface.OnClickListener {
	
	// 所属的 gamemain 对象
	final gamemain owner;
	
	// 构造函数，初始化成员 owner
	ReturnConfirmListener(final gamemain owner) {
		this.owner = owner;
	}
	
	// OnClickListener接口的onClick方法
	@Override
	public final void onClick(final DialogInterface dialog, final int index) {
		// 放弃当前战斗并回到主菜单，画面切换完成后才解除暂停
		GameView view = this.owner.gameView;
		// The scene is released before the field is nulled; both steps are skipped when no battle
		// scene exists.
		if (view.battleScene != null) {
			view.battleScene.release();
			view.battleScene = null;
		}
		view.changeScreen(1);
		view.resumeGame();
		dialog.dismiss();
	}
}
