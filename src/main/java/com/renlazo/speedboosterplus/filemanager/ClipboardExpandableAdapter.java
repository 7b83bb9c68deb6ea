/*
 * Feeds an ExpandableListView of clipboard groups. Each group header shows the group name, a
 * copy-or-move label and a checkbox. Each group's children are rows of two file cells, followed by
 * one row of paste/move and clear buttons. File cells first show a folder or type icon, then swap
 * in a thumbnail built on an AsyncTask for images, audio artwork, videos and package archives.
 * Tapping a cell or a header checkbox updates the FileEntry checked flags and the FileGroup
 * selected flag in the shared groups vector, turns on deferIcons and calls notifyDataSetChanged to
 * rebind. Subclasses receive the button taps through onGroupAction and onItemAction.
 */
package com.renlazo.speedboosterplus.filemanager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlazo.speedboosterplus.R;
import com.renlazo.speedboosterplus.filemanager.utils.AdController;
import com.renlazo.speedboosterplus.filemanager.utils.FileUtils;
import com.renlazo.speedboosterplus.filemanager.utils.IconLoader;
import com.renlazo.speedboosterplus.filemanager.utils.PreferenceStore;
import com.renlazo.speedboosterplus.filemanager.views.CustmImgViewForRiteSideList;

import java.util.Vector;

