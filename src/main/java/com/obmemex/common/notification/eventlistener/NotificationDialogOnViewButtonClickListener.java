package com.obmemex.common.notification.eventlistener;

import android.content.Context;

import com.obmemex.common.notification.NotificationMessage;

/**
 * Callback for view button listener
 *
 */
public interface NotificationDialogOnViewButtonClickListener {
	/**
	 * Invoked when the view button of the notification dialog is clicked.
	 * 
	 * @param context
	 * @param messageRecord
	 *            The message shown in the dialog.
	 */
	void onClick(Context context, NotificationMessage messageRecord);
}
