/*
 * Loads a resource bundle named config from this class's package once, and returns its values as
 * text, or converted to boolean or int.
 */
package com.obmemex.common.notification.configuration;

import java.util.ResourceBundle;

public class ConfigLoader {
	
	final static private ResourceBundle config = ResourceBundle.getBundle ( ConfigLoader.class.getPackage ().getName () +"."+"config" );
	
	static public String getString(String targetKey){
		return config.getString ( targetKey );
	}
	
	static public boolean getBoolean(String targetKey){
		// Only "true", in any case, gives true; "yes" gives false; a missing key throws.
		return config.getString ( targetKey ).equalsIgnoreCase("true");
	}
	
	static public int getInt(String targetKey){
		int result=0;
		try {
			// A missing key or unparsable text such as "30s" prints the error and returns 0.
			result= Integer.parseInt ( config.getString( targetKey ) );
		} catch (Exception e) {
			System.out.println( e.toString());
		}
		return result;
	}

}
