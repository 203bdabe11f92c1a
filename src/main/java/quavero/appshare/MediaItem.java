package quavero.appshare;

/**
 * Name, size and path are fixed; the media store id is 0 unless the four-argument constructor is
 * used.
 */
public class MediaItem {
	
	 final String path;
	 final String name;
	 final long size;
	private long id;
	 
	 
	 public MediaItem(String name,long size,String path) {
		this.path=path;
		this.name=name;
		this.size=size;
	}
	 public MediaItem(String name,long size,String path,long id) {
		this.path=path;
		this.name=name;
		this.size=size;
		this.id=id;
	}
	 long getId(){
		 return id;
	 }
}
