/*
 * Routes named commands to the running GameActivity and carries calls the other way through a
 * native method. init stores the activity in a static field, and both dispatchers cast it to
 * GameActivity, so init must run first with a GameActivity. CallCoreSdkFunc answers with an int,
 * returning -1 for actions and unknown names; CallCoreOtherFunc answers with a string and forwards
 * unmatched names to callFunc. An exception inside either dispatcher is logged and turned into a
 * fallback value rather than thrown.
 */
package com.game.core;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

public class GameHelper {
	private static String TAG = "cocos2dx";
	/**
	 * Created on the first getInstance call; the static dispatchers never read it.
	 */
	private static GameHelper instance;
	/**
	 * Holds the activity from the latest init call; a later call replaces it.
	 */
	private static Activity sActivity = null;

	public static GameHelper getInstance() {
		if(instance==null){
			instance=new GameHelper();
		}
		return instance;
	}

	public static void init(Activity act) {
		sActivity = act;
	}

	/**
	 * Passes straight through to the native method, whose implementation must already be loaded
	 * from a native library or the call fails with UnsatisfiedLinkError.
	 */
	public static void callLuaFunction(final String f, final int s, final String m) {
		nativeCallLuaFunc(f, s, m);
	}

	/**
	 * Names are tested in order and only query branches return: booleans become 1 or 0, numeric
	 * readings are returned as they are. Actions, unknown names and exceptions all end at -1, so
	 * the result alone cannot tell them apart.
	 */
	public static int CallCoreSdkFunc(String funname,String arg1, int arg2,float arg3, String arg4) {
		Log.d(TAG, "== CallCoreSdkFunc ==" + funname+",arg1:"+arg1+",arg2:"+String.valueOf(arg2)+",arg3:"+String.valueOf(arg3)+",arg4:"+arg4);
		
		try {
			if (funname.equals("login")) {
				((GameActivity)sActivity).login();
			}else if (funname.equals("sdkInit")) {
				((GameActivity)sActivity).sdkInit();
			}else if (funname.equals("switchAccount")) {
				((GameActivity)sActivity).switchAccount();
			}else if (funname.equals("isSwitchAccount")) {
				return ((GameActivity)sActivity).isSwitchAccount() ? 1 : 0;
			}else if (funname.equals("isShowAccountCenter")) {
				return ((GameActivity)sActivity).isShowAccountCenter() ? 1 : 0;
			}else if (funname.equals("showAccountCenter")) {
				((GameActivity)sActivity).showAccountCenter();
			} else if (funname.equals("exit")) {
				((GameActivity)sActivity).exit();
			}
			else if (funname.equals("sdkexit")) {
			((GameActivity)sActivity).sdkexit();
    		}
			else if (funname.equals("submitExtraData")) {
				((GameActivity)sActivity).submitExtraData(arg1);
			}
			else if(funname.equals("pay")){
				((GameActivity)sActivity).pay(arg1);
			}
			else if(funname.equals("TrackingIO_event")){
				((GameActivity)sActivity).trackingIOEvent(arg1,arg4);
			}
			else if(funname.equals("freeSpace")){
				return (int)ApiForCocos2d.getInstance().freeSpace();
			}
			else if(funname.equals("totalSpace")){
				return (int)ApiForCocos2d.getInstance().totalSpace();
			}
			else if(funname.equals("wifiState")){
				// Returns the WifiManager state constant unchanged.
				return ((GameActivity)sActivity).getWifiManager().getWifiState();
			}
			else if(funname.equals("signalStrength")){
				// Static values last written by GameActivity's callbacks; 0 before the first
				// update.
				return GameActivity.getSignalStrength();
			}
			else if(funname.equals("batteryLevel")){
				return GameActivity.getBatteryLevel();
			}
			else if(funname.equals("speechInit")){
				// accepted but does nothing
			}
			else if(arg2==1&&funname.equals("camera")){
				WebcamActivity.startService(sActivity,"TakePhoto",arg1,arg4,"png");
			}
			else if(arg2==2&&funname.equals("camera")){
				WebcamActivity.startService(sActivity,"OpenPhotoGallery",arg1,arg4,"png");
			}
			else if(arg2==3&&funname.equals("camera")){
				WebcamActivity.startService(sActivity,"TakePhoto",arg1,arg4,"jpg");
			}
			else if(arg2==4&&funname.equals("camera")){
				WebcamActivity.startService(sActivity,"OpenPhotoGallery",arg1,arg4,"jpg");
			}
			else if(funname.equals("openUrl")){
				// If no installed activity can open arg1, startActivity throws and the catch logs
				// it, so the call still returns -1.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(arg1));
				sActivity.startActivity(intent);
			}
			else if(funname.equals("sdkSharePic")){
				((GameActivity)sActivity).sdkSharePic(arg1);
			}
			else if(funname.equals("sdkShareUrl")){
				((GameActivity)sActivity).sdkShareUrl(arg1);
			}
			else if(funname.equals("sdkRecordEvent")){
				((GameActivity)sActivity).sdkRecordEvent(arg1);
			}
			else {
				Log.i(TAG, "CallCoreSdkFunc_todo==" + funname);
			}
		}catch(Exception e) {
			Log.i(TAG, "Exception===" + funname);
		}

		return -1;
	}

