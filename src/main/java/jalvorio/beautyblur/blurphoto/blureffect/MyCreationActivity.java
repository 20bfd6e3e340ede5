package jalvorio.beautyblur.blurphoto.blureffect;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import jp.co.lanrano.android.app.quick.Aquick;

/**
 * Album of the pictures saved under <external storage>/<app name>, newest first, three to a row.
 * Tapping one opens it in ASave the same way a fresh save does.
 */
public class MyCreationActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	private GridView grid_creation;
	private TextView txt_no_creation;
	private File[] files;
	private int cellSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_creation);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		files = listSavedImages();
		cellSize = getResources().getDisplayMetrics().widthPixels / 3;
		bindView();
	}

	private void bindView() {
		grid_creation = (GridView) findViewById(R.id.grid_creation);
		txt_no_creation = (TextView) findViewById(R.id.txt_no_creation);
		// The text shows instead of the grid while the adapter is empty.
		grid_creation.setEmptyView(txt_no_creation);
		grid_creation.setAdapter(new CreationAdapter());
		grid_creation.setOnItemClickListener(this);
	}

	/**
	 * The .jpg and .jpeg files in the save folder, newest first. A missing folder gives an empty
	 * array.
	 */
	private File[] listSavedImages() {
		File dir = new File(Environment.getExternalStorageDirectory(), Glob.app_name);
		File[] list = dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				String name = f.getName().toLowerCase(Locale.US);
				return f.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg"));
			}
		});
		if (list == null)
			return new File[0];
		Arrays.sort(list, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		return list;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File file = files[position];
		// The same string EditAct.saveBitmapAndOpen leaves in Glob.mainimagestring for ASave.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Uri uri = FileProvider.getUriForFile(MyCreationActivity.this,
					"jalvorio.beautyblur.blurphoto.blureffect.provider", file);
			Glob.mainimagestring = uri.toString();
		} else {
			Glob.mainimagestring = "file://" + Uri.parse(file.getAbsolutePath());
		}
		startActivity(new Intent(MyCreationActivity.this, ASave.class));
	}

	/**
	 * One square ImageView per file. Thumbnails are decoded for a box of at most 320 px, because
	 * Aquick.loadBitmap keeps larger samples for bigger boxes.
	 */
	private class CreationAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return files.length;
		}

		@Override
		public Object getItem(int position) {
			return files[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView thumb = (ImageView) convertView;
			if (thumb == null) {
				thumb = new ImageView(MyCreationActivity.this);
				thumb.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
				thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			int size = Math.min(cellSize, 320);
			thumb.setImageBitmap(new Aquick().loadBitmap(MyCreationActivity.this,
					Uri.fromFile(files[position]), size, size));
			return thumb;
		}
	}
}
