package com.dornero.uvs.core.notification;

/**
 * A phone notification as the overlay shows it: the posting package, its title and its text.
 */
public class NotificationInfo {
	private final String packageName;
	private final String title;
	private final String contents;

	public NotificationInfo(String packageName, String title, String contents) {
		this.packageName = packageName;
		this.title = title;
		this.contents = contents;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getTitle() {
		return title;
	}

	public String getContents() {
		return contents;
	}
}
