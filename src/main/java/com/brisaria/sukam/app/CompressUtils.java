package com.brisaria.sukam.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shrinks a photo to at most a phone screen's size, keeping its proportions.
 */
public class CompressUtils {

	private static final float MAX_LONG_SIDE = 1280f;
	private static final float MAX_SHORT_SIDE = 720f;

	/**
	 * Writes the photo at filePath as a JPEG, scaled down when it is larger than a phone screen, and
	 * returns the path of the written file.
	 */
	public String compressImage(String filePath) {
		Bitmap photo = BitmapFactory.decodeFile(filePath);
		int longSide = Math.max(photo.getWidth(), photo.getHeight());
		int shortSide = Math.min(photo.getWidth(), photo.getHeight());
		float scale = Math.min(1f, Math.min(MAX_LONG_SIDE / longSide, MAX_SHORT_SIDE / shortSide));
		if (scale < 1f) {
			photo = Bitmap.createScaledBitmap(photo, Math.round(photo.getWidth() * scale), Math.round(photo.getHeight() * scale), true);
		}
		File source = new File(filePath);
		String compressedPath = new File(source.getParentFile(), "compressed_" + source.getName()).getPath();
		try {
			FileOutputStream out = new FileOutputStream(compressedPath);
			photo.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return compressedPath;
	}
}
