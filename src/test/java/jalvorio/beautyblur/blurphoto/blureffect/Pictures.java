package jalvorio.beautyblur.blurphoto.blureffect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;

import jp.co.lanrano.android.app.quick.GraffitiView;

/** Test pictures with sharp detail, and the editor opened on one as a user opens it. */
final class Pictures {

    /** Stripes of 6 px in changing colours, so that every blur or mosaic shows in the pixels. */
    static Bitmap detailed(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                b.setPixel(x, y, ((x / 6 + y / 6) % 2 == 0) ? Color.rgb(x % 256, 40, 255 - y % 256) : Color.WHITE);
        return b;
    }

    /** Writes a JPEG of the detailed picture, with the given EXIF orientation unless 0. */
    static Uri jpeg(String name, int w, int h, int exifOrientation) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            detailed(w, h).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        if (exifOrientation != 0) {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
            exif.saveAttributes();
        }
        return Uri.fromFile(file);
    }

    /** MainActivity's Start, the picture picked, then EditAct as MainActivity starts it. */
    static EditAct openEditor(Uri picture) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.lllstart).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        Intent edit = shadowOf(main).getNextStartedActivity();
        EditAct editor = Robolectric.buildActivity(EditAct.class, edit).setup().get();
        waitForLoad(editor);
        return editor;
    }

    /** Lets the editor's background load finish and its result reach the main thread. */
    static void waitForLoad(EditAct editor) {
        for (int i = 0; i < 200 && editor.loading; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A one-finger drag on the view, from (x0, y0) to (x1, y1) in view pixels, in ten steps. */
    static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x1, y1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** FileProvider keeps the roots of the first storage folder it saw; each test has its own. */
    static void forgetFileProviderRoots() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    static GraffitiView graffiti(EditAct editor) {
        RelativeLayout layout = editor.findViewById(R.id.layout_edit);
        return layout.getChildCount() == 0 ? null : (GraffitiView) layout.getChildAt(0);
    }

    private Pictures() {
    }
}
