/*
 * Shows the freshly saved image and offers ways to share it. It displays the bitmap held in
 * EditAct.savedBitmap and the file path held in Glob._url. A background thread advances a progress
 * bar from 0 to 100, one step every 30 ms, and posts each step to the main thread. At 100 the
 * saveimageframe overlay is hidden, roughly three seconds after start. Each share button sends an
 * ACTION_SEND intent that carries the file at Glob._url; the app-specific buttons restrict it to
 * one package and show a toast if launching fails.
 */
package jalvorio.beautyblur.blurphoto.blureffect;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public class ShareActivity extends AppCompatActivity implements View.OnClickListener{

    private LinearLayout llForMyCreation;
    private ImageView ivFinalImage;
    private TextView tvFinalImagePath;
    private String strSavedImage;
    private ProgressBar progressBar;
    /**
     * Written by the worker thread in setProgressBar and read by the runnables it posts to the
     * main thread.
     */
    private int progressStatus = 0;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there
     * and may touch views.
     */
    private Handler handler = new Handler();
    private String TAG = "Shareactiity";
    private ImageView ivWhatsApp;
    private ImageView ivFacebook;
    private ImageView ivInstagram;
    private ImageView ivHike;
    private ImageView ivShareMore;
    private ImageView back;
    private TextView txtSave;
    private TextView album_btn;
    private FrameLayout saveimageframe;
    static int id;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        bindView();

        // The blink animation loops on the album button to draw attention to it.
        final Animation animScale = AnimationUtils.loadAnimation(this, R.anim.blink);
        album_btn.startAnimation(animScale);


    }

    private void bindView() {
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        saveimageframe = (FrameLayout)findViewById(R.id.saveimageframe);
        // Must follow the two lookups above, because the thread's runnables use progressBar and
        // saveimageframe.
        setProgressBar();
        tvFinalImagePath = (TextView)findViewById(R.id.ic_path);
        tvFinalImagePath.setText(Glob._url);
        ivFinalImage = (ImageView) findViewById(R.id.ivFinalImage);
        ivFinalImage.setImageBitmap(EditAct.savedBitmap);
        ivFinalImage.setOnClickListener(this);

        ivWhatsApp = (ImageView) findViewById(R.id.iv_whatsapp);
        ivWhatsApp.setOnClickListener(this);

        ivFacebook = (ImageView) findViewById(R.id.iv_facebook);
        ivFacebook.setOnClickListener(this);

        ivInstagram = (ImageView) findViewById(R.id.iv_instagram);
        ivInstagram.setOnClickListener(this);

        ivHike = (ImageView) findViewById(R.id.iv_Hike);
        ivHike.setOnClickListener(this);

        ivShareMore = (ImageView) findViewById(R.id.iv_Share_More);
        ivShareMore.setOnClickListener(this);
        album_btn = (TextView)findViewById(R.id.album_btn);
        album_btn.setOnClickListener(this);


    }

    /**
     * Returns true only when an active network exists and is connected or connecting; with no
     * active network it returns false.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Built once before the switch so the four app-specific cases can share it; the stream is
        // a file URI made from the saved path in Glob._url.
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_TEXT, Glob.app_name+" Created By : "+Glob.app_link);
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(Glob._url)));
        switch (v.getId()) {

            case R.id.iv_whatsapp:
                try {
                    // setPackage limits the intent to one app; if that app is absent,
                    // startActivity throws, and the catch shows a toast instead.
                    shareIntent.setPackage("com.whatsapp");
                    startActivity(shareIntent);
                } catch (Exception e) {
                    Toast.makeText(this, "WhatsApp doesn't installed", Toast.LENGTH_LONG)
                            .show();
                }
                break;
            case R.id.iv_Share_More:
                // Separate intent with no package, offered through a system chooser so the user
                // can pick any app that accepts images.
                Intent moreIntent = new Intent(android.content.Intent.ACTION_SEND);
                moreIntent.setType("image/*");
                moreIntent.putExtra(Intent.EXTRA_TEXT, Glob.app_name+" Create By : "+Glob.app_link);
                moreIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(Glob._url)));
                startActivity(Intent.createChooser(moreIntent, "Share Image using"));

                break;
            case R.id.iv_Hike:
                try {
                    shareIntent.setPackage("com.bsb.hike");
                    startActivity(shareIntent);
                } catch (Exception e) {
                    Toast.makeText(this, "Hike doesn't installed", Toast.LENGTH_LONG)
                            .show();
                }
                break;
            case R.id.iv_facebook:
                try {
                    shareIntent.setPackage("com.facebook.katana");
                    startActivity(shareIntent);
                } catch (Exception e) {
                    Toast.makeText(this, "Facebook doesn't installed", Toast.LENGTH_LONG)
                            .show();
                }
                break;
            case R.id.iv_instagram:
                try {
                    shareIntent.setPackage("com.instagram.android");
                    startActivity(shareIntent);
                } catch (Exception e) {
                    Toast.makeText(this, "Instagram doesn't installed", Toast.LENGTH_LONG)
                            .show();
                }
                break;
                // Last case, so no break is needed; it leaves this screen for the creations list.
                case R.id.album_btn:
                startActivity(new Intent(ShareActivity.this, MyCreationActivity.class));
                finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void setProgressBar() {
        new Thread(new Runnable() {
            public void run() {
                // 100 steps of 30 ms each take about three seconds, and each step posts one update
                // runnable.
                while (progressStatus < 100) {
                    progressStatus += 1;

                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        // An interrupt only cuts that one pause short; the loop keeps counting.
                        e.printStackTrace();
                    }
                    handler.post(new Runnable() {
                        public void run() {
                            // The runnable reads progressStatus when it runs, not when it was
                            // posted, so it can skip values. The check below still hides the
                            // overlay once 100 is seen.
                            progressBar.setProgress(progressStatus);

                            if (progressStatus == 100) {
                                saveimageframe.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Opens Glob.app_link with ACTION_VIEW. NEW_TASK together with CLEAR_TASK starts the target in
     * a cleared task, and the toast covers the case where no app can handle the link.
     */
    public void gotoStore() {
        Uri uri = Uri.parse(Glob.app_link);
        Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);
        goMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        try {
            startActivity(goMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "You don't have Google Play installed",
                    Toast.LENGTH_LONG).show();
        }
    }

}
