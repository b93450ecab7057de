/*
 * Opens the asset's stream, decodes it with BitmapFactory into a Bitmap, logs any exception, and
 * closes the stream afterwards.
 */
package com.ralnoza.androidclient.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;

public class BitmapUtils {

	/**
	 * 读取图像
	 * @param assetFile
	 * @return
	 */
	public static Bitmap readBitmap(AssetFile assetFile) {
		InputStream inputStream = null;
		try {
			inputStream = assetFile.getInputStream();
			return BitmapFactory.decodeStream(inputStream);
		}
		catch(Exception e) {
			Log.e("BitmapUtils", "readBitmap", e);
		}
		finally {
			try {
				inputStream.close();
			}
			catch (Exception e) {

			}
		}
		// Reached only when reading or decoding threw.
		return null;
	}
}
