/*
 * Builds file URIs for the app's media and documents, and checks for or removes the files behind
 * such URIs. getMediaFileUri picks a base directory from the typeDir name, ignoring case. Audio,
 * secret, profile and group image names go to app-private storage, documents go under the external
 * storage root, and any other name goes into the public Pictures folder. The directory is created
 * when missing, and null is returned if that fails, but the file itself is never created. The
 * existence check and removal resolve the URI to a path through Utils, falling back to the URI's
 * own path.
 */
package zentera.application.utilis;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class FileSystemUtils {
    /**
     * Directory names intended as the typeDir argument of getMediaFileUri.
     */
    public static final String DIR_TYPE_VIDEO = "ZenteRaVideo";
    public static final String DIR_TYPE_AUDIO = "audio";
    public static final String DIR_TYPE_IMAGE = "ZenteRaPicture";
    public static final String DIR_TYPE_IMAGE_SECRET = "ZenteRaPictureSecret";
    public static final String DIR_TYPE_VIDEO_SECRET = "ZenteRaVideoSecret";
    public static final String DIR_TYPE_DOCUMENT = "Document";
    public static final String DIR_TYPE_CHAT_PREVIEW = "chat_preview";
    public static final String DIR_TYPE_PROFILE_IMAGE = "ZenteRaProfileImage";
    public static final String DIR_TYPE_IMAGE_GROUP = "ZenteRaPictureGroup";

    public static final String GROUP_IMAGE_NAME_PREFIX = "GROUP_";
    public static final String GROUP_FULL_IMAGE_NAME_PREFIX = "GROUP_FULL_";
    public static final String PROFILE_IMAGE_NAME = "MyProfileImage.jpg";
    public static final String PROFILE_IMAGE_NAME_PREFIX = "PROFILE_";
    public static final String PROFILE_FULL_IMAGE_NAME_PREFIX = "PROFILE_FULL_";

    public static final String TYPE_AUDIO_EXTENSION = ".3gp";
    public static final String TYPE_IMAGE_EXTENSION = ".jpg";
    public static final String TYPE_VIDEO_EXTENSION = ".mp4";

    public static final String ZENTERA_DOCUMENTS_DIR = "zentera Documents";

    private static final String TAG = "FileSystemUtils";

    public FileSystemUtils() {
    }


    public static Uri getMediaFileUri(Context context, String typeDir, String filename) {
        Uri uri = null;
        File mediaStorageDir;
        if (typeDir.equalsIgnoreCase(FileSystemUtils.DIR_TYPE_AUDIO) ||
                typeDir.equalsIgnoreCase(FileSystemUtils.DIR_TYPE_IMAGE_SECRET) ||
                typeDir.equalsIgnoreCase(FileSystemUtils.DIR_TYPE_VIDEO_SECRET)) {


            ContextWrapper cw = new ContextWrapper(context);
            // getDir returns a directory inside the app's private data and creates it if needed,
            // so the shared mkdirs step below normally does nothing for these names.
            mediaStorageDir = cw.getDir(typeDir, Context.MODE_PRIVATE);
        } else if (typeDir.equalsIgnoreCase(FileSystemUtils.DIR_TYPE_PROFILE_IMAGE) ||
                typeDir.equalsIgnoreCase(FileSystemUtils.DIR_TYPE_IMAGE_GROUP)) {
            ContextWrapper cw = new ContextWrapper(context);
            mediaStorageDir = cw.getDir(typeDir, Context.MODE_PRIVATE);
        } else {
            if (typeDir.equalsIgnoreCase(FileSystemUtils.DIR_TYPE_DOCUMENT)) {
                // Documents go into a folder directly under external storage. This branch checks
                // creation itself and returns null on failure, before the shared check runs.
                mediaStorageDir = new File(Environment.getExternalStorageDirectory(), FileSystemUtils.ZENTERA_DOCUMENTS_DIR);
                if (!mediaStorageDir.exists()) {
                    if (!mediaStorageDir.mkdirs()) {
                        android.util.Log.d(TAG, "failed to create directory");
                        return uri; //   null
                    }
                }
            } else {
                File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                // Any other name, including the plain video and image names, becomes a subfolder
                // of the public Pictures directory. For example, typeDir "ZenteRaVideo" with
                // "a.mp4" gives Pictures/ZenteRaVideo/a.mp4.
                mediaStorageDir = new File(directory, typeDir);
            }
        }

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                android.util.Log.d(TAG, "failed to create directory");
                return uri;
            }
        }
        File mediaFile = new File(mediaStorageDir.getPath(), filename);
        // Uri.fromFile gives a file-scheme URI, and nothing is written to disk for the file.
        uri = Uri.fromFile(mediaFile);
        return uri;
    }

    /**
     * @param context: The context
     * @param uri:     The file's uri
     * @return true if the given file exists otherwise false
     * @description This method check if the file exists in the given Uri.
     */
    public static boolean fileExtistes(Context context, Uri uri) {
        String filePath = Utils.getRealPathFromURI(context, uri);
        if (filePath == null)       //Incase uri is a an absolute path
            filePath = uri.getPath();
        File file = new File(filePath);
        // Only existence is tested, so a directory at that path also counts.
        return file.exists();
    }


    public static void removeFile(Context context, Uri uri) {
        // Utils.deleteMedia runs before the path is resolved. Afterwards, any file still present
        // at the resolved or raw path is deleted directly.
        Utils.deleteMedia(context, uri);
        String filePath = Utils.getRealPathFromURI(context, uri);
        if (filePath == null)       //Incase uri is an absolute path
            filePath = uri.getPath();
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
    }
}
