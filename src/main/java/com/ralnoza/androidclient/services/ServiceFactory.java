/*
 * Holds one shared instance of each of six services in static fields. init builds all of them
 * around the given client, and each getter just returns its field. Getters return null until init
 * has run, and calling init again replaces every instance. init must run only once the client can
 * serve resources, because the PageService constructor reads the pageClassMapping resource.
 */
package com.ralnoza.androidclient.services;

import com.ralnoza.androidclient.AndroidClient;

public class ServiceFactory {
	private static DataService dataService;
	private static StyleService styleService;
	private static PageService pageService;
	private static FormService formService;
	private static DialogService dialogService;
	private static FileSystemService fileSystemService;
	
	public static void init(AndroidClient androidClient) {
		dataService = new DataService(androidClient);
		styleService = new StyleService(androidClient);
		pageService = new PageService(androidClient);
		formService = new FormService(androidClient);
		dialogService = new DialogService(androidClient);
		fileSystemService = new FileSystemService(androidClient);
	}
	
	public static DataService getDataService() {
		return dataService;
	}

	public static StyleService getStyleService() {
		return styleService;
	}

	public static PageService getPageService() {
		return pageService;
	}

	public static FormService getFormService() {
		return formService;
	}

	public static DialogService getDialogService() {
		return dialogService;
	}

	public static FileSystemService getFileSystemService() {
		return fileSystemService;
	}
}