	/**
	 * Returns the string from the first matching name; names answered here never reach callFunc.
	 * Any exception yields "error" in place of a value.
	 */
	public static String CallCoreOtherFunc(String funname,String arg1, int arg2,float arg3, String arg4) {
		Log.d("gamecore", "== CallCoreOtherFunc ==" + funname+",arg1:"+arg1+",arg2:"+String.valueOf(arg2)+",arg3:"+String.valueOf(arg3)+",arg4:"+arg4);
		
		try {
			if (funname.equals("getuiId")) {
				return "";
			}
			if (funname.equals("getDeviceName")) {
				// For example, brand "B", device "d" and model "M" give "B_d(M)".
				return android.os.Build.BRAND + "_" + android.os.Build.DEVICE + "(" + android.os.Build.MODEL + ")";
			}
			if (funname.equals("app_name")) {
				return ((GameActivity)sActivity).getApplicationName();
			}
			if (funname.equals("package_name")) {
				return sActivity.getPackageName();
			}
			if (funname.equals("package_version")) {
				PackageManager pm = sActivity.getPackageManager();
				// An unknown package throws here and is mapped to "error"; versionName itself may
				// be null.
				PackageInfo pinfo = pm.getPackageInfo(sActivity.getPackageName(),0);
				return pinfo.versionName;
			}
			if (funname.equals("system_version")) {
				return "android_" + android.os.Build.VERSION.RELEASE;
			}
			if (funname.equals("carrier_name")) {
				return "";
			}
			if (funname.equals("channel")) {
				return ((GameActivity)sActivity).getChannel();
			}
			if (funname.equals("bindPhone")) {
				((GameActivity)sActivity).bindPhone( arg1, arg4);
				// bindPhone reports no result; the empty string only signals that the call was
				// made.
				return "";
			}
			if (funname.equals("getBindPhone")) {
				return ((GameActivity)sActivity).getBindPhone();
			}
			if (funname.equals("copyStr")) {
				return ((GameActivity)sActivity).copyStr(arg1);
			}
			// Fallback for every other name; GameActivity's callFunc returns "" for all of them.
			return ((GameActivity)sActivity).callFunc(funname,arg1,arg2,arg3,arg4);
		}catch(Exception e) {
			Log.i(TAG, "Exception===" + funname);
			return "error";
		}
	}

	/**
	 * Implemented in native code, which must be loaded before callLuaFunction is used.
	 */
	private static native void nativeCallLuaFunc(final String f, final int s, final String m);

}
