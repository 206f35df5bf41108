package com.gs.zidan;

import android.content.DialogInterface;

// CancelClickListener
// 作用：处理 Dialog 中的取消按钮的单击事件
final class CancelClickListener implements DialogInterface.OnClickListener{
	
	// 所属的 gamemain 对象
	final gamemain owner;
	
	// 构造函数，初始化成员 owner
	CancelClickListener(final gamemain owner) {
		this.owner = owner;
	}
	
	// OnClickListener接口的onClick方法
	@Override
	public final void onClick(final DialogInterface dialog, final int index) {
		dialog.dismiss();
	}
}
