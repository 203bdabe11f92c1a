package quavero.appshare;

/**
 * Name, size and path are fixed; duration is 0 unless the four-argument constructor is used.
 */
public class MediaItem {
	
	 final String path;
	 final String name;
	 final long size;
	private long duration;
	 
	 
	 public MediaItem(String name,long size,String path) {
		this.path=path;
		this.name=name;
		this.size=size;
	}
	 public MediaItem(String name,long size,String path,long duration) {
		this.path=path;
		this.name=name;
		this.size=size;
		this.duration=duration;
	}
	 long getDuration(){
		 return duration;
	 }
}
