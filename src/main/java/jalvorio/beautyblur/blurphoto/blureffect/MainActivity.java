/*
 * Lets the user pick a photo from the gallery and hands it to EditAct, or opens MyCreationActivity
 * from a second button. On creation it goes full screen, measures the display once, and on API 23+
 * requests storage and camera permissions. When the picker returns a result, it writes the display
 * size and a computed view size into the default SharedPreferences. It then stores the picked URI
 * both in Glob.uri and in preferences before starting EditAct. Pressing back opens Splash2Activity
 * and finishes this screen.
 */
package jalvorio.beautyblur.blurphoto.blureffect;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import jp.co.lanrano.android.app.quick.Bquick;

import jalvorio.beautyblur.blurphoto.blureffect.Splashexit5.Activity.Splash2Activity;

public class MainActivity extends AppCompatActivity {

    /**
     * Display size in pixels, filled by measureDisplay; both stay 0 until it runs.
     */
    int measuredWidth = 0;
    int measuredHeight = 0;
    /**
     * Only ever set to true, in onActivityResult; while false, savePreferences would compute a
     * square view instead of a full-width one.
     */
    private boolean editFullImage;
    /**
     * Request code passed to the picker; onActivityResult ignores any result that carries another
     * code.
     */
    private static final int SELECTED_PIC = 1;
    /**
     * Height left for the image once the top, bottom and button dimensions are subtracted; stays 0
     * if any of those lookups throws.
     */
    private float maxHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // This must run before any pick result arrives, because savePreferences reads maxHeight
        // and measuredWidth that it sets.
        measureDisplay();

        // Runtime permissions apply only from API 23; if any one of the three is missing, all
        // three are requested together. The dialog is asynchronous, so the buttons below are wired
        // up either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                        10);
            }

        }

        startButton = (ImageView) findViewById(R.id.lllstart);
        startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openGallery();
            }
        });
        albumButton = (ImageView) findViewById(R.id.lllalbum);
        albumButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, MyCreationActivity.class));
            }
        });


    }

    private void measureDisplay() {

        Point point = new Point();
        WindowManager windowManager = getWindowManager();
        // Devices below this level take the else branch, which reads the same size through the
        // older getWidth and getHeight calls.
        if (Build.VERSION.SDK_INT >= 11) {
            windowManager.getDefaultDisplay().getSize(point);
            measuredWidth = point.x;
            measuredHeight = point.y;
        } else {
            Display display = windowManager.getDefaultDisplay();
            measuredWidth = display.getWidth();  // deprecated
            measuredHeight = display.getHeight();  // deprecated
        }
        try {
            // getDimension returns pixels as a float, so the result is fractional. For example,
            // height 1920 minus top 100, bottom 150 and button 120 gives 1550.
            maxHeight = measuredHeight - (getResources().getDimension(R.dimen.top)
                    + getResources().getDimension(R.dimen.bottom)
                    + getResources().getDimension(R.dimen.btn_n_size));

        } catch (Resources.NotFoundException e) {
            e.getMessage();
        }
    }

    private void openGallery() {

        // ACTION_PICK on the external images URI asks a gallery app to return the content URI of
        // one chosen image.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(photoPickerIntent, SELECTED_PIC);    //open Gallery via aCtivity result

    }

    private ImageView startButton, albumButton;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SELECTED_PIC) {
            if (resultCode == RESULT_OK) {
                // This must be set before savePreferences, which then picks the full-width layout:
                // width = measuredWidth, height = maxHeight.
                editFullImage = true;
                savePreferences();
                Uri imageUri = data.getData();
                // Glob.uri hands the image to EditAct through a static field; the same URI is also
                // persisted below under the set_img_uri key.
                Glob.uri = data.getData();
                Intent intent = new Intent(MainActivity.this, EditAct.class);
                Resources resources = getResources();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(resources.getString(R.string.set_img_uri),
                        imageUri.toString());
                editor.apply();
                startActivity(intent);
            }
        }
    }

    /**
     * Picks the view box. In full mode it is measuredWidth by maxHeight, e.g. 1080 x 1550.
     * Otherwise it is a square of the smaller side: 1080 vs 1550 gives 1080 x 1080, and 1600 vs
     * 900 gives 900 x 900.
     */
    private void savePreferences() {
        float width;
        float height;
        Resources resources = getResources();

        try {

            if (editFullImage) {
                width = measuredWidth;
                height = maxHeight;
            } else if (measuredWidth <= maxHeight) {
                width = measuredWidth;
                height = measuredWidth;
            } else {
                width = maxHeight;
                height = maxHeight;
            }
        } catch (Exception e) {
            // Fallback size, used only if computing the box throws.
            width = 500;
            height = 600;
        }
        try {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(resources.getString(R.string.set_disp_width), measuredWidth);
            editor.putInt(resources.getString(R.string.set_disp_height), measuredHeight);
            // The int casts truncate, so a maxHeight of 1550.7 is stored as 1550.
            editor.putInt(resources.getString(R.string.set_max_height), (int) maxHeight);
            editor.putInt(resources.getString(R.string.set_view_width), (int) width);
            editor.putInt(resources.getString(R.string.set_view_height), (int) height);
            editor.putBoolean(resources.getString(R.string.edit_img_full), editFullImage);
            // This key comes from get_img_uri, which differs from the set_img_uri key written in
            // onActivityResult.
            editor.putString(resources.getString(R.string.get_img_uri),
                    Bquick.getImageUriString(this));
            editor.apply();
        } catch (Exception e) {
            e.getMessage();
        }
    }

    @Override
    public void onBackPressed() {
        // Splash2Activity is started before this activity finishes, so back leads there rather
        // than simply closing the app.
        startActivity(new Intent(MainActivity.this, Splash2Activity.class));
        finish();
        super.onBackPressed();
    }

}
