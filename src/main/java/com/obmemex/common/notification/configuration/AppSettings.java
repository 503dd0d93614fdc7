/*
 * Reads each configuration key once, when the class initializes, through ConfigLoader and keeps
 * the values as constants. The mode key picks between paired dev and dist values for the push
 * server, the user-setting server and the sender id.
 */
package com.obmemex.common.notification.configuration;

public class AppSettings {
	// Application Setting
	public final static boolean IS_DEBUG=ConfigLoader.getBoolean( "appsetting.debug" );
	/**
	 * Any mode other than "dist", in any case, selects the dev values. A missing key makes
	 * getString throw, so the class fails to initialize.
	 */
	public final static boolean IS_DIST_VERSION= ConfigLoader.getString ( "appsetting.mode" ).equalsIgnoreCase ( "dist" );

	// Http Connection Setting
	public final static int HTTP_CONNECT_TIMEOUT = ConfigLoader.getInt ( "http.connect.timeout" );
	public final static int HTTP_READ_TIMEOUT = ConfigLoader.getInt ( "http.read.timeout" );
	
	// Application Feature Setting
	public final static String PUSH_SERVER_DEV = ConfigLoader.getString ( "appsetting.pushserver.dev" );
	public final static String PUSH_SERVER_DIST = ConfigLoader.getString ( "appsetting.pushserver.dist" );

	public final static String USERSETTING_SERVER_DEV = ConfigLoader.getString ( "appsetting.usersettingserver.dev" );
	public final static String USERSETTING_SERVER_DIST = ConfigLoader.getString ( "appsetting.usersettingserver.dist" );

	public final static String SENDER_ID_DEV = ConfigLoader.getString ( "appsetting.senderId.dev" );
	public final static String SENDER_ID_DIST = ConfigLoader.getString ( "appsetting.senderId.dist" );

	public static String getPushServer() {
		// For example, mode "DIST" gives PUSH_SERVER_DIST, while "dev" or "test" gives
		// PUSH_SERVER_DEV.
		return IS_DIST_VERSION ? PUSH_SERVER_DIST : PUSH_SERVER_DEV;
	}

	public static String getUserSettingServer() {
		return IS_DIST_VERSION ? USERSETTING_SERVER_DIST : USERSETTING_SERVER_DEV;
	}

	public static String getSenderID() {
		return IS_DIST_VERSION ? SENDER_ID_DIST : SENDER_ID_DEV;
	}
}
