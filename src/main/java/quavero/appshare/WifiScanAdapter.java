/*
 * Shows the SSID of each Wi-Fi scan result. The row whose SSID matches the remembered connecting
 * result gets an extra line with the "connecting" string. The caller sets or clears that result
 * through setConnectingResult, and rows only change when they are next drawn.
 */
package quavero.appshare;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class WifiScanAdapter extends ArrayAdapter<ScanResult>{

    private List<ScanResult> results;
    Context context;
    private int layoutResId;
    /**
     * null means no row is marked as connecting.
     */
    private ScanResult connectingResult = null;

    WifiScanAdapter(Context context, int resource, List<ScanResult> results) {
        super(context, resource, results);
        this.context = context;
        this.results = results;
        this.layoutResId = resource;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is not reset, because its text is fully rewritten below.
		if(convertView == null){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(layoutResId, parent, false);
		}

        TextView textView = convertView.findViewById(R.id.textView);
        String id = results.get(position).SSID;

        // Matching is by SSID, so every row sharing that network name gets the extra line,
        // including two access points with the same SSID.
        if(connectingResult != null && connectingResult.SSID.equals(results.get(position).SSID))
            id += "\n" + context.getResources().getString(R.string.connecting);

		textView.setText(id);
		
		return convertView;
	}

    /**
     * Passing null clears the marker; the list needs notifyDataSetChanged() to show the change.
     */
    void setConnectingResult(ScanResult connectingResult){
        this.connectingResult = connectingResult;
    }

    ScanResult getConnectingResult(){
        return this.connectingResult;
    }
}
