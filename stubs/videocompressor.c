/* Stand-in for the device's native video compressor library (libvideocompressor.so): the YUV420 frame conversion MediaController calls, in plain C. */
#include <jni.h>
#include <stdint.h>

#define SEMI_PLANAR 21 /* COLOR_FormatYUV420SemiPlanar: Y plane, then interleaved U and V; 19 (planar): Y, U, V planes */

/* Copies a YUV420 frame into another layout and size, scaling by nearest neighbour; returns the bytes written or -1. */
JNIEXPORT jint JNICALL Java_zentera_application_gallery_video_MediaController_convertVideoFrame(JNIEnv *env, jclass cls,
		jobject src, jint srcFormat, jint srcWidth, jint srcHeight, jint srcStride, jint srcSliceHeight,
		jobject dest, jint destFormat, jint destWidth, jint destHeight) {
	uint8_t *s = (*env)->GetDirectBufferAddress(env, src);
	uint8_t *d = (*env)->GetDirectBufferAddress(env, dest);
	long ySize = (long) destWidth * destHeight, srcYSize = (long) srcStride * srcSliceHeight;
	if (!s || !d || (*env)->GetDirectBufferCapacity(env, dest) < ySize * 3 / 2
			|| (*env)->GetDirectBufferCapacity(env, src) < srcYSize * 3 / 2)
		return -1;
	int srcSemi = srcFormat == SEMI_PLANAR, destSemi = destFormat == SEMI_PLANAR;
	uint8_t *su = s + srcYSize, *sv = srcSemi ? su + 1 : su + srcYSize / 4;
	uint8_t *du = d + ySize, *dv = destSemi ? du + 1 : du + ySize / 4;
	int sStep = srcSemi ? 2 : 1, sStride = srcSemi ? srcStride : srcStride / 2;
	int dStep = destSemi ? 2 : 1, dStride = destSemi ? destWidth : destWidth / 2;
	for (int y = 0; y < destHeight; y++) {
		const uint8_t *row = s + (long) (y * srcHeight / destHeight) * srcStride;
		for (int x = 0; x < destWidth; x++)
			d[(long) y * destWidth + x] = row[x * srcWidth / destWidth];
	}
	for (int y = 0; y < destHeight / 2; y++) {
		long sRow = (long) (y * srcHeight / destHeight) * sStride, dRow = (long) y * dStride;
		for (int x = 0; x < destWidth / 2; x++) {
			int sx = (x * srcWidth / destWidth) * sStep;
			du[dRow + x * dStep] = su[sRow + sx];
			dv[dRow + x * dStep] = sv[sRow + sx];
		}
	}
	return (jint) (ySize * 3 / 2);
}
