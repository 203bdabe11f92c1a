/*
 * ArrayAdapter that shows each MediaItem's name and size beside a placeholder icon, with a
 * checkbox ticked when selectedItems holds an item with the same path. When the placeholder is the
 * image default, each row also posts a ThumbnailLoader to the handler the caller supplied. A
 * main-looper handler is passed along with it for returning to the UI thread.
 */
package quavero.appshare;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MediaItemAdapter extends ArrayAdapter<MediaItem>{
	private Handler mainHandler;
	private Handler imageHandler;
	/**
	 * Same list given to super, so addItems and ArrayAdapter.clear act on one list.
	 */
	private List<MediaItem> items;
	int layoutResId;
	Context context;
	private int placeholderResId;
	private Drawable placeholderDrawable;
	private ArrayList<MediaItem> selectedItems;
	
	MediaItemAdapter(Context context,int resId,List<MediaItem> items,int placeholderResId, ArrayList<MediaItem> selectedItems,Handler callerHandler) {
		super(context,resId,items);
		this.context=context;
		this.layoutResId=resId;
		this.items=items;
		this.placeholderResId=placeholderResId;
		this.selectedItems=selectedItems;
		this.mainHandler=new Handler(context.getMainLooper());
		this.imageHandler=callerHandler;
		// Loaded once and shared by every row.
		placeholderDrawable=context.getResources().getDrawable(placeholderResId);
	}
	
	@Override
	public View getView(int position, View reusablView, ViewGroup parent) {
	
		CheckBox checkBox;
		// A recycled row is unchecked and blanked before rebinding.
		if (reusablView!=null) {
			checkBox=reusablView.findViewById(R.id.checkBox1);
			checkBox.setChecked(false);
			TextView textView=reusablView.findViewById(R.id.textView1);
			textView.setText("");
		}else {
			LayoutInflater inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			reusablView=inflater.inflate(layoutResId, parent,false);
			checkBox=reusablView.findViewById(R.id.checkBox1);
		}
		ImageView appImageView=reusablView.findViewById(R.id.imageView1);
		appImageView.setImageDrawable(placeholderDrawable);
		TextView appTextView=reusablView.findViewById(R.id.textView1);
		String text="";
		MediaItem item=items.get(position);
		if (item.size>=1048576) {
			// Integer division runs first, so 5,500,000 bytes shows "5.0 MB".
			double sizeInMegaByte=item.size/1048576;
	       text=item.name+"\n"+context.getResources().getString(R.string.size)+":"+Double.toString(sizeInMegaByte)+" MB";
		}
		if (item.size<1048576) {
			long sizeInKiloByte=item.size / 1024;	
			text=item.name+"\n"+context.getResources().getString(R.string.size)+":"+Long.toString(sizeInKiloByte)+" KB";
		}
		appTextView.setText(text);

		// Matching by path lets a separately built item for the same file still show as checked.
		if (containsItem(selectedItems,item))checkBox.setChecked(true);
		if (placeholderResId==R.drawable.image_default) {
			try {
				String path=item.path;
				// The tag records which path this view was last bound to.
				appImageView.setTag(path);
				// Any exception while building or posting the loader is dropped, and the row keeps
				// its placeholder.
				imageHandler.post(new ThumbnailLoader(context, path, appImageView,item.getId(),mainHandler));
			} catch (Exception  e) {
			}
			
		}
		return reusablView;
		
	}
	
	public void addItems(Collection<? extends MediaItem> newItems) {
		// No notification here; callers follow with notifyDataSetChanged, as the audio search
		// does.
		items.addAll(newItems);
	}
	
	
	private boolean containsItem(ArrayList<MediaItem> items,MediaItem target) {
		boolean found=false;
		for (MediaItem item:items) {
			if (item.path.equals(target.path)) {
				found=true;
				break;
			}
		}
		return found;	
	}		

}
