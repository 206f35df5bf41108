package com.gs.zidan;

import android.content.DialogInterface;

// ConfirmClickListener
// 作用：处理 Dialog 中的确定按钮的单击事件
final class ConfirmClickListener implements DialogInterface.OnClickListener {
	
	// 所属的 gamemain 对象
	final gamemain owner;
	
	// 构造函数，初始化成员 owner
	ConfirmClickListener(final gamemain owner){
		this.owner = owner;
	}
	
	// OnClickListener接口的onClick方法
	@Override
	public final void onClick(final DialogInterface dialog, final int index) {
		// 通过 owner 的 gameView 调用其 setSoundFlags() 方法
		this.owner.gameView.setSoundFlags(owner.soundOptions[0], owner.soundOptions[1], true);
		this.owner.gameView.setSoundFlags(owner.soundOptions[0], owner.soundOptions[1], false);
		dialog.dismiss();
	}
}
