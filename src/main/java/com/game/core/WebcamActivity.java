/*
 * Runs as a short-lived activity that launches the camera or the gallery picker, decodes the
 * returned image, writes it to the requested path, reports to Lua through GameHelper and then
 * finishes. startService packs the action, path, Lua callback name and extension into the intent,
 * and onCreate reads those four extras back into fields that onActivityResult and savePicture use
 * later.
 */
package com.game.core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Takes a photo or picks one from the gallery, writes it to path as png or jpg, and tells the Lua
 * function callback: (1, path) when written, (0, "") when cancelled or failed.
 */
public class WebcamActivity extends Activity {
	private static final int REQUEST_CODE = 1;

	private String action;
	private String path;
	private String callback;
	private String ext;

	public static void startService(Activity activity, String action, String path, String callback, String ext) {
		Intent intent = new Intent(activity, WebcamActivity.class);
		intent.putExtra("action", action);
		intent.putExtra("path", path);
		intent.putExtra("callback", callback);
		intent.putExtra("ext", ext);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		action = intent.getStringExtra("action");
		path = intent.getStringExtra("path");
		callback = intent.getStringExtra("callback");
		ext = intent.getStringExtra("ext");
		// Any action other than TakePhoto opens the gallery picker instead.
		if (action.equals("TakePhoto")) {
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CODE);
		} else {
			startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_CODE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && savePicture(data)) {
			GameHelper.callLuaFunction(callback, 1, path);
		} else {
			GameHelper.callLuaFunction(callback, 0, "");
		}
		// finish runs on both branches, so the activity closes once Lua has been told either way.
		finish();
	}

	private boolean savePicture(Intent data) {
		try {
			Bitmap bitmap;
			if (action.equals("TakePhoto")) {
				// The capture intent carries no output URI, so the photo comes back as the small
				// bitmap in the result's data extra rather than as a file.
				bitmap = (Bitmap) data.getExtras().get("data");
			} else {
				try (InputStream in = getContentResolver().openInputStream(data.getData())) {
					bitmap = BitmapFactory.decodeStream(in);
				}
			}
			try (FileOutputStream out = new FileOutputStream(path)) {
				// Any ext other than png writes JPEG at quality 100; the result is compress's own
				// success flag, which decides between (1, path) and (0, "").
				return bitmap.compress(ext.equals("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
			}
		} catch (Exception e) {
			Log.i("cocos2dx", "WebcamActivity===" + e);
			return false;
		}
	}
}
