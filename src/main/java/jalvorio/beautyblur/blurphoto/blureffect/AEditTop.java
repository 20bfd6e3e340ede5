/*
 * Entry screen that takes a shared image URI, measures the display and, when the full-image button
 * is tapped, saves screen and view sizes to default shared preferences before opening EditAct with
 * that URI. onCreate reads EXTRA_STREAM into sourceUri, wires the click listener and measures the
 * screen. A tap then runs onSelectFull, saveDisplayPrefs and openEditor in that order, so the
 * sizes are stored before the editor starts and this activity finishes. measureScreen and
 * saveDisplayPrefs share the screen fields and maxHeight.
 */
package jalvorio.beautyblur.blurphoto.blureffect;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import jp.co.lanrano.android.app.quick.Bquick;

public class AEditTop extends AppCompatActivity implements View.OnClickListener {

	private boolean fullImage;
	/**
	 * Display size in pixels. maxHeight is the screen height minus the top, bottom and button
	 * dimensions, which is the vertical room left for the image view.
	 */
	private float screenWidth,screenHeight,maxHeight;
	private final boolean allowRotate = true;
	private final boolean allowZoom   = false;
	private boolean hasImageUri = false;
	private boolean loaded = false;
	private final int requestCode = 2222;
	private Uri sourceUri;
	
	/**
	 * Uses Display.getSize above API level 13. Below that, or if anything in that block throws, it
	 * falls back to getWidth/getHeight. Example: a 1080x1920 screen with top, bottom and button
	 * dimensions of 150, 200 and 120 px gives maxHeight 1920 - 470 = 1450.
	 */
	private void measureScreen() {
		if (Build.VERSION.SDK_INT > 13) {
			try {
				Display display = getWindowManager().getDefaultDisplay();
			    Point size = new Point();
			    display.getSize(size);
			    screenWidth = size.x;
			    screenHeight = size.y;
			} catch(Exception e) {
				Display display = getWindowManager().getDefaultDisplay();
				screenWidth = display.getWidth();
				screenHeight = display.getHeight();
			}
		} else {
			Display display = getWindowManager().getDefaultDisplay();
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
		}
		// If any of the three dimensions is missing, maxHeight keeps its previous value, which is
		// 0 on the first call.
		try {
		maxHeight = screenHeight
				- (getResources().getDimension(R.dimen.top) 
						+ getResources().getDimension(R.dimen.bottom) 
						+ getResources().getDimension(R.dimen.btn_n_size)
				);
		} catch(Resources.NotFoundException e) {
			
			e.getMessage();
		}
	}
	

	/**
	 * Returns true only when the launching intent carries an EXTRA_STREAM extra. A missing extras
	 * bundle or a missing extra throws inside the try, so the method returns false and sourceUri
	 * stays null.
	 */
	private boolean readIntentUri() {
		
		sourceUri = null;
		try {
			sourceUri = Uri.parse(getIntent().getExtras().get(Intent.EXTRA_STREAM).toString());
			if(sourceUri == null) {
				return false;
			}
		} catch(NullPointerException e) {
			e.printStackTrace();
			return false;
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aedittop);
		// hasImageUri records whether a URI arrived, but sourceUri is handed to the editor either
		// way.
		hasImageUri = readIntentUri() ;
		bind();
		measureScreen();
	}
	
	private void bind() {
		
		
		findViewById(R.id.top_toedit_full).setOnClickListener(this);

	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.top_toedit_full:
			onSelectFull(true);
			break;
		
		}
	}
	
	/**
	 * Sets the mode first so saveDisplayPrefs stores sizes for this choice, then starts the
	 * editor.
	 */
	private void onSelectFull(boolean b) {
		fullImage = b;
		saveDisplayPrefs();
		openEditor();
	}
	
	private void openEditor() {
		Intent intent = new Intent( AEditTop.this, EditAct.class);
		
		intent.putExtra("FromGallery", sourceUri);
		startActivity(intent);
		finishActivity();
		
	}
	
	private void finishActivity() {
		finish();
	}

	private void saveDisplayPrefs() {
		Resources r = getResources();
		float view_w,view_h;
		try {
			// Full mode uses the whole width and the free height. Otherwise the view is a square
			// whose side is the smaller of screen width and maxHeight, so width 1080 with
			// maxHeight 1450 gives a 1080x1080 view.
			if(fullImage) {
				view_w = screenWidth;
				view_h = maxHeight;
			} else {
				if(screenWidth <= maxHeight) {
					view_w = screenWidth;
					view_h = screenWidth;
				} else {
					view_w = maxHeight;
					view_h = maxHeight;
				}
			}
		} catch(Exception e) {
			view_h = 600f;
			view_w = 500f;
		}
		
		try {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putInt(r.getString(R.string.set_disp_width),(int)screenWidth);
			editor.putInt(r.getString(R.string.set_disp_height),(int)screenHeight);
			editor.putInt(r.getString(R.string.set_max_height),(int)maxHeight);
			editor.putInt(r.getString(R.string.set_view_width),(int)view_w);
			editor.putInt(r.getString(R.string.set_view_height),(int)view_h);
			editor.putBoolean(r.getString(R.string.edit_img_full),fullImage);
			// Also stores the image URI string returned by Bquick next to the sizes.
			editor.putString(r.getString(R.string.get_img_uri),Bquick.getImageUriString(this));
			
			// apply queues the write and returns without waiting for disk.
			editor.apply();
		} catch(Exception e) {
			e.getMessage();
		}
	}
}
