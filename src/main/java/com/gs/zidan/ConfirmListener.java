package com.gs.zidan;

import android.content.DialogInterface;

// ConfirmListener
// 作用：处理“是否清空当前记录”对话框中的确定按钮的单击事件
final class ConfirmListener implements DialogInterface.OnClickListener {
	
	// 所属的 gamemain 对象
	final gamemain owner;
	
	// 构造函数，初始化成员 owner
	ConfirmListener(final gamemain owner) {
		this.owner = owner;
	}
	
	// OnClickListener接口的onClick方法
	@Override
	public final void onClick(final DialogInterface dialog, final int index) {
		// 删除存档，然后解除弹出对话框前 pauseGame() 设置的暂停
		GameView.deleteSave();
		this.owner.gameView.resumeGame();
		dialog.dismiss();
	}
}
