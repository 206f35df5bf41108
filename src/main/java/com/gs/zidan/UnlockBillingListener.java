/*
 * Billing callback that records the outcome in the owner's billedFlag: true on success, false on
 * failure or on user cancel.
 */
package com.gs.zidan;

import cn.cmgame.billing.api.GameInterface.BillingCallback;

// UnlockBillingListener
// 作用：处理计费结束后的事件，记录是否计费成功
final class UnlockBillingListener implements BillingCallback{

	// 所属的 GameView 对象
	final GameView owner;

	UnlockBillingListener(GameView owner) {
		this.owner = owner;
	}
	
	// BillingCallback接口的方法
	// onBillingFail 方法：计费失败时执行
	@Override
	public final void onBillingFail(String callbackInfo) {
		this.owner.billedFlag = false;
	}
	
	// onBillingSuccess 方法：计费成功时执行
	@Override
	public final void onBillingSuccess(String callbackInfo) {
		this.owner.billedFlag = true;
		// Called after billedFlag is set to true, so saveMusicFlag runs with the new value in
		// place.
		this.owner.saveMusicFlag();
	}
	
	// onUserOperCancel 方法：用户取消计费时执行
	@Override
	public final void onUserOperCancel(String callbackInfo) {
		this.owner.billedFlag = false;
	}
}
