package com.gs.zidan;

import cn.cmgame.billing.api.GameInterface.BillingCallback;

// LifeBillingListener
// 作用：处理计费结束后的事件
final class LifeBillingListener implements BillingCallback{

	// 所属的 GameView 对象
	final GameView owner;

	LifeBillingListener(final GameView owner) {
		this.owner = owner;
	}
	
	// BillingCallback接口的方法
	// onBillingFail 方法：计费失败时执行
	@Override
	public final void onBillingFail(String callbackInfo) {}
	
	// onBillingSuccess 方法：计费成功时执行
	@Override
	public final void onBillingSuccess(String callbackInfo) {
		// 生命值减一
		this.owner.lives--;
		this.owner.revive();
	}
	
	// onUserOperCancel 方法：用户取消计费时执行
	@Override
	public final void onUserOperCancel(String callbackInfo){}
}
