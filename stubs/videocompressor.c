/* Stand-in for the device's native video compressor (libvideocompressor.so): lets System.loadLibrary pass off a device. */
int videocompressor_stub;
