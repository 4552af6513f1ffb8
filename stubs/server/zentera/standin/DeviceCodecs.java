// Stand-in for the device's video codecs under Robolectric: the camera's clips are raw YUV420 semi-planar frames of
// WIDTH x HEIGHT at 25 frames a second; this extractor reads them frame by frame, and the AVC decoder and encoder
// (Robolectric's codec shadows) hand each frame through unchanged. Robolectric's muxer writes the samples to the file.
package zentera.standin;

import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

@Implements(MediaExtractor.class)
public class DeviceCodecs {

	public static final int WIDTH = 64, HEIGHT = 48, FRAME = WIDTH * HEIGHT * 3 / 2;
	public static final long FRAME_US = 40000;
	private static final String AVC = "video/avc";

	private byte[] mClip = new byte[0];
	private int mFrame;

	/** The device's AVC decoder and encoder; Robolectric forgets them after each test. */
	public static void install() {
		ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(FRAME, FRAME, (in, out) -> out.put(in));
		ShadowMediaCodec.addDecoder(AVC, passThrough);
		ShadowMediaCodec.addEncoder(AVC, passThrough);
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(AVC).setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
						.setMediaFormat(MediaFormat.createVideoFormat(AVC, WIDTH, HEIGHT))
						.setColorFormats(new int[] { MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar }).build())
				.build());
	}

	private int frames() {
		return mClip.length / FRAME;
	}

	@Implementation
	protected void setDataSource(String path) throws IOException {
		mClip = Files.readAllBytes(Paths.get(path));
		mFrame = 0;
	}

	@Implementation
	protected int getTrackCount() {
		return 1;
	}

	@Implementation
	protected MediaFormat getTrackFormat(int index) {
		MediaFormat format = MediaFormat.createVideoFormat(AVC, WIDTH, HEIGHT);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
		format.setLong(MediaFormat.KEY_DURATION, frames() * FRAME_US);
		return format;
	}

	@Implementation
	protected void selectTrack(int index) {
	}

	@Implementation
	protected void unselectTrack(int index) {
	}

	@Implementation
	protected void seekTo(long timeUs, int mode) {
		mFrame = (int) (timeUs / FRAME_US);
	}

	@Implementation
	protected int readSampleData(ByteBuffer buffer, int offset) {
		if (mFrame >= frames())
			return -1;
		buffer.position(offset);
		buffer.put(mClip, mFrame * FRAME, FRAME);
		buffer.flip();
		return FRAME;
	}

	@Implementation
	protected long getSampleTime() {
		return mFrame < frames() ? mFrame * FRAME_US : -1;
	}

	@Implementation
	protected int getSampleFlags() {
		return MediaExtractor.SAMPLE_FLAG_SYNC;
	}

	@Implementation
	protected boolean advance() {
		return ++mFrame < frames();
	}

	@Implementation
	protected void release() {
	}
}
