/*
 * Hosts the Cocos2d-x game and answers device and app queries that GameHelper dispatches to it by
 * name. onCreate registers the activity with GameHelper first, then starts a battery receiver and
 * a signal-strength listener whose callbacks write the static battery and signal fields read by
 * the static getters; onDestroy removes both. On API 23 and up it requests the listed permissions
 * one at a time, each grant leading to the next request. The SDK-named methods are empty or return
 * fixed defaults, so dispatched SDK calls do nothing here unless a subclass overrides them.
 */
package com.game.core;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import org.cocos2dx.lib.Cocos2dxActivity;

public class GameActivity extends Cocos2dxActivity{
	
	/**
	 * Order matters: checkPermission asks for the first entry not yet granted, so storage is
	 * requested before camera, and camera before phone state.
	 */
	private static final String[] permission = { "android.permission.WRITE_EXTERNAL_STORAGE",
	"android.permission.CAMERA",
	"android.permission.READ_PHONE_STATE"};

	public static final int REQUEST_CODE = 5;

	/**
	 * Static so the static getters can serve GameHelper without an instance; written only by the
	 * receiver and listener callbacks, and 0 until the first update arrives.
	 */
	private static int m_battery_level;
	private static int m_signal_strength;
	
	private WifiManager m_wifiManager;
	private MyPhoneStateListener m_myListener;
	private TelephonyManager m_tel_mgr;
	private BatteryBroadcastReceiver m_batteryReceiver;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Sets GameHelper's activity reference before the base class's setup runs; every cast to
		// GameActivity in GameHelper depends on this reference.
		GameHelper.init(this);
		super.onCreate(savedInstanceState);

		//不锁屏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		//注册电池信息广播接收者
		m_batteryReceiver = new BatteryBroadcastReceiver();
		// The battery broadcast is sticky, so the receiver gets the current level right after
		// registering rather than waiting for the next change.
		registerReceiver(m_batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		m_myListener = new MyPhoneStateListener();
		m_tel_mgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		m_tel_mgr.listen(m_myListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		// GameHelper reads this through getWifiManager for its wifiState query.
		m_wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		// checkSelfPermission and requestPermissions exist only from API 23; below that,
		// permissions are granted at install and no request is made.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			checkPermission();
		}
	}

	@Override
	protected void onDestroy() {
		// Undoes both registrations made in onCreate so neither callback keeps writing after the
		// activity is gone.
		unregisterReceiver(m_batteryReceiver);
		m_tel_mgr.listen(m_myListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	/**
	 * Requests only the first missing permission and returns; onRequestPermissionsResult calls
	 * back in after a grant. For example, with storage granted and camera missing, camera is
	 * requested now and phone state only after camera is granted.
	 */
	private void checkPermission() {
		for (int i = 0; i < permission.length; i++) {
			if (checkSelfPermission(permission[i]) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[] { permission[i] }, REQUEST_CODE);
				return;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only this request code on API 23 and up is handled, and only the first entry is
		// inspected; an interrupted request's empty result is ignored. A denied storage write
		// closes the activity; other denials are ignored.
		if (requestCode == REQUEST_CODE && grantResults.length > 0 &&  android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {	
				if (permissions[0].equals("android.permission.WRITE_EXTERNAL_STORAGE")) {
					finish();
				}	
			} else {
				// Chains to the next missing permission; once every one is granted the loop finds
				// none and no further request is made.
				checkPermission();
			}
		}
	}

	@Override
	protected void onLoadNativeLibraries() {
		super.onLoadNativeLibraries();
	}

	/**
	 * Returns the application's manifest meta-data, or null if the lookup throws; metaData itself
	 * is null when none is declared.
	 */
	public Bundle getBundle() {
		try {
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			return appInfo.metaData;
		} catch (Exception e) {
		}
		return null;
	}

	public static int getSignalStrength() {
		return m_signal_strength;
	}

	public WifiManager getWifiManager() {
		return m_wifiManager;
	}

	public static int getBatteryLevel() {
		return m_battery_level;
	}

	/**
	 * The cast expects the label to be a String; a lookup failure or a ClassCastException both
	 * fall through to the empty string.
	 */
	public String getApplicationName() {
		try {
			PackageManager packageManager = getApplicationContext().getPackageManager();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
			return (String)packageManager.getApplicationLabel(applicationInfo);
		} catch (Exception e) {
		}

		return "";
	}

	/**
	 * Reports success as "1" and any clipboard failure as "0", as strings so
	 * GameHelper.CallCoreOtherFunc can return them unchanged.
	 */
	public String copyStr(String copyStr) {
		try {
			ClipboardManager myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			ClipData myClip = ClipData.newPlainText("Label", copyStr);
			myClipboard.setPrimaryClip(myClip);
		} catch(Exception e) {
			return "0";
		}

		return "1";
	}

	/**
	 * Entry points for SDK actions dispatched by GameHelper; each is a no-op in this class.
	 */
	public void sdkInit() {}

	public void login() {}

	public void switchAccount() {}

	public void showAccountCenter() {}

	public void exit() {}

	public void submitExtraData(String info) {}

	public void pay(String info) {}

	public void trackingIOEvent(String key, String info) {}

	public void sdkSharePic(String path) {}

	public void sdkShareUrl(String url) {}

	public void sdkRecordEvent(String key) {}

	public void bindPhone(String phone, String code) {}

	public void sdkexit() {}

	/**
	 * Receives every name CallCoreOtherFunc does not match itself; returns an empty string here.
	 */
	public String callFunc(String funname, String arg1, int arg2, float arg3, String arg4) { return ""; }

	public String getChannel() { return ""; }

	public boolean isSwitchAccount() { return false; }

	public boolean isShowAccountCenter() { return false; }

	public String getBindPhone() { return ""; }

	class BatteryBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				// Stores the level as a percentage of the scale; the level defaults to 0 when absent.
				int level = intent.getIntExtra("level", 0);
				int scale = intent.getIntExtra("scale", 100);
				// Integer arithmetic: level 45 with scale 50 gives 4500 / 50 = 90.
				m_battery_level = level * 100 / scale;
			}
		}
	}

	private class MyPhoneStateListener extends PhoneStateListener {
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
			// Keeps only the GSM reading; other radio readings carried in SignalStrength are not
			// stored.
			m_signal_strength = signalStrength.getGsmSignalStrength();
		}
	}
}
