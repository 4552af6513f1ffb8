// Stand-in for the link-preview library's crawler (com.leocardz link-preview, not served): fetches the page with jsoup and reads its title, description, final URL and images.
package com.leocardz.link.preview.library;

import android.os.AsyncTask;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class TextCrawler {

	/**
	 * Crawls url in the background; the callback runs on the UI thread. At most maxImages image
	 * addresses are collected.
	 */
	public void makePreview(final LinkPreviewCallback callback, final String url, final int maxImages) {
		new AsyncTask<Void, Void, SourceContent>() {

			@Override
			protected void onPreExecute() {
				callback.onPre();
			}

			@Override
			protected SourceContent doInBackground(Void... params) {
				try {
					return crawl(url, maxImages);
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(SourceContent content) {
				callback.onPos(content != null ? content : new SourceContent(), content == null);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	static SourceContent crawl(String url, int maxImages) throws Exception {
		Document doc = Jsoup.connect(url).followRedirects(true).timeout(10000).get();
		SourceContent content = new SourceContent();
		content.finalUrl = doc.location();
		content.title = firstOf(meta(doc, "og:title"), doc.title());
		content.description = firstOf(meta(doc, "og:description"), meta(doc, "description"));
		String image = meta(doc, "og:image");
		if (!image.isEmpty() && maxImages > 0) {
			content.images.add(image);
		}
		for (Element img : doc.select("img[src]")) {
			if (content.images.size() >= maxImages) {
				break;
			}
			content.images.add(img.absUrl("src"));
		}
		return content;
	}

	private static String meta(Document doc, String name) {
		Element e = doc.select("meta[property=" + name + "], meta[name=" + name + "]").first();
		return e == null ? "" : name.equals("og:image") ? e.absUrl("content") : e.attr("content");
	}

	private static String firstOf(String a, String b) {
		return a.isEmpty() ? b : a;
	}
}
