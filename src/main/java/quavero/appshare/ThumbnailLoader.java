/*
 * Fetches a micro thumbnail from MediaStore for an image id and posts it to the handler's thread
 * to be set on an ImageView. The bitmap is set only if the view's tag still equals imagePath, both
 * before the fetch and again at display time.
 */
package quavero.appshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.ImageView;

public class ThumbnailLoader implements Runnable 
{
	long imageId;
	Context context;
	private String imagePath;
	ImageView imageView;
	private Handler handler;
	 ThumbnailLoader(Context context,String imagePath,ImageView imageView,long imageId,Handler handler)
	{
		this.imagePath=imagePath;
		this.imageView=imageView;
		this.context=context;
		this.imageId=imageId;
		this.handler=handler;
	}
	@Override
	public void run() 
	{
		if(imageView==null)
			return;
		final String tag=(String)imageView.getTag();
		// A missing or different tag means the view now shows another item, so the fetch is
		// skipped.
		if(tag==null || !imagePath.equals(tag))
		{
				return;
		}
		else
		{
			// The lookup is by MediaStore id; the path is used only for the tag checks.
			final Bitmap thumbnail=MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), imageId, MediaStore.Images.Thumbnails.MICRO_KIND, new BitmapFactory.Options());
			// The bitmap is set through the handler, on the handler's thread.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if(imageView!=null)
					{
						String tag=(String)imageView.getTag();
						// The view may have been rebound while the thumbnail was loading, so the
						// tag is checked again before the bitmap is set.
						if(imagePath.equals(tag))
						{							
							imageView.setImageBitmap(thumbnail);
						}
					}
				}
				
			});
		}	
	}
}
