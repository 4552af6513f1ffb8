// Stand-in for the link-preview library's result (com.leocardz link-preview, not served): what was read from a crawled page.
package com.leocardz.link.preview.library;

import java.util.ArrayList;
import java.util.List;

public class SourceContent {

	String title = "";
	String description = "";
	String finalUrl = "";
	final List<String> images = new ArrayList<String>();

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getFinalUrl() {
		return finalUrl;
	}

	public List<String> getImages() {
		return images;
	}
}
