package com.veltevia.ads.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class MSImageHelpers {

    /**
     * PNG is lossless, so Android ignores this quality value for it.
     */
    public static final int COMPRESSION_QUALITY = 100;
    public static final Bitmap.CompressFormat COMPRESSION_FORMAT = Bitmap.CompressFormat.PNG;   // PNG is lossless


    /**
     * Returns null for a null or empty path, or when decoding fails. An undecodable file is
     * deleted, so later loads of that path find nothing.
     */
    public static Bitmap loadLocalImage(String imageFilepath) {
        // Load the raw bitmap:
        Bitmap img = null;
        if(imageFilepath != null && !imageFilepath.equals("")) {
            img = BitmapFactory.decodeFile(imageFilepath);
            // If decoding failed, delete the file:
            if(img ==null)
            {
                File file = new File(imageFilepath);
                if (file.exists()) {
                    file.delete();
                }
                Log.e("VelteVia", "Unable to decode bitmap file: " + imageFilepath);
            }
        }
        return img;
    }

    // Writes the given bitmap to a file:
    public static void writeToCacheFile(Bitmap image, String imageFilepath)
    {
        try {
            if(image != null) {
                // Passing false overwrites the file instead of appending to it.
                OutputStream stream = new FileOutputStream(new File(imageFilepath), false);
                image.compress(COMPRESSION_FORMAT, COMPRESSION_QUALITY, stream);
                stream.close();
            }
        }
        catch (Exception e) {
            Log.e("VelteVia", "Couldn't write asset to file", e);
        }
    }


    // Rescale the image to fit the given target size, then overwrite the file:
    public static void resizeAndSaveImageIfNecessary(String imageFilepath, int targetWidth, int targetHeight) {
        Bitmap image = loadLocalImage(imageFilepath);
        // If loading failed, image is null and nothing is written.
        resizeAndSaveImageIfNecessary(image, imageFilepath, targetWidth, targetHeight);
    }

    // Rescale the image to fit the given target size, then overwrite the file:
    public static void resizeAndSaveImageIfNecessary(Bitmap image, String imageFilepath, int targetWidth, int targetHeight) {
        // If resizing needs to happen, then save it:
        Bitmap newImage = resizeImageIfNecessary(image, targetWidth, targetHeight);
        if (newImage != null) {
            // A null result means no resize was needed, so the file on disk is left unchanged.
            writeToCacheFile(newImage, imageFilepath);

        }
    }

    // Rescale the image to fit the given target size.
    // Returns null if the image doesn't need resizing.
    private static Bitmap resizeImageIfNecessary(Bitmap image, int targetWidth, int targetHeight) {
        Bitmap out = null;
        // A zero target width or height turns resizing off completely.
        if (image != null && targetWidth != 0 && targetHeight != 0) {
            if (image.getWidth() > targetWidth || image.getHeight() > targetHeight) {
                double wRatio = (double) targetWidth / (double) image.getWidth();
                double hRatio = (double) targetHeight / (double) image.getHeight();
                // The smaller ratio keeps the aspect ratio within both limits. For example,
                // 1000x500 into 400x400 gives ratios 0.4 and 0.8, so it scales by 0.4 to 400x200.
                double resizeRatio = Math.min(wRatio, hRatio);
                int newHeight = (int) Math.floor(image.getHeight() * resizeRatio);
                int newWidth = (int) Math.floor(image.getWidth() * resizeRatio);
                if (newWidth != image.getWidth() || newHeight != image.getHeight()) {
                    out = Bitmap.createScaledBitmap(image, newWidth, newHeight, true);
                }
            }
        }
        return out;
    }
}
