/*
 * Contract for a notification view holding a title, content text, an icon resource ID and a date.
 */
package com.obmemex.common.notification.layout;

import java.util.Date;

public interface NotificationRemoteView {
	void setTitle(String title);

	void setContent(String htmlTag);

	void setIcon(int resourceId);

	void setDateTime(Date date);

	String getTitle();

	String getContent();

	int getIcon();

	Date getDateTime();
}
