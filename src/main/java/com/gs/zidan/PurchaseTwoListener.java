/*
 * Billing callback for a purchase: success calls the owning GameView's onEventUnlock with 2, while
 * failure and user cancel do nothing.
 */
package com.gs.zidan;

import cn.cmgame.billing.api.GameInterface.BillingCallback;

// PurchaseTwoListener
// 作用：处理计费结束后的事件
final class PurchaseTwoListener implements BillingCallback{
		
    // 所属的 GameView 对象
    final GameView owner;
	
	/**
	 * Keeps the view that receives the unlock; the listener holds no other state.
	 */
	PurchaseTwoListener(final GameView owner) {
		this.owner = owner;
	}
	
	// BillingCallback接口的方法
	// onBillingFail 方法：计费失败时执行
	@Override
	public final void onBillingFail(String callbackInfo) {}
	
	// onBillingSuccess 方法：计费成功时执行
	@Override
	public final void onBillingSuccess(String callbackInfo) {
		this.owner.onEventUnlock(2);
	}
	
	// onUserOperCancel 方法：用户取消计费时执行
	@Override
	public final void onUserOperCancel(String callbackInfo) {
	
	}
}
