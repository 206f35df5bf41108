package com.gs.zidan;

import android.content.DialogInterface;

// CancelListener
// 作用：处理“是否清空当前记录”对话框中的取消按钮的单击事件
final class CancelListener implements DialogInterface.OnClickListener {
	
	// 所属的 gamemain 对象
	final gamemain owner;
	
	// 构造函数，初始化成员 owner
	CancelListener(final gamemain owner) {
		this.owner = owner;
	}
	
	// OnClickListener接口的onClick方法
	@Override
	public final void onClick(final DialogInterface dialog, final int index) {
		// 解除弹出对话框前 pauseGame() 设置的暂停
		this.owner.gameView.resumeGame();
		dialog.dismiss();
	}
}