public abstract class ClipboardExpandableAdapter extends BaseExpandableListAdapter
		implements AdController {

	private Context context = null;
	private Vector<FileGroup> groups = null;
	/**
	 * Cells per child row. getChildView binds exactly two cells by fixed view ids, so the row math
	 * here only matches the layout while this is 2.
	 */
	private int itemsPerRow = 2;
	private PackageManager packageManager = null;
	/**
	 * Read once in the constructor. A directory whose path equals it gets the backup icon, and its
	 * parent path (everything before the last '/') gets the main folder icon.
	 */
	private String backupFolder = "";
	private int sdkVersion = 0;
	/**
	 * One retriever serves every audio thumbnail task. AsyncTask.execute runs tasks one at a time
	 * on a single background thread, so the tasks do not use it at the same time.
	 */
	private MediaMetadataRetriever metadataRetriever = null;
	/**
	 * When true, onPreExecute skips setting the generic type icon. A rebound file cell then keeps
	 * its current image until the new thumbnail arrives, instead of flashing back to the type
	 * icon. The tap handlers set it to true before rebinding.
	 */
	private boolean deferIcons = false;
	
	/**
	 * Pixel width used to pick the image sample size, aiming at thumbnails about a tenth of this
	 * width.
	 */
	private int displayWidth;

	public ClipboardExpandableAdapter(Context context, Vector<FileGroup> groups, int displayWidth) {

		this.context = context;
		setGroups(groups);
		packageManager = context.getPackageManager();
		this.displayWidth = displayWidth;
		backupFolder = PreferenceStore.getString("appsBackupFolder",
                context);
		sdkVersion = Build.VERSION.SDK_INT;
		metadataRetriever = new MediaMetadataRetriever();
	}

	// ----methods to override-----

	protected abstract void onGroupAction(FileGroup group);

	/**
	 * Called from the paste button with the group and an action code, chosen by whether the group
	 * is pinned.
	 */
	protected abstract void onItemAction(FileGroup group, int action);

	/**
	 * Stored by reference. Every getter call reads this vector live, and the tap handlers change
	 * its entries in place.
	 */
	public void setGroups(Vector<FileGroup> groups) {
		this.groups = groups;
	}

	public Vector<FileGroup> getGroups() {
		return groups;
	}

	public void setDeferIcons(boolean deferIcons) {
		this.deferIcons = deferIcons;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getGroups().get(groupPosition).getItems().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * Binds one cell of a file row: pos indexes the group's items, and dummy blanks the cell
	 * instead.
	 */
	private void bindChildItem(LinearLayout layout,
			final CustmImgViewForRiteSideList icon, TextView desc, int pos,
			boolean dummy, final int groupPos) {

		// The tag holds the thumbnail task from this icon's previous binding. Cancelling it keeps
		// a recycled row from receiving the old file's thumbnail, since a cancelled AsyncTask gets
		// onCancelled rather than onPostExecute.
		if (icon.getTag() != null)
			((AsyncTask<Void, Void, Object[]>) icon.getTag()).cancel(true);

		if (dummy) {

			// An empty slot fills the second cell of the last row when the group holds an odd
			// number of files. A recycled row's listener is dropped, so a tap here selects nothing.
			icon.setImage(null, 0, false);
			desc.setText("");
			icon.setOnClickListener(null);

		} else {

			final FileEntry file = getGroups().get(groupPos).getItems()
					.get(pos);
			desc.setText(file.getFile().getName());

			if (file.getFile().isDirectory()) {
				
				// Example: with backupFolder "/storage/Apps/Backups", the folder "/storage/Apps"
				// gets the main folder icon, "/storage/Apps/Backups" gets the backup icon, and any
				// other folder gets the plain folder icon.
				if (file.getFile().getAbsolutePath().equals(backupFolder.substring(0, backupFolder
                        .lastIndexOf("/")))) {
					icon.setImage(IconLoader.loadBitmap(context,
                                    R.drawable.ic_my_app_main_folder), 0,
							false);
				} else if (file.getFile().getAbsolutePath()
                        .equals(backupFolder)) {
					icon.setImage(IconLoader.loadBitmap(context, R.drawable.ic_backup_folder), 0, false);
				} else {
					icon.setImage(IconLoader.loadBitmap(context, R.drawable.folder_icon), 0, false);
				}
				
				// Folders start no task, so their check overlay is set here; for files it is set
				// in onPreExecute.
				if (file.isChecked()) {
					icon.setSelectedToDraw(true);
				} else {
					icon.setSelectedToDraw(false);
				}
				
			} else {

				
				// onPreExecute runs on the UI thread inside execute(), so the type icon and check
				// overlay show before the background decode begins.
				AsyncTask<Void, Void, Object[]> iconLoadTask = new AsyncTask<Void, Void, Object[]>() {

					@Override
					protected void onPreExecute() {
						if (!deferIcons) {
							icon.setImage(IconLoader.loadBitmap(context,
                                            FileUtils.getIconResource(file.getFile())),
                                    0, false);
						}
						
						if (file.isChecked()) {
							icon.setSelectedToDraw(true);
						} else {
							icon.setSelectedToDraw(false);
						}
					}

					@Override
					protected void onPostExecute(Object[] results) {
						// A null bitmap (unknown type, no artwork, unreadable file or archive)
						// leaves the icon as onPreExecute or an earlier binding left it.
						if (results[0] != null) {

							// Prefixing "" turns a null MIME type into the string "null" rather
							// than throwing. Package archive icons are drawn unrounded, and every
							// other thumbnail is drawn rounded.
							boolean rounded = !((""
                                    + FileUtils.getMimeType(file.getFile()
									.getAbsolutePath())).toLowerCase()
									.contains("application"));

							if (rounded) {
								
								icon.setImage((Bitmap) results[0], (Integer) results[1],
										true);
							} else {
								icon.setImage((Bitmap) results[0], (Integer) results[1],
										false);
							}
						}
					}

					@Override
					protected Object[] doInBackground(Void... voids) {

						final String fileType = (""
                                + FileUtils.getMimeType(file.getFile()
								.getAbsolutePath())).toLowerCase();

						Bitmap thumb = null;
						int orientation = 0;

						if (fileType.contains("image")
								|| fileType.contains("img_vector_psd")) {

							// Two-pass decode: the first pass reads only the dimensions. Example:
							// a 4000x3000 image with displayWidth 1080 gives 4000 / 108 = 37. The
							// decoder rounds that down to a power of two, 32, yielding about
							// 125x93.
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(file.getFile()
									.getAbsolutePath(), options);
							int sizeFactor = options.outHeight > options.outWidth ? options.outHeight
									: options.outWidth;
							options.inSampleSize = sizeFactor / (int) (displayWidth * 0.1f);
							options.inJustDecodeBounds = false;

							thumb = BitmapFactory.decodeFile(file.getFile()
                                    .getAbsolutePath(), options);
							// Orientation travels with the bitmap as results[1] and is passed to
							// setImage.
							orientation = FileUtils.getImageOrientation(file.getFile(), context);

						} else if (fileType.contains("audio")) {

							try {
								metadataRetriever.setDataSource(file.getFile()
										.getAbsolutePath());

								// setDataSource throws on a file it cannot read, and
								// getEmbeddedPicture returns null when the file has no artwork;
								// reading rawData.length then throws. The catch leaves thumb null.
								final byte[] rawData = metadataRetriever
										.getEmbeddedPicture();
								thumb = BitmapFactory.decodeByteArray(rawData, 0,
										rawData.length);

							} catch (Exception e) {
								thumb = null;
							}

						} else if (fileType.contains("video")) {

							// MICRO_KIND asks for a small thumbnail; the call returns null if no
							// frame can be extracted.
							thumb = ThumbnailUtils.createVideoThumbnail(
                                    file.getFile().getAbsolutePath(),
									MediaStore.Images.Thumbnails.MICRO_KIND);

						} else if (fileType.contains("application")) {

							PackageInfo packageInfo = packageManager
									.getPackageArchiveInfo(
											file.getFile().getAbsolutePath(),
											PackageManager.GET_ACTIVITIES);

							if (packageInfo != null) {

								ApplicationInfo appInfo = packageInfo.applicationInfo;
								// Pointing both source paths at the archive lets loadIcon read the
								// icon from the uninstalled file's resources instead of giving the
								// default icon.
								if (sdkVersion >= Build.VERSION_CODES.FROYO) {

									appInfo.sourceDir = file.getFile()
											.getAbsolutePath();
									appInfo.publicSourceDir = file.getFile()
											.getAbsolutePath();

								}

								Drawable icon = appInfo
										.loadIcon(packageManager);

								if (icon != null)
									thumb = FileUtils.drawableToBitmap(icon);

							}

						}

						// Element order matters: onPostExecute casts [0] to Bitmap and [1] to
						// Integer.
						return new Object[] { thumb, orientation };
					}

				};

				// Saved so the next binding of this icon can cancel it.
				icon.setTag(iconLoadTask);
				iconLoadTask.execute();
			}

			icon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (file.isChecked()) {
						file.setChecked(false);

						// When a file is unchecked, the group stays selected while any other file
						// in it is still checked.
						boolean noneChecked = true;
						
						for (FileEntry aFile : getGroups().get(groupPos).getItems())
								
						{
							
							if (aFile.isChecked()) {
								noneChecked = false;
								break;
							}
						}

						if (noneChecked) {
							getGroups().get(groupPos).setSelected(false);
						}

					} else {
						
						file.setChecked(true);
						getGroups().get(groupPos).setSelected(true);
					}

					// Set before notifyDataSetChanged so the rebind keeps the current thumbnails
					// in place.
					setDeferIcons(true);
					notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public View getChildView(final int groupPos, final int childPos,
			boolean isLastChild, View convertView, ViewGroup parent) {

		if (isLastChild) {

			// The tags "lastObj" and "ObjBeforeLast" tell the two inflated layouts apart, so a
			// recycled view of the other kind is replaced instead of searched for ids it lacks.
			// The String cast relies on these views carrying only these tags.
			if (convertView == null
					|| ((String) convertView.getTag()).equals("ObjBeforeLast")) {

				convertView = LayoutInflater.from(context).inflate(
						R.layout.file_m_clipboard_paste_xml, null);

				convertView.setTag("lastObj");

			}

			ImageView clear = (ImageView) convertView
					.findViewById(R.id.clipClearButton);
			ImageView paste = (ImageView) convertView
					.findViewById(R.id.clipPasteButton);

			// A pinned group's items are moved, so its button uses the move drawable and sends the
			// move code.
			int buttonBack = getGroups().get(groupPos).isPinned() ? R.drawable.selector_clipboard_move_button
					: R.drawable.selector_clipboard_paste_button;
			paste.setImageResource(buttonBack);

			paste.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 765 requests a move, 987 a paste
					if (getGroups().get(groupPos).isPinned())
						onItemAction(groups.get(groupPos),
								765);
					else
						onItemAction(groups.get(groupPos),
                                987);
				}
			});

			clear.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onGroupAction(groups.get(groupPos));
				}
			});

		}

		else {

			if (convertView == null
					|| ((String) convertView.getTag()).equals("lastObj")) {

				convertView = LayoutInflater.from(context).inflate(
						R.layout.file_m_clipboard_subgroup_item, null);

				convertView.setTag("ObjBeforeLast");

			}

			LinearLayout layout = (LinearLayout) convertView
					.findViewById(R.id.clipSubgroupClick1);
			CustmImgViewForRiteSideList icon = (CustmImgViewForRiteSideList) convertView
					.findViewById(R.id.custmImgViewForRiteSideList1);
			TextView desc = (TextView) convertView
					.findViewById(R.id.clipSubgroupItemText1);

			// Row r covers items 2r and 2r+1. Example: with 5 items there are 4 rows; row 2 binds
			// items 4 and 5, and row 3 is the button row.
			int pos = childPos * itemsPerRow;


			bindChildItem(layout, icon, desc, pos, false, groupPos);

			layout = (LinearLayout) convertView
					.findViewById(R.id.clipSubgroupClick2);
			icon = (CustmImgViewForRiteSideList) convertView
					.findViewById(R.id.custmImgViewForRiteSideList2);
			desc = (TextView) convertView
					.findViewById(R.id.clipSubgroupItemText2);
			pos = childPos * itemsPerRow + 1;

			// Only the last file row can have an empty second cell. For 5 items, childPos 2 equals
			// 4 - 2 and 5 % 2 is 1, so item index 5 is never read.
			boolean dummy = (childPos == (getChildrenCount(groupPos) - 2))
                    && (getGroups().get(groupPos).getItems()
                    .size() % itemsPerRow == 1);

			bindChildItem(layout, icon, desc, pos, dummy, groupPos);

		}

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Returns the number of two-item rows, rounded up, plus one for the button row. Example: 5
		// items give 3 + 1 = 4, and an empty group still has 1.
		int childCount = getGroups().get(groupPosition).getItems().size();
		if (childCount % itemsPerRow != 0) {
			childCount = (childCount / itemsPerRow) + 1;
		} else {
			childCount = childCount / itemsPerRow;
		}

		return childCount + 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return getGroups().get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return getGroups().size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(final int groupPos, boolean isExpanded,
			View convertView, ViewGroup parent) {

		final FileGroup groupItem = getGroups().get(groupPos);

		if (convertView == null) {

			convertView = LayoutInflater.from(context).inflate(
					R.layout.file_m_clipboard_group_item, null);

		}

		CheckBox check = (CheckBox) convertView
				.findViewById(R.id.clipGroupItemCheck);
		TextView desc = (TextView) convertView
				.findViewById(R.id.clipGroupItemText);
		ImageView hideBtn = (ImageView) convertView
				.findViewById(R.id.clipGroupItemHideShowArrow);

		TextView movePaste = (TextView) convertView
				.findViewById(R.id.itemsForMovePaste);
		movePaste.setText(groupItem.isPinned() ? "( Items to Move )"
				: "( Items to Copy )");

		// Expansion follows FileGroup.isExpanded on every header bind, by calling expandGroup or
		// collapseGroup on the parent, which must be an ExpandableListView.
		if (groupItem.isExpanded()) {
			int drawable = R.drawable.clipboard_header_hide_list;

			hideBtn.setImageResource(drawable);

			((ExpandableListView) parent).expandGroup(groupPos);

		} else {
			int drawable = R.drawable.clipboard_header_show_list;

			hideBtn.setImageResource(drawable);

			((ExpandableListView) parent).collapseGroup(groupPos);

		}

		desc.setText(groupItem.getName());

		// The old listener is removed first so that restoring a recycled checkbox's state does not
		// fire the previous binding's listener and change another group's files.
		check.setOnCheckedChangeListener(null);
		check.setChecked(groupItem.isSelected());
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				Vector<FileEntry> files = groupItem.getItems();

				// The header checkbox sets or clears the group flag and every file's checked flag
				// together.
				if (isChecked) {

					groupItem.setSelected(true);

					for (final FileEntry file : files) {

						file.setChecked(true);

					}

				} else {

					groupItem.setSelected(false);
					for (final FileEntry file : files) {

						file.setChecked(false);

					}
				}

				setDeferIcons(true);
				notifyDataSetChanged();
			}
		});

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
