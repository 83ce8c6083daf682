/*
 * Downloads one image off the UI thread. Then, on the UI thread, it shows the image in the given
 * ImageView and hands it to Utilities.storeImage under the given filename, so a later caller can
 * load it from storage.
 */
package cz.talsator.massdkandroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    private static final String TAG = DownloadImageTask.class.getSimpleName();
    private final ImageView bmImage;
    private final Context context;
    private final String filename;

    DownloadImageTask(ImageView bmImage, Context context, String filename) {
        this.bmImage = bmImage;
        this.context = context;
        this.filename = filename;
    }

    protected Bitmap doInBackground(String... urls) {
        // Only the first URL is used. Any exception while opening or decoding is logged and leaves
        // the result null, and onPostExecute still sets, shows and passes that null to storeImage.
        String urldisplay = urls[0];
        Log.d(TAG, urldisplay);
        Bitmap bitmap = null;
        try {
            InputStream in = new URL(urldisplay).openStream();
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        return bitmap;
    }

    protected void onPostExecute(Bitmap result) {
        bmImage.setImageBitmap(result);
        bmImage.setVisibility(View.VISIBLE);
        Utilities.storeImage(filename, context, result);
    }
}
