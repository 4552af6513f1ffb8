/*
 * Video work for outgoing media, done through one shared instance. getVideoFrame reads a single
 * sync frame with MediaMetadataRetriever. convertVideo reads the source with MediaExtractor and
 * writes an MP4 through MediaMuxer. It either copies the video samples in the range as they are,
 * or decodes them and re-encodes them to AVC through the native frame converter, then copies the
 * audio timed against the same base. The muxer, its video track and the BufferInfo are instance
 * fields shared by copySamples, transcode and drainEncoder, which is why convertVideo is
 * synchronized and clears the muxer when it is done.
 */
package zentera.application.gallery.video;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

import zentera.application.utilis.Log;

/**
 * Trims and re-encodes videos before they are sent, and grabs their frames. The colour conversion
 * of the decoded frames is native (libvideocompressor, loaded by BaseApplication).
 */
public class MediaController {

	private static final String TAG = "MediaController";
	private static final String MIME_AVC = "video/avc";
	private static final int MAX_SIDE = 640;
	private static final int BIT_RATE = 900000;
	private static final int FRAME_RATE = 25;
	private static final long TIMEOUT_US = 2500;
	/**
	 * 2 << 20 is 2,097,152 bytes, the size of the direct buffer that copySamples reads each sample
	 * into.
	 */
	private static final int SAMPLE_SIZE = 2 << 20;

	private static MediaController sInstance;

	/**
	 * Exists only during one convertVideo call. copySamples and drainEncoder write through it.
	 */
	private MediaMuxer mMuxer;
	/**
	 * Assigned in convertVideo for a plain copy, or in drainEncoder when the encoder reports its
	 * output format.
	 */
	private int mMuxerVideoTrack;
	private final MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();

	/**
	 * Copies a decoded YUV420 frame (planar or semi-planar, with its stride and slice height) into
	 * the encoder's layout at the encoder's size. Returns the bytes written, or -1.
	 */
	private static native int convertVideoFrame(ByteBuffer src, int srcFormat, int srcWidth, int srcHeight,
			int srcStride, int srcSliceHeight, ByteBuffer dest, int destFormat, int destWidth, int destHeight);

	public static synchronized MediaController getInstance() {
		if (sInstance == null) {
			sInstance = new MediaController();
		}
		return sInstance;
	}

