package com.example.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The example app's launcher: starts its push service. A tapped notification opens it again with
 * the extras viewNotification and message.
 */
public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startService(new Intent(this, PushService.class));
	}
}
