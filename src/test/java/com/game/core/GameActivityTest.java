/*
 * Drives GameActivity, GameHelper's name-dispatch bridge and WebcamActivity under Robolectric,
 * with GameHelper's native Lua call shadowed. Every Lua call and every void hook of
 * ChannelActivity appends a line to the static calls list, and the tests compare that list at the
 * end. setUp clears the list and builds a fresh GameActivity, which hands itself to the bridge.
 * The sdk and other helpers wrap the two bridge entry points with zeroed spare arguments.
 * Permission prompts are answered by replaying the result intent Robolectric recorded, and camera
 * tests feed the intent the bridge started into a real WebcamActivity.
 */
package com.game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.SignalStrengthBuilder;

/**
 * Instrumenting com.game.core is what lets ShadowGameHelper replace GameHelper's native Lua call.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.game.core", shadows = GameActivityTest.ShadowGameHelper.class)
public class GameActivityTest {
	private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
	/**
	 * The list is static so the shadow's static method and the ChannelActivity hooks, which no
	 * test holds a reference to, can both append to it.
	 */
	private static final List<String> calls = new ArrayList<>();

	/** Catches the engine's native call back to Lua, which is not in this project. */
	@Implements(GameHelper.class)
	public static class ShadowGameHelper {
		@Implementation
		protected static void nativeCallLuaFunc(String f, int s, String m) {
			// Records as "lua <function> <status> <message>"; an empty message leaves a trailing
			// space, which cancelledPhotoTellsLuaZero expects.
			calls.add("lua " + f + " " + s + " " + m);
		}
	}

	/** A channel's subclass: records what the bridge hands its hooks. */
	public static class ChannelActivity extends GameActivity {
		@Override public void login() { calls.add("login"); }
		@Override public void pay(String info) { calls.add("pay " + info); }
		@Override public void trackingIOEvent(String key, String info) { calls.add("track " + key + " " + info); }
		@Override public void sdkShareUrl(String url) { calls.add("shareUrl " + url); }
		@Override public void bindPhone(String phone, String code) { calls.add("bind " + phone + " " + code); }
		@Override public boolean isSwitchAccount() { return true; }
		@Override public String getChannel() { return "ch1"; }
		/**
		 * Drops arg3, so the expected string in sdkNamesReachTheirHooks carries only name, arg1,
		 * arg2 and arg4.
		 */
		@Override public String callFunc(String funname, String arg1, int arg2, float arg3, String arg4) {
			return funname + " " + arg1 + " " + arg2 + " " + arg4;
		}
	}

	private GameActivity activity;

	@Before
	public void setUp() {
		calls.clear();
		// setup runs create, start and resume, so the first permission request and the bridge
		// hand-off have already happened when each test starts.
		activity = Robolectric.buildActivity(GameActivity.class).setup().get();
	}

	private static int sdk(String name, String arg1, int arg2, String arg4) {
		// Passes 0f for the float argument, which no test here varies.
		return GameHelper.CallCoreSdkFunc(name, arg1, arg2, 0f, arg4);
	}

	private static String other(String name, String arg1) {
		return GameHelper.CallCoreOtherFunc(name, arg1, 0, 0f, "");
	}

	@Test
	public void startKeepsScreenOnAndHandsItselfToTheBridge() {
		assertTrue(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
		// The package name is answered by the bridge, which only works once the activity has
		// handed itself over; before that, answers are errors.
		assertEquals("com.brirolin.xsgfmj", other("package_name", ""));
	}

	/** Answers the pending permission request as the system does, and returns the permission it answered. */
	private String answerPermission(int result) {
		// Robolectric records each permission request as an activity started for result; answering
		// it with the names and results extras sends it through the activity's result dispatch to
		// onRequestPermissionsResult.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Index 0 relies on each request carrying a single permission, which
		// permissionsAreAskedOneAtATime checks.
		String asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions[0];
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { asked })
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result }));
		return asked;
	}

	@Test
	public void permissionsAreAskedOneAtATime() {
		assertEquals(GameActivity.REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
		shadowOf(activity.getApplication()).grantPermissions(STORAGE);
		assertEquals(STORAGE, answerPermission(PackageManager.PERMISSION_GRANTED));
		// The camera is asked only after storage is answered, and denying the camera leaves the
		// game running.
		assertEquals("android.permission.CAMERA", answerPermission(PackageManager.PERMISSION_DENIED));
		assertFalse(activity.isFinishing());

		shadowOf(activity.getApplication()).denyPermissions(STORAGE);
		// A new activity is built because the first one has no storage request left pending.
		activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		assertEquals(STORAGE, answerPermission(PackageManager.PERMISSION_DENIED));
		// A storage denial, unlike a camera denial, finishes the activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void deviceAndAppInfo() {
		assertEquals(Build.BRAND + "_" + Build.DEVICE + "(" + Build.MODEL + ")", other("getDeviceName", ""));
		assertEquals("Xsgfmj", other("app_name", ""));
		assertEquals("1.0", other("package_version", ""));
		assertEquals("android_" + Build.VERSION.RELEASE, other("system_version", ""));
		assertEquals("", other("carrier_name", ""));
	}

	@Test
	public void copyStrPutsTextOnTheClipboard() {
		// copyStr answers the string "1" once the text is on the clipboard.
		assertEquals("1", other("copyStr", "hello"));
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void openUrlStartsView() {
		sdk("openUrl", "https://example.com/a", 0, "");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("https://example.com/a"), intent.getData());
	}

	@Test
	public void sdkNamesReachTheirHooks() {
		// Building ChannelActivity makes it the bridge's activity in place of setUp's, so the
		// hooks below land in the subclass.
		Robolectric.buildActivity(ChannelActivity.class).setup();
		// login answers -1 even though its hook runs, as the calls list shows at the end.
		assertEquals(-1, sdk("login", "", 0, ""));
		sdk("pay", "order1", 0, "");
		sdk("TrackingIO_event", "key1", 0, "info1");
		sdk("sdkShareUrl", "u1", 0, "");
		assertEquals(1, sdk("isSwitchAccount", "", 0, ""));
		// Boolean hooks come back as 1 or 0; isShowAccountCenter is not overridden here, so 0 is
		// GameActivity's default.
		assertEquals(0, sdk("isShowAccountCenter", "", 0, ""));
		assertEquals(-1, sdk("noSuchName", "", 0, ""));
		assertEquals("", GameHelper.CallCoreOtherFunc("bindPhone", "138", 0, 0f, "c9"));
		assertEquals("ch1", other("channel", ""));
		// A name the bridge doesn't know falls through to callFunc with the raw arguments.
		assertEquals("custom a 7 b", GameHelper.CallCoreOtherFunc("custom", "a", 7, 0f, "b"));
		// Only the void hooks record anything, in call order; isSwitchAccount, getChannel and
		// callFunc return without appending.
		assertEquals(Arrays.asList("login", "pay order1", "track key1 info1", "shareUrl u1", "bind 138 c9"), calls);
	}

	@Test
	public void bridgeBeforeInitAnswersErrors() {
		// Each test's setUp builds a new GameActivity, which hands itself to the bridge again, so
		// this null lasts only for this test.
		GameHelper.init(null);
		assertEquals(-1, sdk("isSwitchAccount", "", 0, ""));
		assertEquals("error", other("app_name", ""));
	}

	@Test
	public void getBundleAnswersMetaData() {
		assertNull(activity.getBundle());
		Bundle meta = new Bundle();
		meta.putString("channel", "c1");
		// Edits the installed package's ApplicationInfo in place, and getBundle reads its
		// meta-data from there.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = meta;
		assertEquals("c1", activity.getBundle().getString("channel"));
	}

	@Test
	public void storageInWholeMegabytes() {
		// 256 blocks of 4096 bytes make a megabyte.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 256 * 1000, 256 * 400, 256 * 300 + 255);
		// freeSpace reads available blocks (76,800 + 255 = 77,055), not free blocks (102,400,
		// which would be 400); 77,055 × 4096 bytes / 1,048,576 is about 300.996, truncated to 300,
		// while 256,000 total blocks is exactly 1000.
		assertEquals(300, sdk("freeSpace", "", 0, ""));
		assertEquals(1000, sdk("totalSpace", "", 0, ""));
	}

	@Test
	public void deviceState() {
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 50).putExtra("scale", 200));
		// The battery receiver runs only when the main looper is idled; level 50 of scale 200
		// gives 25 percent.
		shadowOf(activity.getMainLooper()).idle();
		assertEquals(25, sdk("batteryLevel", "", 0, ""));

		TelephonyManager tel = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tel).setSignalStrength(SignalStrengthBuilder.newBuilder()
				.setCellSignalStrengths(Arrays.asList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-73).build())).build());
		// An RSSI of -73 dBm is GSM asu (-73 + 113) / 2 = 20, the value the bridge is expected to
		// report.
		assertEquals(20, sdk("signalStrength", "", 0, ""));

		WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		// wifiState answers WifiManager's own state constants unchanged.
		assertEquals(WifiManager.WIFI_STATE_DISABLED, sdk("wifiState", "", 0, ""));
		wifi.setWifiEnabled(true);
		assertEquals(WifiManager.WIFI_STATE_ENABLED, sdk("wifiState", "", 0, ""));
	}

	private WebcamActivity startCamera(int arg2, File file, String expectedAction) {
		// arg1 is the target path and arg4 the Lua callback; arg2 picks the source, with 1 for the
		// camera and 4 for the gallery in the two callers.
		sdk("camera", file.getPath(), arg2, "onPhoto");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		WebcamActivity webcam = Robolectric.buildActivity(WebcamActivity.class, intent).create().get();
		// peek leaves the request queued, so answer can still take it.
		assertEquals(expectedAction, shadowOf(webcam).peekNextStartedActivityForResult().intent.getAction());
		return webcam;
	}

	private static void answer(WebcamActivity webcam, int resultCode, Intent data) {
		shadowOf(webcam).receiveResult(shadowOf(webcam).getNextStartedActivityForResult().intent, resultCode, data);
	}

	private static byte[] png() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Real PNG bytes give the gallery test something BitmapFactory can decode.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Test
	public void takePhotoWritesPngAndCallsLua() throws Exception {
		File file = new File(activity.getCacheDir(), "photo.png");
		WebcamActivity webcam = startCamera(1, file, MediaStore.ACTION_IMAGE_CAPTURE);
		Intent data = new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		answer(webcam, Activity.RESULT_OK, data);
		// 0x89 is the first byte of the PNG signature.
		assertEquals((byte) 0x89, Files.readAllBytes(file.toPath())[0]);
		assertEquals(Arrays.asList("lua onPhoto 1 " + file.getPath()), calls);
		assertTrue(webcam.isFinishing());
	}

	@Test
	public void galleryPickWritesJpeg() throws Exception {
		File file = new File(activity.getCacheDir(), "photo.jpg");
		WebcamActivity webcam = startCamera(4, file, Intent.ACTION_PICK);
		Uri uri = Uri.parse("content://media/external/images/media/1");
		// openInputStream in WebcamActivity finds data only for a URI registered with the shadow
		// content resolver.
		shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png()));
		answer(webcam, Activity.RESULT_OK, new Intent().setData(uri));
		// 0xFF starts a JPEG, so the picked PNG was decoded and written out again as JPEG rather
		// than copied byte for byte.
		assertEquals((byte) 0xFF, Files.readAllBytes(file.toPath())[0]);
		assertEquals(Arrays.asList("lua onPhoto 1 " + file.getPath()), calls);
	}

	@Test
	public void cancelledPhotoTellsLuaZero() {
		File file = new File(activity.getCacheDir(), "none.png");
		WebcamActivity webcam = startCamera(1, file, MediaStore.ACTION_IMAGE_CAPTURE);
		answer(webcam, Activity.RESULT_CANCELED, null);
		// A non-OK result skips savePicture entirely, so no file is created.
		assertFalse(file.exists());
		assertEquals(Arrays.asList("lua onPhoto 0 "), calls);
	}
}
