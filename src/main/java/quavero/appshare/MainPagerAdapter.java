/*
 * Supplies a fixed list of fragments to a pager by index and gives each page a title. Positions 0
 * to 3 get the apps, music, videos and images titles, and any other position gets the files title.
 */
package quavero.appshare;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class MainPagerAdapter extends FragmentPagerAdapter 
{
	
	private List<Fragment> fragments;
	
	Context context;
	
	MainPagerAdapter(FragmentManager fm,List<Fragment> fragments,Context context)
	{
		super(fm);
		this.fragments=fragments;
		this.context=context;
	}

	@Override
	public Fragment getItem(int i) 
	{
		// The same fragment instance is returned each time for a given index.
		return fragments.get(i);
	}

	@Override
	public int getCount() 
	{
		return fragments.size();
	}
	
	@Override
	public CharSequence getPageTitle(int position)
	{
		// The titles only match if the fragment list is given in this same order.
		if(position==0)
			return context.getResources().getString(R.string.apps);
		else if(position==1)
			return context.getResources().getString(R.string.music);
		else if(position==2)
			return context.getResources().getString(R.string.videos);
		else if(position==3)
			return context.getResources().getString(R.string.images);
		else
			return context.getResources().getString(R.string.files);
	}

}
