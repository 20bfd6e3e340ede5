/*
 * Runs a photo editor screen that applies blur and mosaic effects to one picture held in a
 * GraffitiView, which is built from a Uri taken from preferences, an intent extra or the system
 * picker. onCreate resolves the Uri and starts LoadImageTask, which builds the view off the UI
 * thread and attaches it in onImageReady. After that, every tap goes through onClick, which
 * updates mode flags (move, adjust, full edit, point-effect menu, offset, saveState), swaps menus
 * with animations and forwards the change to the view. Saving renders into the static savedBitmap,
 * writes a JPEG and opens ASave. AdMob and Facebook interstitials are loaded alongside and shown
 * at save time or a few seconds after each resume.
 */
package jalvorio.beautyblur.blurphoto.blureffect;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.co.lanrano.android.app.quick.Aquick;
import jp.co.lanrano.android.app.quick.GraffitiView;

/**
 * Registered as click and long-click listener for most of the layout's buttons in bind(), so
 * onClick and onLongClick dispatch on view id. Nearly all state lives in the fields below and is
 * read and written only on the UI thread, except graffitiViewview, which LoadImageTask assigns
 * from its background thread.
 */
public class EditAct extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Set by setImageUri to the path of the last saved JPEG, parsed as a Uri.
     */
    private Uri pickedUri;
    /**
     * Cleared by pickImage each time the system picker is opened.
     */
    public boolean pickingImage = false;
    /**
     * Stays true unless onImageLoadFailed runs. onImageReady reads it to decide between attaching
     * the new view and handling the failure.
     */
    boolean loadOk = true;
    /**
     * True from LoadImageTask.onPreExecute until onImageReady finishes. While true,
     * onImageLoadFailed only records the failure and leaves the editor open.
     */
    boolean loading = false;
    /**
     * Choice ticked in the line-type dialog while it is open. It becomes the live setting
     * (straightLineMode) only when OK is pressed.
     */
    boolean straightLine = false;
    /**
     * Loaded from preferences in onCreate and reloaded when the save result screen returns without
     * RESULT_OK. When the default locale is not Locale.JAPAN, onCreate forces it to false and
     * stores that.
     */
    private boolean askRatings = true;
    private Uri imageUri;
    /**
     * Loaded from preferences alongside askRatings.
     */
    private int savedCount;
    /**
     * True between onResume and onPause.
     */
    private boolean resumed = true;

    /**
     * True while the brightness, contrast, saturation, warmth and hue panel is shown. While it is
     * open, the pen-type, blur-size, menu, undo and redo taps are ignored.
     */
    public boolean adjustMenuOpen = false;
    /**
     * True while the point-effect picker is the bottom menu. In that state onClick accepts only
     * the five point-effect images, and any other tap closes the picker.
     */
    public boolean pointEffectMenu = false;
    /**
     * True from the full-edit tap until the effect is fixed or cancelled. The back key cancels it
     * first.
     */
    public boolean fullEditMode = false;
    /**
     * When true, setPenMode receives type 39 instead of pointEffectType and the blur-size button
     * shows level 0.
     */
    private boolean editTypeActive = false;
    /**
     * True while drags move or zoom the picture instead of painting. Most other buttons switch it
     * off before acting.
     */
    private boolean moveMode = false;
    /**
     * Id of the top menu that is currently visible, so switchTopMenu and setOffsetMenu know which
     * one to hide.
     */
    private int topMenuId;
    /**
     * Id of the bottom menu that is currently visible. switchBottomMenu hides it before showing
     * another.
     */
    private int bottomMenuId;
    /**
     * Brush blur level, cycled within 1 to 5 by the blur-size button. It is read from preferences
     * in onCreate and written back in onDestroy.
     */
    private int blurLevel = 3;
    /**
     * Current point effect code, one of 32, 33, 34, 36 or 37, as mapped to views by effectViewId.
     */
    private int pointEffectType;
    /**
     * Current full-image effect code, one of 42, 43, 44, 46 or 47.
     */
    private int fullEffectType;
    /**
     * Resource id of the offset button that is tinted pink. It starts at offset_img_00 in bind.
     */
    private int selectedOffsetId = 0;
    /**
     * Save flow state. 12 is plain editing; 14 is set when the save-type panel is shown; 13 is set
     * by exitSaveSelect just before saving. onClick and onKeyDown branch on it.
     */
    private int saveState = 12;
    /**
     * Screen width read from preferences (default 200). applyDisplaySizes divides it among button
     * rows.
     */
    private float displayWidth;
    private boolean offsetMenuOpen = false;
    /**
     * Brush stroke width last sent to the view, derived from the brush seek bar.
     */
    private int pathSize;
    private String filePath;
    private SeekBar brushSeekBar;
    /**
     * Strength of the full-image effect, kept within 0 to 5 by stepEditLevel, which wraps at both
     * ends.
     */
    private int editLevel = 3;
    /**
     * Preference that makes the blur-size button count down (5, 4, … 1, then 5) instead of up.
     */
    private boolean blurDecreasing = false;
    /**
     * Static, so the rendered save image is shared by every instance. prepareAndSave recycles the
     * previous one before replacing it, and onDestroy recycles it.
     */
    public static Bitmap savedBitmap = null;
    public static boolean touches;
    private boolean straightLineMode = false;
    /**
     * Container that the GraffitiView is added to. setLayoutSize resizes it to the view's reported
     * size.
     */
    private RelativeLayout layout_edit;
    /**
     * Null until an image has been loaded, and set back to null by handleLoadFailure. Most
     * handlers check it before use, but some paths (setAdjustMenu, cancelSave, cancelFullEdit, the
     * save-panel buttons) dereference it directly.
     */
    private GraffitiView graffitiViewview;

    /**
     * Replaced on every onResume by loadFBInterstitialAd and destroyed in onDestroy.
     */
    private InterstitialAd interstitialAdFB;

    /**
     * Creates a new Facebook interstitial each time, destroying and replacing any earlier one.
     */
    private void loadFBInterstitialAd() {
        if (interstitialAdFB != null)
            interstitialAdFB.destroy();
        // The placement id comes from the fb_interstitial1 string resource. Each call makes a
        // fresh ad object with its own listener.
        interstitialAdFB = new InterstitialAd(this, getResources().getString(R.string.fb_interstitial1));
        InterstitialAdListener adListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // After a dismissal the next ad is preloaded. The pending show is cancelled and
                // adDismissed stops later resumes from scheduling another.
                interstitialAdFB.loadAd();
                handler.removeCallbacks(runnable);
                adDismissed = true;
            }

            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        };
        interstitialAdFB.setAdListener(adListener);
        interstitialAdFB.loadAd();
    }

    /**
     * Does nothing unless an ad has finished loading, so the delayed runnable quietly skips the
     * show when the request made in onResume has not completed.
     */
    private void showFBInterstitial(){
        if(interstitialAdFB != null && interstitialAdFB.isAdLoaded()){
            interstitialAdFB.show();
        }
    }

    /**
     * Marks a button as enabled or disabled by colour only. flag true clears the filter (normal
     * look), and false overlays black77 (greyed). Clicks still reach onClick either way, so
     * callers check the real condition separately.
     */
    private void tintImage(int view, boolean flag) {
        if (flag)
            ((ImageView) findViewById(view)).clearColorFilter();
        else
            ((ImageView) findViewById(view)).setColorFilter(ContextCompat.getColor(this, R.color.black77));
    }

    /**
     * Recycles only a bitmap that is non-null and not yet recycled, then requests a garbage
     * collection.
     */
    private void recycleBitmap(Bitmap bitmap){
        if(bitmap != null && !bitmap.isRecycled()){
            bitmap.recycle();
        }
        System.gc();
    }

    /**
     * Applies one width to every id in the list by reading, changing and writing back its
     * LayoutParams. An id listed twice is simply set twice.
     */
    private void setViewsWidth(ArrayList<Integer> ids, int width) {
        for (Integer views : ids) {
            ViewGroup.LayoutParams params = findViewById(views).getLayoutParams();
            params.width = width;
            findViewById(views).setLayoutParams(params);
        }
    }

    // Returns the text view id (no == 1) or the image view id of an effect type.
    private int effectViewId(int effectType, int no) {
        // Unknown codes fall back to the point-mosaic views. Traced: effectViewId(42, 2) hits case
        // 42 and returns img_effect_f_blur; effectViewId(99, 1) returns txt_effect_p_mosa.
        int default0 = R.id.img_effect_p_mosa;
        if (no == 1)
            default0 = R.id.txt_effect_p_mosa;
        switch (effectType) {
            case 33:
                if (no == 1)
                    return R.id.txt_effect_p_mosa;
                else
                    return R.id.img_effect_p_mosa;
            case 34:
                if (no == 1)
                    return R.id.txt_effect_p_mosa_tra;
                else
                    return R.id.img_effect_p_mosa_tra;
            case 36:
                if (no == 1)
                    return R.id.txt_effect_p_mosa2;
                else
                    return R.id.img_effect_p_mosa2;
            case 37:
                if (no == 1)
                    return R.id.txt_effect_p_mosa_hon;
                else
                    return R.id.img_effect_p_mosa_hon;
            case 32:
                if (no == 1)
                    return R.id.txt_effect_p_blur;
                else
                    return R.id.img_effect_p_blur;
            case 42:
                if (no == 1)
                    return R.id.txt_effect_f_blur;
                else
                    return R.id.img_effect_f_blur;
            case 46:
                if (no == 1)
                    return R.id.txt_effect_f_mosa2;
                else
                    return R.id.img_effect_f_mosa2;
            case 47:
                if (no == 1)
                    return R.id.txt_effect_f_mosa_hon;
                else
                    return R.id.img_effect_f_mosa_hon;
            case 43:
                if (no == 1)
                    return R.id.txt_effect_f_mosa;
                else
                    return R.id.img_effect_f_mosa;
            case 44:
                if (no == 1)
                    return R.id.txt_effect_f_mosa_tra;
                else
                    return R.id.img_effect_f_mosa_tra;
        }
        return default0;
    }

    /**
     * Does nothing when the same effect is picked again. Otherwise it moves the pink highlight,
     * asks the view to copy its layer back to the display, and then applies the new effect at the
     * current editLevel, so the preview is redrawn for the new choice.
     */
    private void setFullEffect(int effectType) {
        if (fullEffectType != effectType) {
            highlightEffect(fullEffectType, effectType);
            fullEffectType = effectType;
            graffitiViewview.copyLayerToDisplay();
            graffitiViewview.applyEffect(editLevel, fullEffectType);
        }
    }

    /**
     * Takes effect codes, not view ids. It clears the tint from the image of cancel and tints the
     * image of selected pink. When both codes map to the same view, the pink filter set last wins.
     */
    private void highlightEffect(int cancel, int selected) {
        effectViewId(cancel, 1);
        effectViewId(selected, 1);
        int cancelView = effectViewId(cancel, 2);
        int selectedView = effectViewId(selected, 2);
        ((ImageView) findViewById(cancelView)).clearColorFilter();
        ((ImageView) findViewById(selectedView)).setColorFilter(ContextCompat.getColor(this, R.color.pink));
    }

    /**
     * Handles a picture chosen later from the picker. An existing view is reused through
     * loadImage, and the brush, adjust and move state are reset with undo and redo greyed. The
     * first load builds the view here on the UI thread instead of through LoadImageTask. Any
     * exception prints the trace and reopens the picker; a null Uri does nothing.
     */
    private void loadGraffitiFromUri(Uri imageUri) {
        if (imageUri != null) {
            try {
                if (graffitiViewview != null) {
                    graffitiViewview.loadImage(imageUri);
                    resetAdjustState();
                    tintImage(R.id.img_back, false);
                    tintImage(R.id.img_forward, false);
                } else {
                    graffitiViewview = new GraffitiView(this, imageUri);
                    graffitiViewview.setBlurSize(blurLevel);
                    layout_edit.addView(graffitiViewview);
                    setLayoutSize((int) graffitiViewview.getViewW(), (int) graffitiViewview.getViewH());
                    graffitiViewview.invalidate();
                }
            } catch (Exception e) {
                e.printStackTrace();
                pickImage();
            }
        }
    }

    /**
     * Always closes the picker and returns to the main bottom menu, even when the same effect is
     * tapped again. The label under the blur-size button is set from the effect code, with 32
     * (point blur) as the default text.
     */
    private void setPointEffect(int effectType) {
        pointEffectMenu = false;
        if (pointEffectType != effectType) {
            graffitiViewview.setPointEdtTypeNo(effectType);
            highlightEffect(pointEffectType, effectType);
            pointEffectType = effectType;
        }
        switchBottomMenu(R.id.edit_bottom_main_edit);
        String str = getString(R.string.e_blursize);
        switch (effectType) {
            case 32:
                str = getString(R.string.e_blursize);
                break;
            case 33:
                str = getString(R.string.e_mosaic);
                break;
            case 34:
                str = getString(R.string.e_mosaic_tra);
                break;
            case 36:
                str = getString(R.string.e_mosaic2);
                break;
            case 37:
                str = getString(R.string.e_mosaic_hone);
                break;
        }
        ((TextView) findViewById(R.id.e_txt_blursize)).setText(str);
        // Choosing an effect also leaves move mode or the alternate pen type. For example, picking
        // 33 while editTypeActive is true clears the flag and calls setPenMode(false, 33),
        // restoring the blur-level icon.
        if (moveMode) {
            moveMode = false;
            graffitiViewview.setTouchMove(moveMode);
            setMoveMode(moveMode);
        } else if (editTypeActive) {
            editTypeActive = !editTypeActive;
            graffitiViewview.setPenMode(editTypeActive, editTypeActive ? 39 : pointEffectType);
            setEditTypeIcon(editTypeActive);
            setLevelIcon(R.id.img_blursize, blurLevel);
        }
    }

    private void setStraightLine(boolean straightLine) {
        this.straightLine = straightLine;
    }

    /**
     * The task is created and started here. A failure to start it shows the load-error toast and
     * opens the picker instead.
     */
    private void loadImageAsync(Uri imageUri) {
        if (imageUri != null) {
            try {
                new LoadImageTask(this).execute(imageUri);
            } catch (Exception e) {
                Aquick.showCenterToast(getApplicationContext(), getString(R.string.error_load_img_for_select));
                pickImage();
            }
        }
    }

    /**
     * Static and holding the activity only through a WeakReference, so the running task does not
     * keep a closed activity reachable. Every step re-reads the reference and does nothing once
     * the activity is gone or finishing.
     */
    public static class LoadImageTask extends AsyncTask<Uri, Integer, Long> {
        private WeakReference<EditAct> actRef;
        ProgressDialog progressDialog;

        LoadImageTask(EditAct activity) {
            actRef = new WeakReference<>(activity);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            onProgressTick(values);
        }

        /**
         * Progress hook with no body. Nothing in the shown code publishes progress.
         */
        protected void onProgressTick(Integer... values) {
        }

        @Override
        protected void onPreExecute() {
            EditAct activity = actRef.get();
            // The spinner is non-cancellable, so the user cannot dismiss it while the image is
            // decoding. Exceptions from showing it are swallowed and loading still proceeds.
            if (activity != null && !activity.isFinishing()) {
                try {
                    progressDialog = new ProgressDialog(activity, ProgressDialog.THEME_HOLO_LIGHT);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage(activity.getString(R.string.loading));
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
                // loading tells onImageLoadFailed that a failure during this load will be handled
                // by onImageReady rather than by closing the editor at once.
                activity.loading = true;
            }
        }

        @Override
        protected Long doInBackground(Uri... args) {
            return decodeImage(args);
        }

        /**
         * Runs on the background thread. It builds the GraffitiView from the first Uri and stores
         * it straight into the activity field, where onImageReady picks it up on the UI thread.
         * Always returns null, so the Long result carries no information.
         */
        protected Long decodeImage(Uri... args) {
            EditAct activity = actRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.graffitiViewview = new GraffitiView(activity, args[0]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Long result) {
            onImageReady(result);
        }

        /**
         * Runs on the UI thread after decoding. It attaches and sizes the view only when loadOk is
         * still true and a view was built. In every case where the activity is still alive, it
         * dismisses the spinner and clears loading.
         */
        protected void onImageReady(Long result) {
            EditAct activity = actRef.get();
            if (activity != null && !activity.isFinishing()) {
                // loadOk is cleared by onImageLoadFailed if the image could not be read. That case
                // goes to handleLoadFailure instead of attaching a view.
                if (!activity.loadOk) {
                    activity.handleLoadFailure();
                } else if (activity.graffitiViewview != null) {
                    activity.graffitiViewview.setBlurSize(activity.blurLevel);
                    activity.layout_edit.addView(activity.graffitiViewview);
                    activity.setLayoutSize(
                            (int) activity.graffitiViewview.getViewW(),
                            (int) activity.graffitiViewview.getViewH()
                    );
                    activity.graffitiViewview.invalidate();
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                activity.loading = false;
            }
        }
    }

    /**
     * Detaches drawables, backgrounds and listeners depth-first through a view tree so that the
     * views stop referencing bitmaps and the activity. ImageViews also lose their image and
     * content description; children are visited before the parent's listeners are cleared.
     */
    public static final void cleanupView(View view) {
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            imageView.setImageDrawable(null);
            imageView.setContentDescription(null);
        }
        view.setBackgroundDrawable(null);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++)
                cleanupView(viewGroup.getChildAt(i));
        }
        view.setOnClickListener(null);
        view.setOnLongClickListener(null);
        view.setOnKeyListener(null);
    }

    /**
     * The offset seek bar is moved to its midpoint the first time an offset type is chosen while
     * it sits at 0 (max 100 gives 50). The button id is looked up by name with a two-digit suffix:
     * no 2 gives offset_img_02 and no 12 gives offset_img_12.
     */
    private void setOffsetType(int no) {
        if (graffitiViewview != null)
            graffitiViewview.setOffsetType(no);
        SeekBar s = (SeekBar) findViewById(R.id.offset_seekbar);
        if (s.getProgress() == 0) {
            s.setProgress(s.getMax() / 2);
        }
        int i = getResources().getIdentifier("offset_img_" + (no < 10 ? "0" + no : no), "id", getPackageName());
        // selectedOffsetId holds the id of the highlighted offset button; only a change of
        // selection moves the pink tint.
        if (selectedOffsetId != i) {
            ((ImageView) findViewById(selectedOffsetId)).setColorFilter(ContextCompat.getColor(this, R.color.white));
            ((ImageView) findViewById(i)).setColorFilter(ContextCompat.getColor(this, R.color.pink));
            selectedOffsetId = i;
        }
    }

    /**
     * Looks the drawable up by name, so level 3 loads btn_level3. A level with no matching
     * drawable makes getIdentifier return 0, and getDrawable then throws
     * Resources.NotFoundException.
     */
    private void setLevelIcon(int view, int drawableNo) {
        ((ImageView) findViewById(view))
                .setImageDrawable(getResources()
                        .getDrawable(getResources()
                                .getIdentifier("btn_level" + drawableNo, "drawable", getPackageName())));
    }

    private void updateEditTypeText(boolean straightLineMode) {
        if (straightLineMode)
            ((TextView) findViewById(R.id.e_txt_edittype)).setText(getString(R.string.line_straight));
        else
            ((TextView) findViewById(R.id.e_txt_edittype)).setText(getString(R.string.line_freehand));
    }

    /**
     * Steps editLevel with wraparound in 0..5: from 5 a positive step gives 0, and from 0 a
     * negative step gives 5. A dir of 0 keeps the level but still re-applies the effect and
     * refreshes the icon.
     */
    private void stepEditLevel(int dir) {
        if (dir > 0) {
            if (editLevel == 5) {
                editLevel = 0;
            } else {
                editLevel++;
            }
        } else if (dir < 0) {
            if (editLevel == 0) {
                editLevel = 5;
            } else {
                editLevel--;
            }
        }
        graffitiViewview.applyEffect(editLevel, fullEffectType);
        setLevelIcon(R.id.edit_full_level, editLevel);
    }

    /**
     * Animates only a real change: VISIBLE is applied only to a GONE view and GONE only to a
     * VISIBLE one. An INVISIBLE view, or any other code, is left untouched, which keeps repeated
     * calls from replaying the slide animation.
     */
    private void animateVisibility(int menu, int code) {
        View view = findViewById(menu);
        if (code == View.VISIBLE) {
            if (view.getVisibility() == View.GONE) {
                view.setAnimation(AnimationUtils.loadAnimation(this, R.anim.y_in_animation));
                view.setVisibility(View.VISIBLE);
            }
        } else if (code == View.GONE) {
            if (view.getVisibility() == View.VISIBLE) {
                view.setAnimation(AnimationUtils.loadAnimation(this, R.anim.y_out_animation));
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows btn_type_off while the alternate pen type is active, and btn_type_on otherwise.
     */
    private void setEditTypeIcon(boolean value) {
        if (value)
            ((ImageView) findViewById(R.id.edit_type))
                    .setImageDrawable(getResources().getDrawable(R.drawable.btn_type_off));
        else
            ((ImageView) findViewById(R.id.edit_type))
                    .setImageDrawable(getResources().getDrawable(R.drawable.btn_type_on));
    }

    /**
     * Hides the menu recorded in topMenuId, shows menuId with the slide animation and records it.
     * The whole swap is skipped when menuId equals the current bottomMenuId.
     */
    private void switchTopMenu(int menuId) {
        if (bottomMenuId != menuId) {
            animateVisibility(topMenuId, View.GONE);
            animateVisibility(menuId, View.VISIBLE);
            topMenuId = menuId;
        }
    }

    /**
     * Updates only the move button's look, the bottom menu and the view's guide flag. Callers set
     * moveMode and call setTouchMove themselves before calling this.
     */
    private void setMoveMode(boolean move) {
        if (move) {
            ((ImageView) findViewById(R.id.edit_move)).setColorFilter(ContextCompat.getColor(this, R.color.pink));
            ((TextView) findViewById(R.id.e_txt_move)).setTextColor(ContextCompat.getColor(this, R.color.pink));
            switchBottomMenu(R.id.edit_bottom_move);
            if (graffitiViewview != null)
                graffitiViewview.setFlagGuide(false);
        } else {
            ((ImageView) findViewById(R.id.edit_move)).clearColorFilter();
            ((TextView) findViewById(R.id.e_txt_move)).setTextColor(ContextCompat.getColor(this, R.color.white));
            setEditTypeIcon(editTypeActive);
            switchBottomMenu(R.id.edit_bottom_main_edit);
            if (graffitiViewview != null)
                graffitiViewview.setFlagGuide(true);
        }
    }


    /**
     * Returns true only when the panel was open and has now been closed. onKeyDown relies on that
     * to consume the back key for this step.
     */
    private boolean closeAdjustMenu() {
        if (!adjustMenuOpen)
            return false;
        adjustMenuOpen = false;
        tintImage(R.id.img_adjust, !adjustMenuOpen);
        setAdjustMenu(adjustMenuOpen);
        return true;
    }

    /**
     * Swaps bottom menus with the slide animation and records the new one. Asking for the menu
     * already shown does nothing.
     */
    private void switchBottomMenu(int menuId) {
        if (bottomMenuId != menuId) {
            animateVisibility(bottomMenuId, View.GONE);
            animateVisibility(menuId, View.VISIBLE);
            bottomMenuId = menuId;
        }
    }

    /**
     * The brush seek bar is disabled while the adjust panel is open, so a drag there cannot change
     * the stroke width. graffitiViewview is dereferenced unconditionally, so callers must have
     * loaded an image.
     */
    private void setAdjustMenu(boolean open) {
        if (open) {
            animateVisibility(R.id.sub_menu_adjust, View.VISIBLE);
            ((ImageView) findViewById(R.id.img_adjust)).setColorFilter(ContextCompat.getColor(this, R.color.pink));
            ((TextView) findViewById(R.id.e_txt_adjust)).setTextColor(ContextCompat.getColor(this, R.color.pink));
        } else {
            animateVisibility(R.id.sub_menu_adjust, View.GONE);
            ((ImageView) findViewById(R.id.img_adjust)).clearColorFilter();
            ((TextView) findViewById(R.id.e_txt_adjust)).setTextColor(ContextCompat.getColor(this, R.color.white));
        }
        brushSeekBar.setEnabled(!open);
        graffitiViewview.setAdjustMenu(open);
    }

    /**
     * The five colour bars count as unchanged only when each sits at exactly max/2. With max 100,
     * all at 50 hides the comparison button, and any one at 51 shows it. The result is also
     * returned.
     */
    private boolean checkAdjustChanged() {
        boolean f = false;
        for (int i : new int[]{R.id.seekbar_bright, R.id.seekbar_contrast, R.id.seekbar_saturation, R.id.seekbar_warmth, R.id.seekbar_hue}) {
            if (((SeekBar) findViewById(i)).getProgress() != ((SeekBar) findViewById(i)).getMax() / 2)
                f = true;
        }
        setComparisonVisible(f);
        return f;
    }

    /**
     * The clear-all confirmation is offered only once an image has been loaded.
     */
    private void confirmClearAll() {
        if (graffitiViewview != null) {
            showConfirmDialog(23);
        }
    }

    /**
     * Builds a yes/no dialog for a mode code: 22 asks to leave the editor, 23 asks to clear all
     * edits, and 24 asks to abandon the save choice. Any other code would show a dialog with no
     * message or buttons. API 14 and later wrap the context in the device default dialog theme.
     */
    private void showConfirmDialog(final int mode) {
        android.app.AlertDialog.Builder dialog;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            dialog = new android.app.AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog));
        } else {
            dialog = new android.app.AlertDialog.Builder(this);
        }
        switch (mode) {
            case 22:
                dialog.setMessage(getString(R.string.really_tfinish));
                dialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        closeEditor();
                    }
                });
                dialog.setNegativeButton(getString(R.string.no), null);
                break;
            case 23:
                dialog.setMessage(getString(R.string.really_clearall));
                dialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing greys both undo and redo and resets the view. Each resetSeekBar
                        // call also reruns checkAdjustChanged, so the comparison button is hidden
                        // once the last bar is centred.
                        tintImage(R.id.img_back, false);
                        tintImage(R.id.img_forward, false);
                        graffitiViewview.resetAll();
                        resetSeekBar(R.id.seekbar_bright);
                        resetSeekBar(R.id.seekbar_contrast);
                        resetSeekBar(R.id.seekbar_saturation);
                        resetSeekBar(R.id.seekbar_warmth);
                        resetSeekBar(R.id.seekbar_hue);
                    }
                });
                dialog.setNegativeButton(getString(R.string.no), null);
                break;
            case 24:
                dialog.setMessage(getString(R.string.save_type_back_message));
                dialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelSave();
                    }
                });
                dialog.setNegativeButton(getString(R.string.no), null);
                break;
        }
        dialog.create();
        dialog.show();
    }

    /**
     * Shows or hides the hold-to-compare button.
     */
    private void setComparisonVisible(boolean isAdjust) {
        if (isAdjust)
            findViewById(R.id.adjust_comparison).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.adjust_comparison).setVisibility(View.GONE);
    }

    /**
     * Leaves the save-type panel and saves straight away. saveState becomes 13 before
     * prepareAndSave, which is the value onClick and onKeyDown test while a save is under way.
     */
    private void exitSaveSelect() {
        findViewById(R.id.edit_select_save).setVisibility(View.GONE);
        brushSeekBar.setEnabled(true);
        if (graffitiViewview != null)
            graffitiViewview.setFlagGuide(false);
        saveState = 13;
        prepareAndSave();
    }

    /**
     * Puts the editor back in plain editing (state 12) after a save that failed or was backed out
     * of. It tells the view that save time is over and restores its guide.
     */
    private void returnToEdit() {
        saveState = 12;
        if (graffitiViewview != null) {
            graffitiViewview.setSaveTime(false);
            graffitiViewview.setFlagGuide(true);
        }
    }

    /**
     * Backing out of the save-type panel without saving: it resets state to 12, hides the panel
     * and re-enables the brush bar.
     */
    private void cancelSave() {
        saveState = 12;
        findViewById(R.id.edit_select_save).setVisibility(View.GONE);
        brushSeekBar.setEnabled(true);
        graffitiViewview.setSaveTime(false);
    }

    /**
     * Discards the full-effect preview by reverting the view to its stored layer, then restores
     * the main menus.
     */
    private void cancelFullEdit() {
        fullEditMode = false;
        graffitiViewview.revertToLayer();
        restoreMainMenus();
    }

    /**
     * The bottom menu returns to the move bar when move mode was on before full edit, and to the
     * main edit bar otherwise.
     */
    private void restoreMainMenus() {
        switchTopMenu(R.id.edit_top_main_edit);
        switchBottomMenu(moveMode ? R.id.edit_bottom_move : R.id.edit_bottom_main_edit);
        graffitiViewview.setFlagGuide(true);
    }

    /**
     * The JPEG is built in memory at quality 100 before the path is chosen, and that path is also
     * stored through setImageUri. Any IOException escapes to prepareAndSave.
     */
    private void saveBitmapAndOpen() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        savedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        filePath = createSavePath();
        setImageUri(Uri.parse(filePath));
        // The file is opened in append mode; file names change every second, so normally a new
        // file is written. A failed write goes to prepareAndSave, and the result screen is not
        // opened.
        try (FileOutputStream fos = new FileOutputStream(filePath, true)) {
            fos.write(bos.toByteArray());
        }
        scanMediaFile(filePath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri uri = FileProvider.getUriForFile(EditAct.this,
                    "jalvorio.beautyblur.blurphoto.blureffect.provider", new File(filePath));
            Glob.mainimagestring = uri.toString();
        } else {
            Glob.mainimagestring = "file://" + Uri.parse(filePath);
        }
        startActivity(new Intent(EditAct.this, ASave.class));
        showAdmobInterstitial();
        finish();
    }

    private void setImageUri(Uri imageUri) {
        this.pickedUri = imageUri;
    }

    /**
     * Opens the system content picker for any image type. The result arrives in onActivityResult
     * under request code 112.
     */
    private void pickImage() {
        pickingImage = false;
        System.gc();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, 112);
    }

    /**
     * Puts the brush bar back to 25, which onProgressChanged turns into a stroke width of 50. It
     * also clears the adjust and move flags and their button looks when a new picture replaces the
     * old one.
     */
    private void resetAdjustState() {
        if (brushSeekBar != null)
            brushSeekBar.setProgress(25);
        if (adjustMenuOpen) {
            adjustMenuOpen = false;
            tintImage(R.id.img_adjust, !adjustMenuOpen);
        }
        if (moveMode) {
            moveMode = false;
            setMoveMode(false);
        }
    }

    /**
     * Releases and drops the partly built view, shows the load-error toast and lets the user pick
     * another picture.
     */
    private void handleLoadFailure() {
        if (graffitiViewview != null)
            graffitiViewview.release();
        graffitiViewview = null;
        Aquick.showCenterToast(getApplicationContext(), getString(R.string.error_load_img_for_select));
        pickImage();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 111 is accepted and ignored. 112 is the image picker started by pickImage. 222
        // is a result screen: its RESULT_OK closes the editor, and any other result reloads the
        // rating counters and returns to editing.
        switch (requestCode) {
            case 111:
                break;
            case 112:
                if (resultCode == android.app.Activity.RESULT_OK && data != null) {
                    Uri imageUri;
                    // When the picker returns no data Uri, the Uri stored under pictureUri in this
                    // activity's private preferences is used instead.
                    if (data.getData() != null)
                        imageUri = data.getData();
                    else
                        imageUri = Uri.parse(getPreferences(MODE_PRIVATE).getString("pictureUri", ""));
                    if (imageUri == null) {
                        showLoadErrorDialog();
                        return;
                    }
                    loadGraffitiFromUri(imageUri);
                } else if (resultCode == android.app.Activity.RESULT_CANCELED && graffitiViewview == null) {
                    closeEditor();
                }
                break;
            case 222:
                if (resultCode == android.app.Activity.RESULT_OK) {
                    closeEditor();
                } else {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                    try {
                        savedCount = pref.getInt(getString(R.string.set_saved_count), 0);
                        askRatings = pref.getBoolean(getString(R.string.set_ask_ratings), true);
                    } catch (Exception ignored) {
                    }
                    returnToEdit();
                }
                break;
        }
    }

    /**
     * Yes reopens the picker, and so does dismissing the dialog without a button. Only the cancel
     * button closes the editor.
     */
    private void showLoadErrorDialog() {
        android.app.AlertDialog.Builder dialog;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            dialog = new android.app.AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog));
        } else {
            dialog = new android.app.AlertDialog.Builder(this);
        }
        dialog.setMessage(getString(R.string.error_load_img_for_select));
        dialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                pickImage();
            }
        });
        dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                closeEditor();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface paramDialogInterface) {
                pickImage();
            }
        });
        dialog.create();
        dialog.show();
    }

    /**
     * Single exit point used by dialogs and error paths.
     */
    private void closeEditor() {
        finish();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // While a save is in progress (state 13 or 14), only the save-panel buttons act.
        // t_save_type_back and t_save_type02_d reset the view's transform before saving,
        // t_save_type01_d saves with the current transform, and the other ids are no-ops.
        if (saveState == 14 || saveState == 13) {
            switch (id) {
                case R.id.save_type_back:
                    break;
                case R.id.save_type01:
                    break;
                case R.id.save_type02:
                    break;
                case R.id.t_save_type_back:
                    graffitiViewview.restoreDefaultTransform();
                    exitSaveSelect();
                    break;
                case R.id.t_save_type01:
                    break;
                case R.id.t_save_type02:
                    break;
                case R.id.t_save_type01_d:
                    exitSaveSelect();
                    break;
                case R.id.t_save_type02_d:
                    graffitiViewview.restoreDefaultTransform();
                    exitSaveSelect();
                    break;
            }
        } else {
            // With the point-effect picker open, only the five point-effect images get through to
            // the switch. Any other tap falls to the final else branch, which closes the picker
            // and restores the main menus.
            if (id == R.id.img_effect_p_blur ||
                    id == R.id.img_effect_p_mosa ||
                    id == R.id.img_effect_p_mosa2 ||
                    id == R.id.img_effect_p_mosa_tra ||
                    id == R.id.img_effect_p_mosa_hon ||
                    !pointEffectMenu) {
                switch (id) {
                    // Toggling the adjust panel first leaves move mode, because the panel and move
                    // mode are not shown together.
                    case R.id.img_adjust:
                        if (graffitiViewview != null) {
                            if (moveMode) {
                                moveMode = false;
                                graffitiViewview.setTouchMove(moveMode);
                                setMoveMode(moveMode);
                            }
                            adjustMenuOpen = !adjustMenuOpen;
                            tintImage(R.id.img_adjust, !adjustMenuOpen);
                            setAdjustMenu(adjustMenuOpen);
                        }
                        break;
                    case R.id.adjust_gone:
                        closeAdjustMenu();
                        break;
                    // Tells the view it is save time and closes the adjust panel. If the view
                    // reports changes, the save-type panel is shown (state 14) with the brush bar
                    // disabled; otherwise saving starts immediately through exitSaveSelect.
                    case R.id.img_save:
                        if (graffitiViewview != null) {
                            graffitiViewview.setSaveTime(true);
                            closeAdjustMenu();
                            if (graffitiViewview.hasChanges()) {
                                saveState = 14;
                                findViewById(R.id.edit_select_save).setVisibility(View.VISIBLE);
                                brushSeekBar.setEnabled(false);
                            } else
                                exitSaveSelect();
                        }
                        break;
                    case R.id.edit_move:
                        if (graffitiViewview != null) {
                            closeAdjustMenu();
                            moveMode = !moveMode;
                            graffitiViewview.setTouchMove(moveMode);
                            setMoveMode(moveMode);
                        }
                        break;
                    case R.id.img_offset:
                        if (moveMode) {
                            moveMode = false;
                            graffitiViewview.setTouchMove(moveMode);
                            setMoveMode(moveMode);
                        }
                        closeAdjustMenu();
                        setOffsetMenu(true);
                        break;
                    // While move mode is on, a tap only leaves move mode and keeps the pen type.
                    // Otherwise it flips the pen type, and the blur-size icon shows level 0 for
                    // the alternate type or blurLevel for the normal one.
                    case R.id.edit_type:
                        if (graffitiViewview != null && !adjustMenuOpen) {
                            if (moveMode) {
                                moveMode = false;
                                graffitiViewview.setTouchMove(moveMode);
                                setMoveMode(moveMode);
                            } else {
                                editTypeActive = !editTypeActive;
                                graffitiViewview.setPenMode(editTypeActive, editTypeActive ? 39 : pointEffectType);
                                setEditTypeIcon(editTypeActive);
                                if (editTypeActive) {
                                    setLevelIcon(R.id.img_blursize, 0);
                                } else {
                                    setLevelIcon(R.id.img_blursize, blurLevel);
                                }
                            }
                        }
                        break;
                    case R.id.img_blursize:
                        if (graffitiViewview != null && !adjustMenuOpen) {
                            // Drops the view unless the package name has the expected part.
                            if (!getPackageName().substring(6, 15).equals(".photo.ca")) {
                                graffitiViewview = null;
                                return;
                            }
                            // When the alternate pen type or move mode is on, the tap returns to
                            // the normal pen with the current point effect instead of changing the
                            // level.
                            if (editTypeActive || moveMode) {
                                if (moveMode) {
                                    moveMode = false;
                                    graffitiViewview.setTouchMove(moveMode);
                                    setMoveMode(moveMode);
                                }
                                editTypeActive = false;
                                graffitiViewview.setPenMode(editTypeActive, editTypeActive ? 39 : pointEffectType);
                                setEditTypeIcon(editTypeActive);
                                if (editTypeActive) {
                                    setLevelIcon(R.id.img_blursize, 0);
                                } else {
                                    setLevelIcon(R.id.img_blursize, blurLevel);
                                }
                            } else {
                                // Cycles blurLevel through 1..5 in the preferred direction.
                                // Counting up, 5 wraps to 1; counting down, 1 wraps to 5.
                                if (blurDecreasing) {
                                    blurLevel--;
                                    if (blurLevel < 1)
                                        blurLevel = 5;
                                } else {
                                    blurLevel++;
                                    if (blurLevel > 5)
                                        blurLevel = 1;
                                }

                                graffitiViewview.setBlurSize(blurLevel);
                                setLevelIcon(R.id.img_blursize, blurLevel);
                            }
                        }
                        break;
                    case R.id.img_menu:
                        if (graffitiViewview != null)
                            if (!adjustMenuOpen) {
                                pointEffectMenu = true;
                                switchBottomMenu(R.id.edit_bottom_menu_pointeffect_type);
                            }
                        break;
                    case R.id.img_clear:
                        if (graffitiViewview != null) {
                            closeAdjustMenu();
                            confirmClearAll();
                        }
                        break;
                    case R.id.img_fulledit:
                        if (graffitiViewview != null) {
                            if (moveMode) {
                                moveMode = false;
                                graffitiViewview.setTouchMove(moveMode);
                                setMoveMode(moveMode);
                            }
                            closeAdjustMenu();
                            fullEditMode = true;
                            switchTopMenu(R.id.edit_top_full_edit);
                            switchBottomMenu(R.id.edit_bottom_full_edit);
                            graffitiViewview.setFlagGuide(false);
                            graffitiViewview.backupDisplay();
                            graffitiViewview.applyEffect(editLevel, fullEffectType);
                        }
                        break;
                    case R.id.img_back:
                        // Undo runs only while the undo count is below the history size, and redo
                        // runs only while the undo count is above 0. The work is done in
                        // UndoRedoTask with argument 0 for undo and 1 for redo.
                        if (graffitiViewview != null && !adjustMenuOpen) {
                            if (graffitiViewview.getUndoCount() < graffitiViewview.getListSize()) {
                                new UndoRedoTask(this, this).execute(0);
                            }
                        }
                        break;
                    case R.id.img_forward:
                        if (graffitiViewview != null && !adjustMenuOpen) {
                            if (graffitiViewview.getUndoCount() > 0) {
                                new UndoRedoTask(this, this).execute(1);
                            }
                        }
                        break;
                    case R.id.e_txt_fulledit:
                        break;
                    case R.id.e_txt_clear:
                        break;
                    case R.id.e_txt_adjust:
                        break;
                    case R.id.e_txt_offset:
                        break;
                    case R.id.e_txt_move:
                        break;
                    case R.id.e_txt_save:
                        break;
                    // Each tap scales the picture by 1.2 to zoom in or 0.8 to zoom out. These are
                    // multiplicative, so one of each leaves it at 0.96 of the previous size.
                    case R.id.move_btn_zoom_in:
                        if (graffitiViewview != null)
                            graffitiViewview.setMoveZoom(1.2f);
                        break;
                    case R.id.move_btn_zoom_out:
                        if (graffitiViewview != null)
                            graffitiViewview.setMoveZoom(0.8f);
                        break;
                    case R.id.move_btn_center_up:
                        if (graffitiViewview != null)
                            graffitiViewview.restoreSavedTransform();
                        break;
                    case R.id.move_btn_angle:
                        if (graffitiViewview != null)
                            graffitiViewview.rotateImage();
                        break;
                    case R.id.move_btn_close:
                        if (graffitiViewview != null) {
                            moveMode = false;
                            graffitiViewview.setTouchMove(moveMode);
                            setMoveMode(moveMode);
                        }
                        break;
                    case R.id.offset_img_00:
                        setOffsetType(0);
                        break;
                    case R.id.offset_img_01:
                        setOffsetType(1);
                        break;
                    case R.id.offset_img_02:
                        setOffsetType(2);
                        break;
                    // Tapping the level icon also steps the full-effect level up, the same as the
                    // plus button.
                    case R.id.edit_full_level:
                        if (graffitiViewview != null)
                            stepEditLevel(1);
                        break;
                    // Commits the previewed full effect to the view's history as an operation of
                    // fullEffectType at editLevel. Undo is then enabled and redo greyed.
                    case R.id.img_full_fix:
                        if (graffitiViewview != null) {
                            fullEditMode = false;
                            restoreMainMenus();
                            graffitiViewview.addOperation(fullEffectType, editLevel);
                            tintImage(R.id.img_back, true);
                            tintImage(R.id.img_forward, false);
                        }
                        break;
                    case R.id.img_full_plus:
                        if (graffitiViewview != null)
                            stepEditLevel(1);
                        break;
                    case R.id.img_full_cancel:
                        if (graffitiViewview != null)
                            cancelFullEdit();
                        break;
                    case R.id.img_full_minus:
                        if (graffitiViewview != null)
                            stepEditLevel(-1);
                        break;
                    // The effect images in the full-edit bar do nothing when tapped. Only their
                    // text labels select the effect.
                    case R.id.img_effect_f_blur:
                        break;
                    case R.id.txt_effect_f_blur:
                        if (graffitiViewview != null) {
                            setFullEffect(42);
                        }
                        break;
                    case R.id.img_effect_f_mosa_tra:
                        break;
                    case R.id.txt_effect_f_mosa_tra:
                        if (graffitiViewview != null)
                            setFullEffect(44);
                        break;
                    case R.id.img_effect_f_mosa2:
                        break;
                    case R.id.txt_effect_f_mosa2:
                        if (graffitiViewview != null)
                            setFullEffect(46);
                        break;
                    case R.id.img_effect_f_mosa_hon:
                        break;
                    case R.id.txt_effect_f_mosa_hon:
                        if (graffitiViewview != null)
                            setFullEffect(47);
                        break;
                    case R.id.img_effect_f_mosa:
                        break;
                    case R.id.txt_effect_f_mosa:
                        if (graffitiViewview != null)
                            setFullEffect(43);
                        break;
                    case R.id.img_effect_p_mosa_tra:
                        if (graffitiViewview != null)
                            setPointEffect(34);
                        break;
                    case R.id.img_effect_p_mosa2:
                        if (graffitiViewview != null)
                            setPointEffect(36);
                        break;
                    case R.id.img_effect_p_mosa_hon:
                        if (graffitiViewview != null)
                            setPointEffect(37);
                        break;
                    case R.id.img_effect_p_mosa:
                        if (graffitiViewview != null)
                            setPointEffect(33);
                        break;
                    case R.id.img_effect_p_blur:
                        if (graffitiViewview != null) {
                            setPointEffect(32);
                        }
                        break;
                    case R.id.img_cancel_bright:
                        resetSeekBar(R.id.seekbar_bright);
                        break;
                    case R.id.img_cancel_saturation:
                        resetSeekBar(R.id.seekbar_saturation);
                        break;
                    case R.id.img_cancel_contrast:
                        resetSeekBar(R.id.seekbar_contrast);
                        break;
                    case R.id.img_cancel_warmth:
                        resetSeekBar(R.id.seekbar_warmth);
                        break;
                    case R.id.img_cancel_hue:
                        resetSeekBar(R.id.seekbar_hue);
                        break;
                }
            } else {
                // Any tap outside the point-effect images while the picker is open lands here and
                // closes the picker without changing the effect.
                switchTopMenu(R.id.edit_top_main_edit);
                switchBottomMenu(R.id.edit_bottom_main_edit);
                if (graffitiViewview != null) {

                    graffitiViewview.setFlagGuide(true);
                }
                pointEffectMenu = false;
            }
        }
    }

    /**
     * Changing the progress programmatically still fires the bar's onProgressChanged, so the view
     * receives the centred value. The check afterwards updates the comparison button.
     */
    public void resetSeekBar(int seek) {
        ((SeekBar) findViewById(seek)).setProgress(((SeekBar) findViewById(seek)).getMax() / 2);
        checkAdjustChanged();
    }

    /**
     * Sizes the container to the given pixel size, taken from the view's reported width and height
     * after a load.
     */
    public void setLayoutSize(int width, int height) {
        ViewGroup.LayoutParams params = layout_edit.getLayoutParams();
        params.width = width;
        params.height = height;
        layout_edit.setLayoutParams(params);
    }

    /**
     * With canUndo, as after a new step, undo is shown active and redo inactive; otherwise undo is
     * greyed.
     */
    public void updateUndoButtons(boolean canUndo) {
        if (!canUndo) {
            tintImage(R.id.img_back, false);
        } else {
            tintImage(R.id.img_back, true);
            tintImage(R.id.img_forward, false);
        }
    }

    /**
     * While a colour bar is dragged, the other four rows become INVISIBLE, which keeps their space
     * so the layout does not shift. The dragged row's background is made transparent. Releasing
     * restores the rows and the adjust_bg colour.
     */
    public void highlightSeekLayout(boolean highlight, int selectedLayout) {
        for (int id : new int[]{R.id.layout_seek_bright, R.id.layout_seek_contrast,
                R.id.layout_seek_saturation, R.id.layout_seek_warmth, R.id.layout_seek_hue}) {
            if (id != selectedLayout) {
                if (highlight)
                    findViewById(id).setVisibility(View.INVISIBLE);
                else
                    findViewById(id).setVisibility(View.VISIBLE);
            }
        }
        if (highlight)
            findViewById(selectedLayout).setBackgroundColor(0x00000000);
        else
            findViewById(selectedLayout).setBackgroundColor(ContextCompat.getColor(this, R.color.adjust_bg));
    }

    /**
     * Builds the AdMob interstitial for the interstitial_full_screen unit without loading or
     * showing it. Its listener requests a new ad each time one is closed, so a later show has one
     * ready.
     */
    private com.google.android.gms.ads.InterstitialAd showAdmobFullAd() {
        com.google.android.gms.ads.InterstitialAd ad = new com.google.android.gms.ads.InterstitialAd(EditAct.this);
        ad.setAdUnitId(getString(R.string.interstitial_full_screen));
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClosed() {
                loadAdmobAd();
            }
        });
        return ad;
    }

    /**
     * Requires mInterstitialAdMob to be set, which onCreate does just before the first call.
     */
    private void loadAdmobAd(){
        mInterstitialAdMob.loadAd(new AdRequest.Builder().build());
    }

    private void showAdmobInterstitial(){
        if(mInterstitialAdMob != null && mInterstitialAdMob.isLoaded()){
            mInterstitialAdMob.show();
        }
    }

    /**
     * Created once in onCreate and shown after a successful save.
     */
    private com.google.android.gms.ads.InterstitialAd mInterstitialAdMob;

    /**
     * Order matters: the layout is inflated before bind looks up views, the menu ids are recorded
     * before any switch call, and sizing runs after bind.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aedit);

        mInterstitialAdMob = showAdmobFullAd();
        loadAdmobAd();

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The Uri stored in preferences overrides Glob.uri, with setvalue_no_uri as the default.
        // Parsing failures keep Glob.uri.
        imageUri = Glob.uri;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            imageUri = Uri.parse(pref.getString(getString(R.string.set_img_uri), getString(R.string.setvalue_no_uri)));
        } catch (Exception ignored) {
        }
        // A picture shared into the app (AEditTop) comes as the FromGallery extra and is loaded.
        Uri fromGallery = getIntent().getParcelableExtra("FromGallery");
        if (fromGallery != null)
            imageUri = Glob.uri = fromGallery;
        // Missing or mistyped preference entries keep the defaults: blur 3, count 0, ask ratings
        // true, counting up.
        try {
            blurLevel = pref.getInt(getString(R.string.set_blur_level), 3);
            savedCount = pref.getInt(getString(R.string.set_saved_count), 0);
            askRatings = pref.getBoolean(getString(R.string.set_ask_ratings), true);
            blurDecreasing = pref.getBoolean(getString(R.string.set_blur_dec_order), false);
        } catch (Exception ignored) {
        }
        // Outside the Japanese locale the rating prompt is switched off and the choice is saved,
        // so this runs once per install.
        if (askRatings && !Locale.getDefault().equals(Locale.JAPAN)) {
            askRatings = false;
            try {
                SharedPreferences.Editor e = pref.edit();
                e.putBoolean(getString(R.string.set_ask_ratings), askRatings);
                e.apply();
            } catch (Exception ignored) {
            }
        }
        bind();
        topMenuId = R.id.edit_top_main_edit;
        bottomMenuId = R.id.edit_bottom_main_edit;

        applyDisplaySizes();
        // The check uses imageUri, but the task is started with Glob.uri. When no picture is
        // known, the user gets the error toast and the picker.
        if (imageUri != null && !imageUri.toString().equals(getString(R.string.setvalue_no_uri)))
            loadImageAsync(Glob.uri);
        else {
            if (graffitiViewview == null) {
                System.gc();
                Aquick.showCenterToast(getApplicationContext(), getString(R.string.error_load_img_for_select));
                pickImage();
            }
        }
    }

    /**
     * Sizes the button rows from displayWidth. For example, with 200 the move and effect rows get
     * 40 each (width/5) and the main row gets 33 each (width/6).
     */
    public void applyDisplaySizes() {
        Resources r = getResources();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        displayWidth = pref.getInt(r.getString(R.string.set_disp_width), 200);
        ArrayList<Integer> al = new ArrayList<>();
        al.add(R.id.move_btn_zoom_in);
        al.add(R.id.move_btn_zoom_out);
        al.add(R.id.move_btn_angle);
        al.add(R.id.move_btn_center_up);
        al.add(R.id.move_btn_close);
        al.add(R.id.move_txt_zoom_in);
        al.add(R.id.move_txt_zoom_out);
        al.add(R.id.move_txt_angle);
        al.add(R.id.move_txt_center_up);
        al.add(R.id.move_txt_close);
        setViewsWidth(al, (int) (displayWidth / 5));

        al.clear();
        al.add(R.id.img_effect_p_blur);
        al.add(R.id.img_effect_p_mosa);
        al.add(R.id.img_effect_p_mosa2);
        al.add(R.id.img_effect_p_mosa_tra);
        al.add(R.id.img_effect_p_mosa_hon);
        al.add(R.id.txt_effect_p_blur);
        al.add(R.id.txt_effect_p_mosa);
        al.add(R.id.txt_effect_p_mosa2);
        al.add(R.id.txt_effect_p_mosa_tra);
        al.add(R.id.txt_effect_p_mosa_hon);
        setViewsWidth(al, (int) (displayWidth / 5));

        al.clear();
        al.add(R.id.img_full_cancel);
        al.add(R.id.img_full_plus);
        al.add(R.id.edit_full_level);
        al.add(R.id.img_full_minus);
        al.add(R.id.img_full_fix);
        al.add(R.id.e_txt_full_cancel);
        al.add(R.id.e_txt_full_plus);
        al.add(R.id.e_txt_full_fix);
        al.add(R.id.e_txt_full_minus);
        al.add(R.id.e_txt_full_fix);
        setViewsWidth(al, (int) (displayWidth / 5));

        al.clear();
        al.add(R.id.img_effect_f_blur);
        al.add(R.id.img_effect_f_mosa);
        al.add(R.id.img_effect_f_mosa2);
        al.add(R.id.img_effect_f_mosa_tra);
        al.add(R.id.img_effect_f_mosa_hon);
        al.add(R.id.txt_effect_f_blur);
        al.add(R.id.txt_effect_f_mosa);
        al.add(R.id.txt_effect_f_mosa2);
        al.add(R.id.txt_effect_f_mosa_tra);
        al.add(R.id.txt_effect_f_mosa_hon);
        setViewsWidth(al, (int) (displayWidth / 5));

        al.clear();
        al.add(R.id.img_fulledit);
        al.add(R.id.img_offset);
        al.add(R.id.img_clear);
        al.add(R.id.img_adjust);
        al.add(R.id.edit_move);
        al.add(R.id.img_save);
        al.add(R.id.e_txt_fulledit);
        al.add(R.id.e_txt_offset);
        al.add(R.id.e_txt_clear);
        al.add(R.id.e_txt_adjust);
        al.add(R.id.e_txt_move);
        al.add(R.id.e_txt_save);
        setViewsWidth(al, (int) (displayWidth / 6));

        al.clear();
        al.add(R.id.offset_img_00);
        al.add(R.id.offset_img_01);
        al.add(R.id.offset_img_02);
        al.add(R.id.e_txt_blursize);
        al.add(R.id.e_txt_blursize);
        al.add(R.id.e_txt_blursize);
        // The offset buttons take a sixth each, and the offset bar takes the rest after three of
        // them. With 200 each button is 33 and the bar is 200 − 3 × 33.33 = 100.
        float editBottomButtonWidth = displayWidth / 6.0f;
        setViewsWidth(al, (int) editBottomButtonWidth);
        SeekBar sb = findViewById(R.id.offset_seekbar);
        ViewGroup.LayoutParams params = sb.getLayoutParams();
        params.width = (int) (displayWidth - editBottomButtonWidth * 3);
        sb.setLayoutParams(params);

        al.clear();
        al.add(R.id.img_blursize);
        al.add(R.id.img_back);
        al.add(R.id.img_forward);
        al.add(R.id.img_menu);
        al.add(R.id.e_txt_blursize);
        al.add(R.id.e_txt_back);
        al.add(R.id.e_txt_forward);
        al.add(R.id.e_txt_menu);
        // The remaining width, after the blur button, the brush bar and ten standard margins, is
        // split four ways. With 1080 px and dimensions 100, 400 and 10, that is (1080 − 600) / 4 =
        // 120.
        float edb = r.getDimension(R.dimen.blurbtn_size)
                + r.getDimension(R.dimen.seek_width)
                + r.getDimension(R.dimen.standard) * 10.0f;
        edb = (displayWidth - edb) / 4.0f;
        setViewsWidth(al, (int) edb);
    }

    /**
     * Connects every tappable view to this activity. Undo and redo start greyed, offset 00 is
     * highlighted, and the seek bars get listeners that forward values to the view whenever one is
     * loaded.
     */
    private void bind() {

        layout_edit = findViewById(R.id.layout_edit);
        findViewById(R.id.img_fulledit).setOnClickListener(this);
        findViewById(R.id.img_save).setOnClickListener(this);
        findViewById(R.id.img_clear).setOnClickListener(this);
        findViewById(R.id.img_adjust).setOnClickListener(this);
        findViewById(R.id.img_offset).setOnClickListener(this);
        findViewById(R.id.e_txt_fulledit).setOnClickListener(this);
        findViewById(R.id.e_txt_save).setOnClickListener(this);
        findViewById(R.id.e_txt_clear).setOnClickListener(this);
        findViewById(R.id.e_txt_adjust).setOnClickListener(this);
        findViewById(R.id.e_txt_offset).setOnClickListener(this);
        findViewById(R.id.save_type01).setOnClickListener(this);
        findViewById(R.id.save_type02).setOnClickListener(this);
        findViewById(R.id.save_type_back).setOnClickListener(this);
        findViewById(R.id.t_save_type01).setOnClickListener(this);
        findViewById(R.id.t_save_type02).setOnClickListener(this);
        findViewById(R.id.t_save_type01_d).setOnClickListener(this);
        findViewById(R.id.t_save_type02_d).setOnClickListener(this);
        findViewById(R.id.t_save_type_back).setOnClickListener(this);
        findViewById(R.id.img_blursize).setOnClickListener(this);
        findViewById(R.id.img_back).setOnClickListener(this);
        ((ImageView) findViewById(R.id.img_back)).setColorFilter(ContextCompat.getColor(this, R.color.black77));
        findViewById(R.id.img_forward).setOnClickListener(this);
        ((ImageView) findViewById(R.id.img_forward)).setColorFilter(ContextCompat.getColor(this, R.color.black77));
        findViewById(R.id.img_menu).setOnClickListener(this);
        setLevelIcon(R.id.img_blursize, blurLevel);
        findViewById(R.id.img_effect_p_blur).setOnClickListener(this);
        findViewById(R.id.img_effect_p_mosa).setOnClickListener(this);
        findViewById(R.id.img_effect_p_mosa2).setOnClickListener(this);
        findViewById(R.id.img_effect_p_mosa_tra).setOnClickListener(this);
        findViewById(R.id.img_effect_p_mosa_hon).setOnClickListener(this);
        findViewById(R.id.img_effect_f_blur).setOnClickListener(this);
        findViewById(R.id.img_effect_f_mosa).setOnClickListener(this);
        findViewById(R.id.img_effect_f_mosa2).setOnClickListener(this);
        findViewById(R.id.img_effect_f_mosa_tra).setOnClickListener(this);
        findViewById(R.id.img_effect_f_mosa_hon).setOnClickListener(this);
        findViewById(R.id.img_full_fix).setOnClickListener(this);
        findViewById(R.id.img_full_plus).setOnClickListener(this);
        findViewById(R.id.img_full_cancel).setOnClickListener(this);
        findViewById(R.id.img_full_minus).setOnClickListener(this);
        findViewById(R.id.txt_effect_f_blur).setOnClickListener(this);
        findViewById(R.id.txt_effect_f_mosa).setOnClickListener(this);
        findViewById(R.id.txt_effect_f_mosa2).setOnClickListener(this);
        findViewById(R.id.txt_effect_f_mosa_tra).setOnClickListener(this);
        findViewById(R.id.txt_effect_f_mosa_hon).setOnClickListener(this);
        findViewById(R.id.edit_full_level).setOnClickListener(this);
        findViewById(R.id.move_btn_zoom_in).setOnClickListener(this);
        findViewById(R.id.move_btn_zoom_out).setOnClickListener(this);
        findViewById(R.id.move_btn_center_up).setOnClickListener(this);
        findViewById(R.id.move_btn_angle).setOnClickListener(this);
        findViewById(R.id.move_btn_close).setOnClickListener(this);
        selectedOffsetId = R.id.offset_img_00;
        findViewById(R.id.offset_img_00).setOnClickListener(this);
        findViewById(R.id.offset_img_01).setOnClickListener(this);
        findViewById(R.id.offset_img_02).setOnClickListener(this);
        ((ImageView) findViewById(selectedOffsetId)).setColorFilter(ContextCompat.getColor(this, R.color.pink));
        // Default effects are point blur (32) and full blur (42). highlightEffect is called with
        // the mosaic types as the "previous" selection so the initial tint is cleared from those
        // images.
        pointEffectType = 32;
        fullEffectType = 42;
        highlightEffect(33, pointEffectType);
        highlightEffect(43, fullEffectType);
        findViewById(R.id.edit_type).setOnLongClickListener(this);
        findViewById(R.id.edit_type).setOnClickListener(this);
        findViewById(R.id.edit_move).setOnClickListener(this);
        brushSeekBar = (SeekBar) findViewById(R.id.amain_seekbar);
        brushSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps brush progress to stroke width, doubling it but never letting it reach 0:
                // progress 0 gives 1, 1 gives 2, and 25 gives 50.
                if (progress == 0)
                    pathSize = 1;
                else
                    pathSize = progress * 2;
                if (graffitiViewview != null)
                    graffitiViewview.setPathSize(pathSize);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        ((SeekBar) findViewById(R.id.offset_seekbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Remembers the last doubled offset so the same value can be sent again when the drag
            // stops. Progress 30 sends 60.
            int offsetValue = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                offsetValue = progress * 2;
                if (graffitiViewview != null)
                    graffitiViewview.setOffset(offsetValue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (graffitiViewview != null)
                    graffitiViewview.setOffset(offsetValue);
            }
        });
        findViewById(R.id.img_cancel_bright).setOnClickListener(this);
        findViewById(R.id.img_cancel_saturation).setOnClickListener(this);
        findViewById(R.id.img_cancel_contrast).setOnClickListener(this);
        findViewById(R.id.img_cancel_hue).setOnClickListener(this);
        findViewById(R.id.img_cancel_warmth).setOnClickListener(this);
        findViewById(R.id.adjust_gone).setOnClickListener(this);
        ((ImageView) findViewById(R.id.adjust_comparison)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Holding the comparison button shows the unedited picture and releasing it
                // returns to the edit. Returning true consumes the touch, so the ACTION_UP that
                // ends the preview is delivered here.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (graffitiViewview != null)
                        graffitiViewview.setFlag_seeOriginal(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (graffitiViewview != null)
                        graffitiViewview.setFlag_seeOriginal(false);
                }
                return true;
            }
        });
        ((SeekBar) findViewById(R.id.seekbar_bright))
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                        // Brightness is sent relative to the bar's middle: progress 50 sends 0, 80
                        // sends 30 and 20 sends −30.
                        if (graffitiViewview != null)
                            graffitiViewview.setBrightPaint(value - 50);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        highlightSeekLayout(true, R.id.layout_seek_bright);
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        checkAdjustChanged();
                        highlightSeekLayout(false, R.id.layout_seek_bright);
                    }
                });
        ((SeekBar) findViewById(R.id.seekbar_contrast))
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                        // Contrast and saturation are sent as raw progress, with no offset.
                        if (graffitiViewview != null)
                            graffitiViewview.setContrast(value);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        highlightSeekLayout(true, R.id.layout_seek_contrast);
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        checkAdjustChanged();
                        highlightSeekLayout(false, R.id.layout_seek_contrast);
                    }
                });
        ((SeekBar) findViewById(R.id.seekbar_saturation))
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                        if (graffitiViewview != null)
                            graffitiViewview.setSaturation(value);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        highlightSeekLayout(true, R.id.layout_seek_saturation);
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        checkAdjustChanged();
                        highlightSeekLayout(false, R.id.layout_seek_saturation);
                    }
                });
        ((SeekBar) findViewById(R.id.seekbar_warmth))
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                        if (graffitiViewview != null) {
                            // A warmth of 0 is raised to 1 before it is sent, so the view never
                            // receives 0 from this bar.
                            if (value == 0)
                                value = 1;
                            graffitiViewview.setWarmth(value);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        highlightSeekLayout(true, R.id.layout_seek_warmth);
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        checkAdjustChanged();
                        highlightSeekLayout(false, R.id.layout_seek_warmth);
                    }
                });
        ((SeekBar) findViewById(R.id.seekbar_hue))
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                        // Hue is centred at 180: progress 180 sends 0, and 0 sends −180.
                        if (graffitiViewview != null)
                            graffitiViewview.setHue(value - 180);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        highlightSeekLayout(true, R.id.layout_seek_hue);
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        checkAdjustChanged();
                        highlightSeekLayout(false, R.id.layout_seek_hue);
                    }
                });
    }

    /**
     * Marks the image as not loaded; closes the editor unless loading is still in progress.
     */
    public void onImageLoadFailed() {
        this.loadOk = false;
        if (!loading) {
            Aquick.showCenterToast(getApplicationContext(), getString(R.string.error_load_img_for_top));
            closeEditor();
        }
    }

    /**
     * Used by the back key. It only switches menus when the picker is actually open.
     */
    public void exitPointEffectMenu() {
        if (pointEffectMenu) {
            switchBottomMenu(R.id.edit_bottom_main_edit);
            pointEffectMenu = false;
        }
    }

    /**
     * Opening swaps the current top menu for the offset bar and tells the view it is in offset
     * mode. Closing swaps them back, using topMenuId for the menu to restore.
     */
    public void setOffsetMenu(boolean b) {
        offsetMenuOpen = b;
        if (b) {
            if (graffitiViewview != null) {
                graffitiViewview.setOffsetMenuTime(true);
            }
            animateVisibility(R.id.edit_top_offset, View.VISIBLE);
            animateVisibility(topMenuId, View.GONE);

        } else {
            animateVisibility(R.id.edit_top_offset, View.GONE);
            animateVisibility(topMenuId, View.VISIBLE);
        }
    }

    /**
     * Asks the media scanner to index the saved file as image/jpeg with no completion callback, so
     * it appears in galleries.
     */
    public void scanMediaFile(String path) {

        // Scanning the file added in MediaStore
        MediaScannerConnection.scanFile(this,
                new String[]{path}, new String[]{"image/jpeg"}, null);
    }

    /**
     * Builds a path in an app-named folder on external storage. The file name is the app name plus
     * a timestamp, formatted yyyyMMdd_HHmmss under the Japanese locale and MMMddyyyy_HHmmss in US
     * English otherwise. mkdir creates only the last folder, and its result is not checked.
     */
    public String createSavePath() {
        String filepath;
        SimpleDateFormat sdf;
        File dir;
        long nowDt = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(nowDt);

        if (Locale.getDefault().equals(Locale.JAPAN)) {
            sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.JAPAN);
        } else {
            sdf = new SimpleDateFormat("MMMddyyyy_HHmmss", Locale.US);
        }
        dir = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getString(R.string.app_name));
        filepath = Environment.getExternalStorageDirectory().getPath() + "/" + getString(R.string.app_name)
                + "/" + getString(R.string.app_name) + "_" + sdf.format(cal.getTime()) + ".jpg";
        if (!dir.exists()) {
            dir.mkdir();
        }
        return filepath;
    }

    /**
     * Back unwinds one layer at a time, in this order: point-effect picker, full edit, move mode,
     * offset bar, adjust panel. Only then does saveState apply: editing asks before leaving (or
     * closes at once with no picture), 13 returns to editing, and 14 asks to abandon the save.
     * Other keys return false for default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (pointEffectMenu) {
                    exitPointEffectMenu();
                    return true;
                } else if (fullEditMode) {
                    cancelFullEdit();
                    return true;
                } else if (moveMode) {
                    moveMode = !moveMode;
                    graffitiViewview.setTouchMove(moveMode);
                    setMoveMode(moveMode);
                    return true;
                } else if (offsetMenuOpen) {
                    setOffsetMenu(false);
                    return true;
                } else if (closeAdjustMenu())
                    return true;

                switch (saveState) {
                    case 12:
                        if (graffitiViewview == null) {
                            closeEditor();
                        } else {
                            showConfirmDialog(22);
                        }
                        break;
                    case 13:
                        saveState = 12;
                        returnToEdit();
                        break;
                    case 14:
                        showConfirmDialog(24);
                        break;
                }
                return true;
        }
        return false;
    }

    /**
     * Set once a Facebook interstitial has been dismissed, after which onResume stops scheduling
     * new shows for this activity instance.
     */
    private boolean adDismissed = false;

    /**
     * Created while the activity is constructed on the main thread, so the posted runnable runs on
     * the UI thread where the ad can be shown.
     */
    Handler handler = new Handler();

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            showFBInterstitial();
        }
    };

    /**
     * Long-pressing the pen-type button opens a freehand/straight choice, pre-ticked from
     * straightLineMode. Ticking only updates straightLine; OK copies it to the view and the label,
     * and cancel leaves the live setting alone.
     */
    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.edit_type:
                final String[] buttons = {getString(R.string.line_freehand), getString(R.string.line_straight)};
                String title = getString(R.string.line_select_title);
                int chkindex;
                if (straightLineMode) {
                    chkindex = 1;
                } else {
                    chkindex = 0;
                }
                android.app.AlertDialog.Builder dialog;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    dialog = new android.app.AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog));
                } else {
                    dialog = new android.app.AlertDialog.Builder(this);
                }
                dialog.setTitle(title).setSingleChoiceItems(buttons, chkindex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0)
                                    setStraightLine(false);
                                else
                                    setStraightLine(true);
                            }
                        })
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                straightLineMode = straightLine;
                                if (graffitiViewview != null)
                                    graffitiViewview.setFlagStraightLine(straightLineMode);
                                updateEditTypeText(straightLineMode);
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
                return true;
        }
        return false;

    }

    /**
     * Inner class, so it holds the activity both through the outer instance and through host. It
     * runs undo or redo off the UI thread and then tints the buttons from the code the view
     * returns.
     */
    public class UndoRedoTask extends AsyncTask<Integer, Integer, Long> {
        final EditAct host;
        ProgressDialog progressDialog;
        int resultCode = 0;
        Context context;

        public UndoRedoTask(EditAct activity, Context context) {
            this.host = activity;
            this.context = context;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            onUpdate(values);
        }

        protected void onUpdate(Integer... values) {
        }

        @Override
        protected void onPreExecute() {
            // The spinner is shown only when the history is non-empty. updateButtons applies the
            // same test before dismissing it, so the two stay paired as long as the history size
            // does not change while the task runs.
            if (host.graffitiViewview.getListSize() != 0) {
                progressDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(host.getString(R.string.wait));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();
            }

        }

        @Override
        protected Long doInBackground(Integer... args) {
            return runUndoRedo(args);
        }

        // 0 steps back, 1 steps forward.
        protected Long runUndoRedo(Integer... args) {
            // An exception from undo or redo is swallowed and leaves resultCode at 0. No case in
            // updateButtons matches 0, so the button looks stay as they were.
            if (host.graffitiViewview.getListSize() != 0) {
                try {
                    switch (args[0]) {
                        case 1:
                            resultCode = host.graffitiViewview.redo();
                            break;
                        case 0:
                            resultCode = host.graffitiViewview.undo();
                            break;
                    }
                } catch (Exception ignored) {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Long result) {
            updateButtons(result);
        }

        /**
         * Maps the view's result code to button looks: 30 enables undo; 40 enables undo and greys
         * redo; 10 enables redo; 20 greys undo; 21 enables redo and greys undo. It then dismisses
         * the spinner and redraws the view.
         */
        protected void updateButtons(Long result) {
            if (host.graffitiViewview.getListSize() != 0) {
                switch (resultCode) {
                    case 30:
                        host.tintImage(R.id.img_back, true);
                        break;
                    case 40:
                        host.tintImage(R.id.img_back, true);
                        host.tintImage(R.id.img_forward, false);
                        break;
                    case 10:
                        host.tintImage(R.id.img_forward, true);
                        break;
                    case 20:
                        host.tintImage(R.id.img_back, false);
                        break;
                    case 21:
                        host.tintImage(R.id.img_forward, true);
                        host.tintImage(R.id.img_back, false);
                }
                progressDialog.dismiss();
                host.graffitiViewview.invalidate();
            }
        }
    }


    /**
     * Removing the callback stops a Facebook interstitial that was scheduled in onResume from
     * appearing after the screen is left.
     */
    @Override
    protected void onPause() {
        this.resumed = false;
        handler.removeCallbacks(runnable);
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The Facebook interstitial is requested again on every resume. It is shown 4 s later
        // unless one has already been dismissed in this activity; onPause cancels that show.
        loadFBInterstitialAd();
        if (!adDismissed){
            handler.postDelayed(runnable, 4000);
        }

        this.resumed = true;

    }

    /**
     * Recycles the previous shared bitmap before taking a new one, so only one saved copy is held.
     * Throwable is caught so an out-of-memory error while rendering or a failed write does not
     * crash the activity: the user is told and editing goes on.
     */
    private void prepareAndSave() {
        try {
            if (savedBitmap != null) {
                if (!savedBitmap.isRecycled())
                    savedBitmap.recycle();
                savedBitmap = null;
            }

            savedBitmap = graffitiViewview.getSaveImg();

            saveBitmapAndOpen();

        } catch (Throwable e) {

            e.printStackTrace();
            Aquick.showCenterToast(getApplicationContext(), getString(R.string.error_save));
            returnToEdit();
        }
    }

    /**
     * Draws the view into a new ARGB_8888 bitmap of its current size and crops away fully
     * transparent edges. A view that has not been laid out (width or height 0) makes createBitmap
     * throw.
     */
    private Bitmap getMainFrameBitmap(View view) {
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas v = new Canvas(b);
        view.draw(v);
        return cropBitmapTransparency(b);
    }

    /**
     * Finds the bounding box of every pixel with non-zero alpha. Example: a 4×4 bitmap with opaque
     * pixels at (1,1) and (2,3) gives minX 1, maxX 2, minY 1 and maxY 3, and returns a 2×3 crop.
     * It reads pixels one by one, so the cost grows with width × height.
     */
    Bitmap cropBitmapTransparency(Bitmap sourceBitmap) {
        int minX = sourceBitmap.getWidth();
        int minY = sourceBitmap.getHeight();
        int maxX = -1;
        int maxY = -1;
        for (int y = 0; y < sourceBitmap.getHeight(); y++) {
            for (int x = 0; x < sourceBitmap.getWidth(); x++) {
                int alpha = (sourceBitmap.getPixel(x, y) >> 24) & 255;
                if (alpha > 0)   // pixel is not 100% transparent
                {
                    if (x < minX)
                        minX = x;
                    if (x > maxX)
                        maxX = x;
                    if (y < minY)
                        minY = y;
                    if (y > maxY)
                        maxY = y;
                }
            }
        }
        if ((maxX < minX) || (maxY < minY))
            return null; // Bitmap is entirely transparent

        // crop bitmap to non-transparent area and return:
        return Bitmap.createBitmap(sourceBitmap, minX, minY, (maxX - minX) + 1, (maxY - minY) + 1);

    }

    /**
     * Writes the bitmap as a quality-100 JPEG named by timestamp into an app-named folder, records
     * its path in Glob._url and announces it to the media scanner both by broadcast and by
     * scanFile. onScanCompleted later overwrites Glob._url and Glob.testUri on the scanner's
     * thread. Write errors are only printed.
     */
    private void saveImage(Bitmap finalBitmap) {

        Log.v("TAG", "saveImageInCache is called");
        //get the file path to external storage directory.
        File path = Environment.getExternalStorageDirectory();
        // create a folder to store the image file.
        File mediaStorage = new File(path.getAbsolutePath() + "/" + Glob.app_name);
        mediaStorage.mkdirs();
        // create the file name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile = new File(mediaStorage, timeStamp + ".jpeg");
        mediaFile.renameTo(mediaFile);
        // create an uri of the file.
        String fileUri = "file://" + path.getAbsolutePath() + "/" + Glob.app_name + "/" + timeStamp + ".jpeg";
        Glob._url = path.getAbsolutePath() + "/" + Glob.app_name + "/" + timeStamp + ".jpeg";
        Log.d("cache uri=", fileUri);
        try {
            OutputStream out = new FileOutputStream(mediaFile);
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(new File(fileUri))));
            MediaScannerConnection.scanFile(this, new String[]{Glob._url}, null,
                    new MediaScannerConnection.MediaScannerConnectionClient() {
                        public void onMediaScannerConnected() {
                        }

                        public void onScanCompleted(String path, Uri uri) {
                            Glob._url = path;
                            Glob.testUri = uri;
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Frees the shared save bitmap, the view's resources and the interstitial, clears drawables and
     * listeners through the view tree, and stores the current blur level for the next session.
     */
    @Override
    protected void onDestroy() {
        // The shared save bitmap is recycled before the view is released, and the Facebook ad is
        // destroyed. After that, cleanupView walks the layout from its root inside a try, so a
        // missing root does not stop the blur level from being stored.
        if (EditAct.savedBitmap != null && !EditAct.savedBitmap.isRecycled()) {
            EditAct.savedBitmap.recycle();
            EditAct.savedBitmap = null;
        }
        EditAct.savedBitmap = null;
        if (graffitiViewview != null)
            graffitiViewview.release();
        if (interstitialAdFB != null)
            interstitialAdFB.destroy();
        System.gc();

        try {
            cleanupView(findViewById(R.id.activity_aedit));
        } catch (Exception ignored) {
        }
        System.gc();

        try {
            Resources r = getResources();
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor e = pref.edit();
            e.putInt(r.getString(R.string.set_blur_level), blurLevel);
            e.apply();
        } catch (Exception ignored) {
        }

        super.onDestroy();
    }

    /**
     * Finishes the activity without the confirmation dialog that onKeyDown shows for the back key.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
}
