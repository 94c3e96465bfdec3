package valneria.lib;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Camera, album and crop intents of the record screens, and the file path of a picked picture.
 * The request codes are the ones InView and OutView test in onActivityResult: 100001 after the
 * camera, 100002 after the album, 5 once the crop has written its output file.
 */
public class PhotoHelper {

    /** Takes a picture with the camera app and saves it in outPath. */
    public static void capturePhoto(Activity activity, String outPath) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(outPath)));
        activity.startActivityForResult(intent, 100001);
    }

    /** Lets the user pick a picture from the album. */
    public static void pickPhoto(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, 100002);
    }

    /** Crops the picture in srcPath and writes the result as a JPEG into dstPath. */
    public static void cropImage(Activity activity, String srcPath, String dstPath) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(Uri.fromFile(new File(srcPath)), "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(dstPath)));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        activity.startActivityForResult(intent, 5);
    }

    /**
     * The file path of a picture: the path of a file: Uri, or the MediaStore DATA column of a
     * content: Uri. null when it cannot be resolved.
     */
    public static String getPathFromUri(Activity activity, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = activity.getContentResolver().query(uri, proj, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (columnIndex < 0 || !cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(columnIndex);
        } finally {
            cursor.close();
        }
    }

    /** The file path of the picture an album pick returned. */
    public static String getPathFromIntent(Activity activity, Intent data) {
        if (data == null) {
            return null;
        }
        return getPathFromUri(activity, data.getData());
    }
}
