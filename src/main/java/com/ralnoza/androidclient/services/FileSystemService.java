/*
 * Resolves an icon URL for a file name and opens files in an external viewer app. Icon lookup
 * fetches the `fileIcons` list from the page service once and caches it in a field for later
 * calls. Opening an `AssetFile` first copies its stream into a temporary file under the client's
 * cache path. It then hands that file's path and MIME type to the path-based overload, which
 * launches an `ACTION_VIEW` intent.
 */
package com.ralnoza.androidclient.services;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.AndroidClient;
import com.ralnoza.androidclient.util.AssetFile;
import com.ralnoza.androidclient.util.FileUtils;
import com.ralnoza.androidclient.util.JSONUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileSystemService  {

	protected AndroidClient androidClient;
	private JSONArray fileIcons = null;
	
	
	public FileSystemService(AndroidClient androidClient) {
		super();
		this.androidClient = androidClient;
	}
	
	public String getFileIconURL(String fileName) throws Exception {
		if(fileIcons==null)
			fileIcons = ServiceFactory.getPageService().listFiles("fileIcons");
		if(fileIcons==null)
			fileIcons = new JSONArray();
		String extension = FileUtils.getExtensionName(fileName);
		if(extension==null || extension.isEmpty())
			extension = "file";
		JSONObject fileIcon;
		String name;
		String url = null;
		// A dot is appended so that an extension matches only a whole icon name prefix. For
		// example, "Report.PDF" becomes "pdf." and matches "pdf.png", but "doc." cannot match
		// "docx.png".
		extension = extension.toLowerCase() + ".";
		for(int i = 0; i<fileIcons.length(); i++) {
			fileIcon = JSONUtils.getJSONObject(fileIcons, i);
			name = JSONUtils.getString(fileIcon, "name");
			if(name.startsWith(extension)) {
				url = JSONUtils.getString(fileIcon, "url");
				break;
			}
			// The first `file.` icon seen is kept as a fallback; an exact extension match found
			// later still replaces it and ends the loop. With no match and no `file.` icon, null
			// is returned.
			if(url==null && name.startsWith("file.")) { //默认文件图标
				url = JSONUtils.getString(fileIcon, "url");
			}
		}
		return url;
	}
	
	public void openFile(Activity activity, AssetFile assetFile) {
		// The copy is named after the asset's own file name, so opening another asset with the
		// same name overwrites the earlier copy.
		String tempFolderPath = FileUtils.createDirectory(androidClient.cachePath + "/temporary/");
		String tempFilePath = tempFolderPath + assetFile.getFileName();
		InputStream inputStream = null;
		FileOutputStream fileOutputStream = null;
		try {
			inputStream = assetFile.getInputStream();
			fileOutputStream = new FileOutputStream(tempFilePath);
			byte[] buffer = new byte[8192];
			while(true) {
				int size = inputStream.read(buffer, 0, buffer.length);
				if(size==-1)
					break;
				fileOutputStream.write(buffer, 0, size);
			}
			inputStream.close();
			fileOutputStream.close();
			// On success the temporary copy is not deleted, because the viewer app opens it by
			// path after this method returns.
			openFile(activity, tempFilePath, assetFile.getMimeType());
		}
		catch(Exception e) {
			Log.e("FileSystemService", "openFile", e);
			androidClient.showToast("打开文件时出错");
			if(inputStream!=null) {
				try {
					inputStream.close();
				}
				catch(Exception ee) {
					
				}
			}
			if(fileOutputStream!=null) {
				try {
					fileOutputStream.close();
					// The partial copy is deleted only when the output stream had been created; if
					// opening the input stream failed, no file was written.
					FileUtils.deleteFile(tempFilePath);
				}
				catch(Exception ee) {
					
				}
			}
		}
		return;
	}
	
	public void openFile(Activity activity, String filePath, String mime) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.fromFile(new File(filePath));
		intent.setDataAndType(uri, mime);
		// Checking for a matching activity first avoids calling `startActivity` with no handler,
		// which on Android throws `ActivityNotFoundException`.
		List<ResolveInfo> resolves = androidClient.getPackageManager().queryIntentActivities(intent, 0);
		if(resolves==null || resolves.size()==0) {
			androidClient.showToast("找不到打开文件的应用程序");
			return;
		}
	    activity.startActivity(intent);
	}
}