	/** The frame nearest to timeUs, or null when it cannot be read. */
	public static Bitmap getVideoFrame(String path, long timeUs) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			// OPTION_CLOSEST_SYNC returns the sync frame nearest timeUs, which need not be the
			// exact frame at timeUs.
			return retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
		} catch (RuntimeException e) {
			Log.e(TAG, "getVideoFrame " + e.getLocalizedMessage());
			return null;
		} finally {
			try {
				// Errors on release are swallowed so they cannot replace the frame or null already
				// being returned.
				retriever.release();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Writes the part of source between startUs and endUs to destination as MP4. A video that the
	 * app compressed already (isVideoFromZentera) is only trimmed; any other is re-encoded to AVC,
	 * at most MAX_SIDE pixels on its longer side. The audio is copied.
	 */
	public synchronized boolean convertVideo(String source, String destination, long startUs, long endUs,
			boolean isVideoFromZentera) {
		MediaExtractor extractor = new MediaExtractor();
		try {
			extractor.setDataSource(source);
			int videoTrack = findTrack(extractor, "video/");
			int audioTrack = findTrack(extractor, "audio/");
			// A source without a video track returns false before any muxer is made.
			if (videoTrack < 0) {
				return false;
			}
			MediaFormat videoFormat = extractor.getTrackFormat(videoTrack);
			mMuxer = new MediaMuxer(destination, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			if (videoFormat.containsKey("rotation-degrees")) {
				// The rotation is only stored as a hint in the output; the pixels themselves are
				// never rotated.
				mMuxer.setOrientationHint(videoFormat.getInteger("rotation-degrees"));
			}
			// MediaMuxer accepts tracks only before start, so the audio track is added now. The
			// video track is added just before start, either below or in drainEncoder.
			int muxerAudioTrack = audioTrack >= 0 ? mMuxer.addTrack(extractor.getTrackFormat(audioTrack)) : -1;
			long baseUs = startUs;
			if (isVideoFromZentera) {
				mMuxerVideoTrack = mMuxer.addTrack(videoFormat);
				mMuxer.start();
				// With baseUs -1, video times start at the first copied sample, which is the sync
				// sample at or before startUs. For example, startUs 5 s with a sync at 4.2 s makes
				// 4.2 s the zero point and the audio base.
				baseUs = copySamples(extractor, videoTrack, mMuxerVideoTrack, startUs, endUs, -1);
			} else {
				// Transcoded video is timed from startUs, so the audio base stays startUs.
				transcode(extractor, videoTrack, videoFormat, startUs, endUs);
			}
			if (muxerAudioTrack >= 0) {
				// Audio samples are timed relative to baseUs, matching the video. Samples before
				// baseUs that the sync seek lands on are dropped by copySamples.
				copySamples(extractor, audioTrack, muxerAudioTrack, baseUs, endUs, baseUs);
			}
			mMuxer.stop();
			return true;
		} catch (Exception e) {
			Log.e(TAG, "convertVideo " + e.getLocalizedMessage());
			return false;
		} finally {
			extractor.release();
			// The muxer is released on every path and cleared, so the next call starts without it.
			if (mMuxer != null) {
				try {
					mMuxer.release();
				} catch (Exception e) {
				}
				mMuxer = null;
			}
		}
	}

	private static int findTrack(MediaExtractor extractor, String mimePrefix) {
		for (int i = 0; i < extractor.getTrackCount(); i++) {
			String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
			if (mime != null && mime.startsWith(mimePrefix)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Copies the samples of track from the sync sample at or before fromUs up to endUs, timed from
	 * baseUs (from the first sample when baseUs is negative). Returns the base used.
	 */
	private long copySamples(MediaExtractor extractor, int track, int muxerTrack, long fromUs, long endUs, long baseUs) {
		extractor.selectTrack(track);
		extractor.seekTo(fromUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
		ByteBuffer buffer = ByteBuffer.allocateDirect(SAMPLE_SIZE);
		int size;
		// Stops at the end of the track, when readSampleData returns a negative size, or at the
		// first sample later than endUs.
		while ((size = extractor.readSampleData(buffer, 0)) >= 0 && extractor.getSampleTime() <= endUs) {
			long time = extractor.getSampleTime();
			if (baseUs < 0) {
				baseUs = time;
			}
			// Applies only when a base was passed in. Samples the seek landed on before it would
			// get negative times, so they are skipped.
			if (time >= baseUs) {
				boolean sync = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
				mInfo.set(0, size, time - baseUs, sync ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
				mMuxer.writeSampleData(muxerTrack, buffer, mInfo);
			}
			extractor.advance();
		}
		extractor.unselectTrack(track);
		return baseUs;
	}

	private void transcode(MediaExtractor extractor, int track, MediaFormat inputFormat, long startUs, long endUs)
			throws IOException {
		int width = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
		int height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
		// The video is only ever scaled down. A 1920x1080 source gives scale 640/1920, which is
		// 640x360, and masking to multiples of 16 gives 640x352. A 480x320 source keeps scale 1.
		float scale = Math.min(1f, (float) MAX_SIDE / Math.max(width, height));
		// Encoders want sizes in multiples of 16.
		int outWidth = Math.max(16, (int) (width * scale) & ~15);
		int outHeight = Math.max(16, (int) (height * scale) & ~15);

		MediaCodec encoder = MediaCodec.createEncoderByType(MIME_AVC);
		MediaCodec decoder;
		try {
			decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
		} catch (IOException | RuntimeException e) {
			// If the decoder cannot be created, the encoder already made is released before the
			// error goes up.
			encoder.release();
			throw e;
		}
		try {
			int encoderColour = chooseColourFormat(encoder);
			MediaFormat outputFormat = MediaFormat.createVideoFormat(MIME_AVC, outWidth, outHeight);
			outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, encoderColour);
			outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
			outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
			outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
			encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			decoder.configure(inputFormat, null, null, 0);
			encoder.start();
			decoder.start();

			extractor.selectTrack(track);
			extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
			// Starts as the container's format. It is replaced when the decoder announces its real
			// output format, which can carry the stride and slice height.
			MediaFormat decodedFormat = inputFormat;
			MediaCodec.BufferInfo decoded = new MediaCodec.BufferInfo();
			boolean inputDone = false;
			boolean decoderDone = false;
			boolean encoderDone = false;
			while (!encoderDone) {
				if (!inputDone) {
					int index = decoder.dequeueInputBuffer(TIMEOUT_US);
					if (index >= 0) {
						int size = extractor.readSampleData(decoder.getInputBuffer(index), 0);
						long time = extractor.getSampleTime();
						// The end of the track, or the first sample past endUs, ends the decoder's
						// input with an empty end-of-stream buffer.
						if (size < 0 || time > endUs) {
							decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							inputDone = true;
						} else {
							decoder.queueInputBuffer(index, 0, size, time, 0);
							extractor.advance();
						}
					}
				}
				if (!decoderDone) {
					int index = decoder.dequeueOutputBuffer(decoded, TIMEOUT_US);
					if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						decodedFormat = decoder.getOutputFormat();
					} else if (index >= 0) {
						boolean last = (decoded.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
						long time = decoded.presentationTimeUs;
						// Frames decoded from the sync sample before startUs are decoded but never
						// encoded. The end-of-stream buffer is always passed on, so the encoder
						// also reaches its end.
						if (last || (decoded.size > 0 && time >= startUs && time <= endUs)) {
							int encoderIndex;
							// While the encoder has no free input buffer, draining its output lets
							// it free one.
							while ((encoderIndex = encoder.dequeueInputBuffer(TIMEOUT_US)) < 0) {
								encoderDone = drainEncoder(encoder);
							}
							int written = 0;
							if (decoded.size > 0 && !last) {
								written = convertFrame(decoder.getOutputBuffer(index).slice(), decodedFormat,
										encoder.getInputBuffer(encoderIndex), encoderColour, outWidth, outHeight);
							}
							// Times are shifted so startUs becomes zero; a frame at 5.04 s with
							// startUs 5 s gets 40000 µs. A failed conversion (-1) queues an empty
							// buffer instead.
							encoder.queueInputBuffer(encoderIndex, 0, Math.max(written, 0), Math.max(time - startUs, 0),
									last ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
						}
						decoder.releaseOutputBuffer(index, false);
						decoderDone = last;
					}
				}
				encoderDone = drainEncoder(encoder);
			}
			extractor.unselectTrack(track);
		} finally {
			decoder.release();
			encoder.release();
		}
	}

	private static int convertFrame(ByteBuffer src, MediaFormat format, ByteBuffer dest, int destFormat,
			int destWidth, int destHeight) {
		int width = format.getInteger(MediaFormat.KEY_WIDTH);
		int height = format.getInteger(MediaFormat.KEY_HEIGHT);
		// Stride and slice height fall back to the width and height, and are never taken smaller
		// than them.
		int stride = format.containsKey("stride") ? Math.max(format.getInteger("stride"), width) : width;
		int sliceHeight = format.containsKey("slice-height") ? Math.max(format.getInteger("slice-height"), height) : height;
		// A frame without a colour format is treated as semi-planar.
		int srcFormat = format.containsKey(MediaFormat.KEY_COLOR_FORMAT) ? format.getInteger(MediaFormat.KEY_COLOR_FORMAT)
				: MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
		// clear resets position and limit, so the native code writes from the start of the whole
		// encoder buffer.
		dest.clear();
		return convertVideoFrame(src, srcFormat, width, height, stride, sliceHeight, dest, destFormat, destWidth, destHeight);
	}

	private static int chooseColourFormat(MediaCodec encoder) {
		for (int format : encoder.getCodecInfo().getCapabilitiesForType(MIME_AVC).colorFormats) {
			if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
					|| format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
				return format;
			}
		}
		// If the encoder lists neither YUV420 layout, semi-planar is used anyway.
		return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
	}

	/** Writes what the encoder has ready; true once it has given its last buffer. */
	private boolean drainEncoder(MediaCodec encoder) {
		while (true) {
			int index = encoder.dequeueOutputBuffer(mInfo, TIMEOUT_US);
			if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				// The encoder reports its output format before it returns any encoded buffer, and
				// only then can the video track be added and the muxer started.
				mMuxerVideoTrack = mMuxer.addTrack(encoder.getOutputFormat());
				mMuxer.start();
			} else if (index >= 0) {
				// The codec config travels in the track format, not as a sample.
				if (mInfo.size > 0 && (mInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
					mMuxer.writeSampleData(mMuxerVideoTrack, encoder.getOutputBuffer(index), mInfo);
				}
				encoder.releaseOutputBuffer(index, false);
				if ((mInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					return true;
				}
			} else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
				// No output within the timeout, so control returns to let the caller queue more
				// input. Any other negative code loops again.
				return false;
			}
		}
	}
}
