// Stand-in for the link-preview library's callback (com.leocardz link-preview, not served): told before and after a page is crawled.
package com.leocardz.link.preview.library;

public interface LinkPreviewCallback {

	void onPre();

	void onPos(SourceContent sourceContent, boolean isNull);
}
