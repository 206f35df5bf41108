package com.gs.zidan;

import android.content.DialogInterface;

// ToggleChoiceListener
// 作用：处理 Dialog 中的多选列表的单击事件
final class ToggleChoiceListener implements DialogInterface.OnMultiChoiceClickListener{
	
	// 所属的 gamemain 对象
	final gamemain owner;
	
	// 构造函数，初始化成员 owner
	ToggleChoiceListener(final gamemain owner) {
		this.owner = owner;
	}
	
	// OnMultiChoiceClickListener接口的onClick方法
	@Override
	public final void onClick(final DialogInterface dialog, final int index, final boolean flag) {
		this.owner.soundOptions[index] = flag;
	}
}
