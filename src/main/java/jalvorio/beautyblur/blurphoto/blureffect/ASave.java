/*
 * Result screen that shows the saved picture, shares it to chosen apps or through a system
 * chooser, and opens the creations list. onCreate copies EditAct.savedBitmap into
 * Glob.finalimagebitmap and takes the picture's URI string from Glob.mainimagestring. bindView
 * then fills the path text and the image, wires the buttons, and starts a timed progress bar that
 * hides an overlay frame when it reaches 100. An interstitial ad is requested on every onResume
 * and shown from the album button only if it has already loaded.
 */
package jalvorio.beautyblur.blurphoto.blureffect;

import android.content.ActivityNotFoundException;
import android.content.Context;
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

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public class ASave extends AppCompatActivity implements View.OnClickListener {

	private TextView txtSave;
	private String strSavedImage;
	private ImageView ivFinalImage;
	private ImageView ivWhatsApp, ivFacebook, ivInstagram, ivHike,ivShareMore ;

	private TextView tvFinalImagePath, album_btn;

	private LinearLayout  llForMyCreation;
	private ImageView back;

	private ProgressBar progressBar;
	/**
	 * Shared between the background counter thread and the UI runnables it posts. It counts from 0
	 * to 100.
	 */
	private int progressStatus = 0;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread.
	 */
	private Handler handler = new Handler();
	private FrameLayout saveimageframe;

	private String TAG = "Shareactiity";
	static int id;

	private com.facebook.ads.InterstitialAd interstitialAdFB;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		// Glob.mainimagestring must hold the saved picture's URI string before this activity
		// starts. It is shown as text, loaded as an image and attached to shares.
		Glob.finalimagebitmap = EditAct.savedBitmap;
		strSavedImage = Glob.mainimagestring;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		bindView();

	}

	/**
	 * Opens Glob.app_link in a new, cleared task. If no activity can handle the URI, a toast is
	 * shown instead.
	 */
	public void gotoStore() {
		Uri uri = Uri.parse(Glob.app_link);

		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		try {
			startActivity(i);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "You don't have Google Play installed",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The progress bar starts before the other views are bound. strSavedImage must be non-null
	 * here because it is set as text and parsed as a URI.
	 */
	private void bindView() {
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		saveimageframe = (FrameLayout) findViewById(R.id.saveimageframe);
		setProgressBar();


		tvFinalImagePath = (TextView) findViewById(R.id.ic_path);
		tvFinalImagePath.setText(strSavedImage);

		ivFinalImage = (ImageView) findViewById(R.id.ivFinalImage);
		ivFinalImage.setImageURI(Uri.parse(strSavedImage));
	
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

	

		album_btn = (TextView) findViewById(R.id.album_btn);

		Animation anim = AnimationUtils.loadAnimation(ASave.this, R.anim.blink);
		album_btn.startAnimation(anim);
		album_btn.setOnClickListener(this);

	}

	/**
	 * True when an active network exists and is connected or connecting. With no active network it
	 * returns false.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;

	}

	@Override
	public void onClick(View v) {

		// One send intent holding the picture and a promotional line is built up front. Each app
		// button sets a target package on it, and a missing app surfaces as an exception that is
		// caught and shown as a toast.
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/*");
		shareIntent.putExtra(Intent.EXTRA_TEXT, Glob.app_name + " Created By : "
				+ Glob.app_link);
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(strSavedImage));


		switch (v.getId()) {

			case R.id.album_btn:
				// Starts the creations screen, shows the interstitial only if it has already
				// loaded, then finishes this activity.
				startActivity(new Intent(ASave.this, MyCreationActivity.class));

				showFBInterstitial();
				finish();

				break;

			case R.id.iv_whatsapp:

				try {
					shareIntent.setPackage("com.whatsapp");
					startActivity(shareIntent);
				} catch (Exception e) {
					Toast.makeText(this, "WhatsApp doesn't installed",
							Toast.LENGTH_LONG).show();
				}

				break;

			case R.id.iv_instagram:

				try {

					shareIntent.setPackage("com.instagram.android");
					startActivity(shareIntent);
				} catch (Exception e) {
					Toast.makeText(this, "Instagram doesn't installed",
							Toast.LENGTH_LONG).show();
				}

				break;

			case R.id.iv_Hike:

				try {
					shareIntent.setPackage("com.bsb.hike");
					startActivity(shareIntent);
				} catch (Exception e) {
					Toast.makeText(this, "Hike doesn't installed",
							Toast.LENGTH_LONG).show();
				}

				break;

			case R.id.iv_Share_More:
				// Builds its own intent without a package and wraps it in a chooser, so any app
				// that accepts images can receive it.
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("image/*");
				share.putExtra(Intent.EXTRA_TEXT, Glob.app_name + " Create By : "
						+ Glob.app_link);
				share.putExtra(Intent.EXTRA_STREAM, Uri.parse(strSavedImage));

				startActivity(Intent.createChooser(share, "Share Image using"));

				break;

			case R.id.iv_facebook:
				try {
					shareIntent.setPackage("com.facebook.katana");
					startActivity(shareIntent);
				} catch (Exception e) {
					Toast.makeText(this, "Facebook doesn't installed",
							Toast.LENGTH_LONG).show();
				}
				break;

		
			default:
				break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	private void setProgressBar() {

		// A background thread raises progressStatus every 30 ms, so the 100 steps take about 3
		// seconds. Each step posts a UI update, and any posted update that reads 100 hides the
		// overlay frame.
		Thread background = new Thread(new Runnable() {
			@Override
			public void run() {
				while (progressStatus < 100) {

					progressStatus++;
					try {
						Thread.sleep(30);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							progressBar.setProgress(progressStatus);

							if (progressStatus == 100) {
								saveimageframe.setVisibility(View.GONE);
							}
						}
					});
				}
			}
		});
		background.start();
	}

	// Facebook ad
	private void loadFBInterstitialAd() {

		// Each call creates a new interstitial using the placement id from resources. All listener
		// callbacks are empty, so readiness is only checked through isAdLoaded.
		interstitialAdFB = new com.facebook.ads.InterstitialAd(this,
				getResources()
						.getString(R.string.fb_interstitial2));

		// Facebook Ad Listener Events
		interstitialAdFB
				.setAdListener(new com.facebook.ads.InterstitialAdListener() {
					@Override
					public void onInterstitialDisplayed(Ad ad) {
					}

					@Override
					public void onInterstitialDismissed(Ad ad) {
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
				});

		interstitialAdFB.loadAd();
	}

	private void showFBInterstitial() {
		// Show the ad if it's ready
		if (interstitialAdFB != null && interstitialAdFB.isAdLoaded()) {
			interstitialAdFB.show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, replacing the previous ad object with a fresh load.
		loadFBInterstitialAd();
	}



}
