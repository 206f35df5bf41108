package com.gs.zidan;

import android.os.Handler;
import android.os.Message;

// MessageHandler
// 作用：在主线程处理 GameView 通过 gamemain.sendMessage() 发来的消息
final class MessageHandler extends Handler {

	// 所属的 gamemain 对象
	final gamemain owner;

	// 构造函数，初始化成员 owner
	MessageHandler(final gamemain owner) {
		super(owner.getMainLooper());
		this.owner = owner;
	}

	// Handler的handleMessage方法
	@Override
	public final void handleMessage(final Message msg) {
		switch (msg.what) {
		case 1: // 退出游戏
			this.owner.quitApp();
			break;
		case 4: // 是否返回主菜单
			this.owner.showReturnToMenuDialog();
			break;
		case 8: // 声音设置
			this.owner.showSoundSettingsDialog();
			break;
		case 10: // 清除当前闯关记录
			this.owner.showClearRecordDialog();
			break;
		default:
			break;
		}
	}
}
