package com.veltevia.ads.util;

import android.util.Log;

import com.veltevia.ads.managers.VelteViaImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class MSDownloadHelper {

    public static final int BUFFER_SIZE = 4096;  // 4kb
    public static final Integer  RESULT_OK = 0;
    public static final Integer  RESULT_ERROR = 1;

    /**
     * Returns RESULT_OK or RESULT_ERROR, and exceptions from the transfer are caught rather than
     * thrown.
     */
    public static Integer StreamDownloadToFile(String resourceURL, String fileSavePath) {

        // When offline, nothing at fileSavePath is created, touched or deleted.
        if(VelteViaImpl.deviceStatus.isNetworkAvaliable()) {

            InputStream reader = null;
            OutputStream stream = null;

            File file = null;

            // Set up the download buffer:
            byte[] buffer = new byte[BUFFER_SIZE];

            // Do the download:
            try {
                file = new File(fileSavePath);

                // Create the downloaded file if it doesn't exist:
                if (!file.exists()) {
                    file.createNewFile();
                }

                // Open the file, replacing any earlier content, then connect to the server:
                stream = new FileOutputStream(file);
                URL url = new URL(resourceURL);
                URLConnection conn = url.openConnection();
                reader = conn.getInputStream();

                // Time to download:
                int nbytes = 0;
                while (true) {
                    // read() returns -1 only at end of stream, and a zero-byte read just loops
                    // again.
                    nbytes = reader.read(buffer, 0, buffer.length);
                    if (nbytes < 0) {
                        break;
                    } else {
                        stream.write(buffer, 0, nbytes);
                    }
                }

                // Indicate success:
                return RESULT_OK;

            }

            catch (Exception e) {

                // If the file was only half downloaded, delete it:
                if (file != null && file.exists()) {
                    // Opening the stream already truncated any earlier copy, so on failure no file
                    // remains at this path.
                    file.delete();
                }

                // Output a message if failed to download:
                Log.w("VelteVia", "Error downloading " + resourceURL + " to " + fileSavePath, e);

                // Indicate failure:
                return RESULT_ERROR;
            }

            finally {

                // Close the file stream and HTTP connection:
                try { stream.close(); reader.close(); } catch (Exception e) {}

            }

        } else {
            Log.w("VelteVia", "Cannot start download of " + resourceURL + " to " + fileSavePath);
            return RESULT_ERROR;
        }
    }
}
