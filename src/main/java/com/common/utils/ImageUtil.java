/*
 * Helpers for picking and saving images: selectImage starts the system picker,
 * getReultImageUriOfselect turns the returned Intent into a URI string, and saveBitmapToLocal
 * writes a Bitmap to a file.
 */
package com.common.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {
	/** Opens the system image picker; the pick comes back to onActivityResult with requestCode. */
	public static void selectImage(Activity act, int requestCode) {
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.setType("image/*");
		act.startActivityForResult(Intent.createChooser(i, "选择图片"), requestCode);
	}

	/** The picked image as a URI string the image loader reads, or null when nothing was picked. */
	public static String getReultImageUriOfselect(Activity act, Intent data) {
		return data == null || data.getData() == null ? null : data.getData().toString();
	}

	public static boolean saveBitmapToLocal(Bitmap bm, String path, Bitmap.CompressFormat format) {
		try (FileOutputStream out = new FileOutputStream(path)) {
			// The quality of 90 applies to JPEG and PNG ignores it. Try-with-resources closes the
			// stream. A path that cannot be opened throws FileNotFoundException, which is an
			// IOException, so the method returns false.
			return bm.compress(format, 90, out);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
