package com.gs.zidan;

import android.content.DialogInterface;

// ReturnCancelListener
// 作用：处理“是否返回主菜单”对话框中的否按钮的单击事件
final class ReturnCancelListener implements DialogInterface.OnClickListener {
	
	// 所属的 gamemain 对象
	final gamemain owner;
	
	// 构造函数，初始化成员 owner
	ReturnCancelListener(final gamemain owner) {
		this.owner = owner;
	}
	
	// OnClickListener接口的onClick方法
	@Override
	public final void onClick(final DialogInterface dialog, final int index) {
		// 解除弹出对话框前 pauseGame() 设置的暂停，游戏停留在暂停面板
		this.owner.gameView.resumeGame();
		dialog.dismiss();
	}
}
