/*
 * Shows a full-screen exit prompt whose two buttons both report to this activity's onClick, which
 * branches on the tapped view's id. Yes only finishes this screen, while No first starts
 * MainActivity and then finishes, so the prompt leaves the back stack either way.
 */
package jalvorio.beautyblur.blurphoto.blureffect.Splashexit5.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import jalvorio.beautyblur.blurphoto.blureffect.MainActivity;
import jalvorio.beautyblur.blurphoto.blureffect.R;

/**
 * Exit screen that MainActivity opens on Back. Yes closes it, and with MainActivity already
 * finished that closes the app; No reopens MainActivity.
 */
public class Splash2Activity extends AppCompatActivity implements View.OnClickListener {

	private Button btn_exit_yes, btn_exit_no;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash2);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// bindView has to follow setContentView, since findViewById only searches the layout that
		// has been inflated.
		bindView();
	}

	private void bindView() {
		btn_exit_yes = (Button) findViewById(R.id.btn_exit_yes);
		btn_exit_yes.setOnClickListener(this);

		btn_exit_no = (Button) findViewById(R.id.btn_exit_no);
		btn_exit_no.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.btn_exit_yes:
				finish();
				break;

			case R.id.btn_exit_no:
				startActivity(new Intent(Splash2Activity.this, MainActivity.class));
				finish();
				break;

			// Clicks from any other view are ignored.
			default:
				break;
		}
	}
}
