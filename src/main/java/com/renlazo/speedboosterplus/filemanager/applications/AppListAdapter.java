/*
 * Shows each APK entry as a row with its file name, an icon read from the archive in the
 * background, and a check box tied to the entry's selected flag. The Vector is read directly, so
 * getCount follows its size while the ArrayAdapter's own list stays empty. Each row view keeps its
 * icon task in its own tag, so a recycled row cancels the earlier load before starting the next.
 */
package com.renlazo.speedboosterplus.filemanager.applications;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlazo.speedboosterplus.R;
import com.renlazo.speedboosterplus.filemanager.FileEntry2;
import com.renlazo.speedboosterplus.filemanager.utils.FileUtils;
import com.renlazo.speedboosterplus.filemanager.utils.IconLoader;

import java.util.Vector;

public class AppListAdapter extends ArrayAdapter<FileEntry2> {

	private Vector<FileEntry2> files = null;
	private PackageManager packageManager = null;
	private int sdkVersion = 0;

	public AppListAdapter(Context context, int resource, Vector<FileEntry2> files) {

		super(context, resource);
		this.files = files;
		this.packageManager = getContext().getPackageManager();
		this.sdkVersion = Build.VERSION.SDK_INT;

	}

	@Override
	public int getCount() {

		return files.size();

	}

	public View getView(final int position, View view, ViewGroup parent) {

		if (view == null) {

			LayoutInflater inflater = LayoutInflater.from(getContext());
			view = inflater.inflate(R.layout.file_m_single_app_info_view,
					null);

		}

		// Cancelling the recycled row's task stops an earlier position's icon from replacing this
		// row's icon when that task finishes.
		if (view.getTag() != null) {

			((AsyncTask) (view.getTag())).cancel(true);

		}

		final ImageView icon = (ImageView) view.findViewById(R.id.appIcon);
		TextView name = (TextView) view.findViewById(R.id.appName);
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBoxApps);

		name.setText(files.get(position).getFile().getName());

		AsyncTask<Void, Void, Bitmap> loadAppIconTask = new AsyncTask<Void, Void, Bitmap>() {

			// Returns null when the archive cannot be parsed or yields no icon drawable; showIcon
			// then keeps the generic icon.
			protected Bitmap loadAppIcon(Void... params) {

				Bitmap bitmap = null;
				PackageInfo packageInfo = packageManager.getPackageArchiveInfo(files.get(position).getFile().getAbsolutePath(), PackageManager.GET_ACTIVITIES);

				if (packageInfo != null) {

					ApplicationInfo applicationInfo = packageInfo.applicationInfo;

					if (sdkVersion >= Build.VERSION_CODES.FROYO) {

						applicationInfo.sourceDir = files.get(position).getFile().getAbsolutePath();
						applicationInfo.publicSourceDir = files.get(position).getFile().getAbsolutePath();

					}

					Drawable drawable = applicationInfo.loadIcon(packageManager);

					if (drawable != null) {

						bitmap = FileUtils.drawableToBitmap(drawable);

					}

				}

				return bitmap;

			}

			@Override
			protected Bitmap doInBackground(Void... params) {

				return loadAppIcon(params);

			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {

				showIcon(bitmap);

			}

			protected void showIcon(Bitmap bitmap) {

				if (bitmap != null) {

					icon.setImageBitmap(bitmap);

				}

			}

			@Override
			protected void onPreExecute() {

				// Runs on the UI thread inside execute(), so the generic icon replaces the
				// recycled row's old icon at once.
				icon.setImageBitmap(IconLoader.loadBitmap(getContext(), R.drawable.icon_apk));

			}

		};

		view.setTag(loadAppIconTask.execute());

		// The old listener is removed before setChecked so that restoring a recycled box does not
		// write into the entry it showed before.
		checkBox.setOnCheckedChangeListener(null);

		if (files.get(position).isSelected()) {

			checkBox.setChecked(true);

		} else {

			checkBox.setChecked(false);

		}

		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

				// The captured position ties each toggle to this row's entry only.
				files.get(position).setSelected(isChecked);

			}

		});

		return view;

	}

}
