/*
 * Stand-in for android-gif-drawable's GifDrawable, whose native GIF decoder cannot load under
 * Robolectric. It decodes the first frame of a GIF resource with Android's own decoder and shows
 * it still; only the members the app calls.
 */
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;

public class GifDrawable extends BitmapDrawable {

    /**
     * Unlike GifDrawable, which extends Drawable directly, this is a BitmapDrawable.
     */
    public GifDrawable(Resources res, int id) throws IOException {
        super(res, decode(res, id));
    }

    private static Bitmap decode(Resources res, int id) throws IOException {
        Bitmap frame = BitmapFactory.decodeResource(res, id);
        if (frame == null) {
            throw new IOException("Cannot decode GIF resource 0x" + Integer.toHexString(id));
        }
        return frame;
    }

    /** Frees the decoded frame; the drawable draws nothing afterwards. */
    public void recycle() {
        getBitmap().recycle();
    }
}
