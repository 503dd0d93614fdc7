/*
 * Callback for a received NotificationMessage; implementers must supply both the deprecated and
 * the current method.
 */
package com.obmemex.common.notification.eventlistener;

import com.obmemex.common.notification.NotificationMessage;

public interface ReceiveNotificationListener {
	@Deprecated
	void OnReceivedNotification(NotificationMessage message);

	void onReceivedNotification(NotificationMessage message);
}
