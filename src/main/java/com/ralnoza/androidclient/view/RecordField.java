/*
 * Renders one field of the current record as a concrete view, taking its data from the enclosing
 * record list's current record or from the page instance. Image fields become an Image, and HTML
 * becomes a WebView. Video fields become either a preview image carrying a play-icon child or a
 * VideoPlayer inside a video-styled Division. Any other type becomes a TextView. Image sizes are
 * computed first and written into the shared element definition, and only then is the Image built,
 * so it reads them.
 */
package com.ralnoza.androidclient.view;

import android.util.Log;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.model.StyleSheet;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.DimensionUtils;
import com.ralnoza.androidclient.util.JSONUtils;

import org.json.JSONObject;

/**
 * 访问记录中字段的视图
 */
public class RecordField extends View {

	public RecordField(Activity activity, JSONObject elementDefinition, View parentView) {
		super(activity, elementDefinition, parentView);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#init()
	 */
	@Override
	public void init() {
		RecordList recordList = (RecordList)findParentView(RecordList.class, false);
		// Inside a RecordList the field reads the record at that list's current index, which the
		// list's loaders set before loading children; outside one it reads the page instance.
		JSONObject recordData = recordList==null ? getActivity().getPage().getPageInstance() : recordList.getRecordData();
		// Narrowed to this element's own instance within that record.
		recordData = getActivity().getElementInstance(this, recordData);
		String fieldType = JSONUtils.getString(getElementDefinition(), "fieldType");
		if ("imageName".equals(fieldType)) {
			
			initImageNameField(JSONUtils.getJSONObject(recordData, "image"), false);
		}
		else if ("videoName".equals(fieldType)) {
			initVideoNameField(recordData);
		}
		else if ("html".equals(fieldType)) {
			WebView webView = new WebView(getActivity(), getElementDefinition(), getParentView());
			webView.setHtml(JSONUtils.getString(recordData, "value"));
			webView.init();
		}
		else {
			TextView textView = new TextView(getActivity(), getElementDefinition(), getParentView());
			textView.setText(JSONUtils.getString(recordData, "value"));
			textView.init();
		}
	}
	
	/**
	 * 初始化图片型字段
	 * @param imageInstance
	 * @param videoPreviewImage
	 */
	private void initImageNameField(JSONObject imageInstance, final boolean videoPreviewImage) {
		// Video previews read videoWidth/videoHeight and plain images read imageWidth/imageHeight;
		// 0 means unset.
		int width = JSONUtils.getInt(getElementDefinition(), videoPreviewImage ? "videoWidth" : "imageWidth", 0);
		int height = JSONUtils.getInt(getElementDefinition(), videoPreviewImage ? "videoHeight" : "imageHeight", 0);
		if(width==0 || height==0) {
			int imageWidth = JSONUtils.getInt(imageInstance, "width", 0);
			int imageHeight = JSONUtils.getInt(imageInstance, "height", 0);
			// With neither side set, width becomes the image's pixel width in dp and height is
			// then derived from the aspect ratio below.
			if(width==0 && height==0) {
				//转换为DP(手机用DP计算图片的大小,而服务端返回的是PX)
				width = (int)DimensionUtils.px2dp(getActivity(), imageWidth);
			}
			// A missing side keeps the image's aspect ratio, multiplying before the integer
			// divide: width 200 on a 400x300 image gives height 200*300/400 = 150; a zero source
			// dimension yields 0.
			if(width==0) {
				width = imageHeight==0 ? 0 : (height * imageWidth/imageHeight);
			}
			else if(height==0) {
				height = imageWidth==0 ? 0 : (width * imageHeight/imageWidth);
			}
		}
		// Stored in the element definition so the Image created next takes them as its size.
		JSONUtils.setInt(getElementDefinition(), "width", width);
		JSONUtils.setInt(getElementDefinition(), "height", height);
		final Image image = new Image(getActivity(), getElementDefinition(), getParentView());
		image.setSrc(JSONUtils.getString(imageInstance, "src"));
		// The listener gives the image the video or image style class and styles any playIcon
		// child with the videoPlayIcon child style, positioned absolutely.
		image.setViewEventListener(new View.ViewEventListener(null) {
			
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.view.View.ViewEventListener#onGetStyleClass()
			 */
			@Override
			public String onGetStyleClass() {
				return videoPreviewImage ? "video" : "image";
			}
			
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.view.View.ViewEventListener#onResetStyleSheet(com.ralnoza.androidclient.model.StyleSheet)
			 */
			@Override
			public void onResetStyleSheet(StyleSheet styleSheet) throws Exception {
				
			}
			
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.view.View.ViewEventListener#onGetChildViewStyleSheet(com.ralnoza.androidclient.view.View)
			 */
			@Override
			public StyleSheet onGetChildViewStyleSheet(View childView) throws Exception {
				// Only the child flagged by initVideoNameField gets the play-icon style; every
				// other child falls back to the default.
				if(JSONUtils.getBoolean(childView.getElementDefinition(), "playIcon")) {
					StyleSheet styleSheet = ServiceFactory.getStyleService().getChildStyleSheet(image.getStyleSheet(), "videoPlayIcon");
					styleSheet.setPosition("absolute");
					return styleSheet;
				}
				return super.onGetChildViewStyleSheet(childView);
			}
		});
		image.init();
	}
	
	/**
	 * 初始化视频型字段
	 * @param recordData
	 */
	private void initVideoNameField(JSONObject recordData) {
		JSONObject previewImage = JSONUtils.getJSONObject(recordData, "previewImage");
		if(previewImage!=null) { //有预览图,转换为图片型视频字段，后续按图片处理
			// Flags the division element that generatePageElement returns for this definition as
			// playIcon, so the preview image's listener styles it as a play icon.
			JSONUtils.setBoolean(ServiceFactory.getPageService().generatePageElement(getElementDefinition(), "division"), "playIcon", true);
			initImageNameField(previewImage, true);
		}
		else {
			// With neither a preview image nor a video, nothing is rendered for the field.
			JSONObject video = JSONUtils.getJSONObject(recordData, "video");
			if(video!=null) { //有视频,使用播放器
				Division division = new Division(getActivity(), getElementDefinition(), getParentView());
				division.setViewEventListener(new View.ViewEventListener(null) {
					
					/* (non-Javadoc)
					 * @see com.ralnoza.androidclient.view.View.ViewEventListener#onGetStyleClass()
					 */
					@Override
					public String onGetStyleClass() {
						return "video";
					}
				});
				division.init();
				// The player has no definition of its own and is nested inside the video-styled
				// division.
				VideoPlayer videoPlayer = new VideoPlayer(getActivity(), null, division);
				int videoWidth = JSONUtils.getInt(getElementDefinition(), "videoWidth", 0);
				int videoHeight = JSONUtils.getInt(getElementDefinition(), "videoHeight", 0);
				boolean autoStart = JSONUtils.getBoolean(getElementDefinition(), "autoStart");
				boolean controlbar = JSONUtils.getBoolean(getElementDefinition(), "controlbar");
				// A failure during player setup is only logged, leaving the empty division in
				// place.
				try {
					// The duration is in seconds, so 2.7 becomes 2700 ms.
					videoPlayer.init(JSONUtils.getString(video, "url"), JSONUtils.getString(video, "previewImageURL"), null, (int)(JSONUtils.getDouble(video, "duration", 0)*1000), (long)JSONUtils.getDouble(video, "size", 0), videoWidth, videoHeight, autoStart, !controlbar);
				}
				catch(Exception e) {
					Log.e("RecordField", "initVideoPlayer", e);
				}
			}
		}
	}
}
