package com.obmemex.common.notification.eventlistener;

import android.content.Context;

import com.obmemex.common.notification.NotificationMessage;

/**
 * Callback for cancel button listener
 *
 */
public interface NotificationDialogOnCancelButtonClickListener {
	/**
	 * Invoked when the cancel button of the notification dialog is clicked.
	 * 
	 * @param context
	 * @param message
	 *            The message shown in the dialog.
	 */
	void onClick(Context context, NotificationMessage message);
}
