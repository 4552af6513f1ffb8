/*
 * Callbacks ChattableFullDownloaderTask invokes once a full image download finishes.
 */
package zentera.application.contacts.task;

public interface FullImageDownloadHandler {
	void onImageDownloadSuccess();
	void onImageDownloadFailed();
}
