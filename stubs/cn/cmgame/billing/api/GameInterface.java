package cn.cmgame.billing.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * A plain stand-in for the billing library, which can't be had here. It bills nothing: every
 * purchase fails and no activation flag is set. Only a test's own call to setPaid(true) makes it
 * answer as if paid; an item billed then reads as activated for the rest of the run.
 */
public class GameInterface {

	public interface BillingCallback {
		void onBillingSuccess(String billingIndex);

		void onBillingFail(String billingIndex);

		void onUserOperCancel(String billingIndex);
	}

	public interface GameExitCallback {
		void onConfirmExit();

		void onCancelExit();
	}

	private static boolean paid;
	private static final Set<String> activated = new HashSet<String>();

	/** For tests only: makes purchases succeed; false also clears what was activated. */
	public static void setPaid(boolean value) {
		paid = value;
		if (!value) {
			activated.clear();
		}
	}

	public static void initializeApp(Activity activity) {
	}

	public static boolean isMusicEnabled() {
		return true;
	}

	public static boolean getActivateFlag(String billingIndex) {
		return activated.contains(billingIndex);
	}

	public static void doBilling(Context context, boolean useSms, boolean repeated, String billingIndex,
			BillingCallback callback) {
		if (paid) {
			activated.add(billingIndex);
			callback.onBillingSuccess(billingIndex);
		} else {
			callback.onBillingFail(billingIndex);
		}
	}

	/** Asks whether to quit and answers through the callback. */
	public static void exit(Context context, final GameExitCallback callback) {
		new AlertDialog.Builder(context).setMessage("是否退出游戏？")
				.setPositiveButton("确定", (dialog, which) -> callback.onConfirmExit())
				.setNegativeButton("取消", (dialog, which) -> callback.onCancelExit())
				.show();
	}
}
