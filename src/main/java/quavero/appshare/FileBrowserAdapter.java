/*
 * Renders a list of Files as rows with an icon, a name-plus-size label and a checkbox. Regular
 * files get an icon picked from their extension and a checkbox that is ticked when the file is in
 * checkedFiles. Directories get a folder icon and no checkbox. The files list is the
 * ArrayAdapter's own backing list, so addFiles grows what the adapter shows, but the caller must
 * still notify the adapter.
 */
package quavero.appshare;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class FileBrowserAdapter extends ArrayAdapter<File> {
	Context context;
	private int layoutResId;
	/**
	 * The same list instance is passed to super, so changes made here are what ArrayAdapter
	 * counts.
	 */
	private ArrayList<File> files;
	/**
	 * Read only, through contains, which compares File objects with File.equals.
	 */
	private ArrayList<File> checkedFiles;

	FileBrowserAdapter(Context context, int layoutResId, ArrayList<File> files,ArrayList<File> checkedFiles) {
		super(context, layoutResId, files);
		this.layoutResId = layoutResId;
		this.context = context;
		this.files = files;
		this.checkedFiles=checkedFiles;
		

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		// Recycled rows keep their old text, checkbox and icon, so each is reset before rebinding.
		if (convertView != null) {
			view = convertView;
			final TextView textView = view
					.findViewById(R.id.textView1);
			textView.setText("");
		} else {

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(layoutResId, parent, false);

		}
		ImageView imageView = view
				.findViewById(R.id.imageView1);

		// Black placeholder first, so an entry that is neither a file nor a directory never keeps
		// a previous row's icon.
		imageView.setImageDrawable(new ColorDrawable(Color.BLACK));
		final CheckBox checkBox = view.findViewById(R.id.checkBox1);
		checkBox.setChecked(false);
		String fileName = files.get(position).getName();

		if (files.get(position).isFile()) {
			checkBox.setVisibility(View.VISIBLE);

			
			// endsWith is case-sensitive, so "REPORT.PDF" falls through to the generic file icon.
			if (fileName.endsWith(".pdf")) {
				imageView.setImageDrawable(context.getResources().getDrawable(
						R.drawable.pdf_file));
			}
			else if (fileName.endsWith(".xml") || fileName.endsWith(".rtf")||fileName.endsWith(".xls")){
				imageView.setImageDrawable(context.getResources().getDrawable(
						R.drawable.doc2_file));
			}
			else if ( fileName.endsWith(".txt")){
				imageView.setImageDrawable(context.getResources().getDrawable(
						R.drawable.text_file));
			}
			else if ( fileName.endsWith(".doc") || fileName.endsWith(".docx")){
				imageView.setImageDrawable(context.getResources().getDrawable(
						R.drawable.docw_file));
			}
			else if (fileName.endsWith(".apk")) {
				try {
					// APK files show the platform's default app icon. The app's own apk drawable
					// is used only if that lookup throws.
					Drawable drawable = ContextCompat.getDrawable(context, android.R.drawable.sym_def_app_icon);
					imageView.setImageDrawable(drawable);
				} catch (Exception e) {
					imageView.setImageDrawable(context.getResources().getDrawable(
							R.drawable.apk));
				}

				
			} else if (fileName.endsWith(".html")) {
				imageView.setImageDrawable(context.getResources().getDrawable(
						R.drawable.html_file));
			} else if (fileName.endsWith(".jpg") || fileName.endsWith(".png")) {
				imageView.setImageDrawable(context.getResources().getDrawable(
						R.drawable.image_default));
			}else if (fileName.endsWith(".mp4") || fileName.endsWith(".3gp") || fileName.endsWith(".avi")) {
				imageView.setImageDrawable(context.getResources().getDrawable(
						R.drawable.video));
			} else if (fileName.endsWith(".mp3") || fileName.endsWith(".amr") || fileName.endsWith(".wav")|| fileName.endsWith(".ogg")) {
				imageView.setImageDrawable(context.getResources().getDrawable(
						R.drawable.audio4));
			} else {
				imageView.setImageDrawable(context.getResources().getDrawable(
						R.drawable.file_image));
			}
			// 1048576 is 1024 × 1024. Long division runs before Double.toString, so 2,621,440
			// bytes shows "2.0 MB".
			if (files.get(position).length() >= 1048576) {
				fileName = fileName + "\n"
						+ Double.toString(files.get(position).length() / 1048576)+ " MB";
			}

			// Smaller files show whole kilobytes, so a 500-byte file shows "0 KB".
			if (files.get(position).length() < 1048576) {
				fileName = fileName + "\n"
						+ Long.toString(files.get(position).length() / 1024)+ " KB";
			}

			if (checkedFiles.contains(files.get(position))) {
				checkBox.setChecked(true);
			}
		}

		// Checkbox visibility is set in both branches because a recycled row may carry the other
		// state.
		if (files.get(position).isDirectory()) {
			imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.folder));
			checkBox.setVisibility(View.GONE);
		}

	
		TextView textView = view.findViewById(R.id.textView1);
		textView.setText(fileName);
		return view;
	}

	public void addFiles(Collection<? extends File> files) {
		// Appends to the backing list without notifying, so the caller must call
		// notifyDataSetChanged.
		this.files.addAll(files);
}
}
