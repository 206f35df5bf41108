package com.gs.zidan;

import cn.cmgame.billing.api.GameInterface;

// ExitCallback
// 作用：接收 GameInterface.exit() 退出确认框的结果
final class ExitCallback implements GameInterface.GameExitCallback {
	
	// 所属的 gamemain 对象
	final gamemain owner;
	
	// 构造函数，初始化成员 owner
	ExitCallback(final gamemain owner) {
		this.owner = owner;
	}
	
	// 确认退出：结束Activity并终止进程
	@Override
	public final void onConfirmExit() {
		this.owner.restart();
	}
	
	// 取消退出：继续游戏
	@Override
	public final void onCancelExit() {
	}
}
