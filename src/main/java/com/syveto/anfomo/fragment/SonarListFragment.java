/*
 * Lists pings through a SonarAdapter the caller supplies and opens a detail screen when one is
 * tapped. The caller must call setAdapter before the view is created, because onCreateView hands
 * the adapter to the ListView only once. The caller must also call setDevice before any tap,
 * because each tap reads the device token and JSON. On a tap, the ping's distance is recomputed
 * from currentLocation when one is set, an analytics list-tap request is sent with the ping id,
 * and PingDetailActivity starts with the ping and device passed as JSON strings.
 */
package com.syveto.anfomo.fragment;

import android.app.ListFragment;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.syveto.anfomo.PingDetailActivity;
import com.syveto.anfomo.R;
import com.syveto.anfomo.adapters.SonarAdapter;
import com.syveto.anfomo.controller.AnalyticsRequestController;
import com.syveto.anfomo.model.Device;
import com.syveto.anfomo.model.Ping;

public class SonarListFragment extends ListFragment implements AdapterView.OnItemClickListener{

    private ListView _listView;
    private SonarAdapter _adapter;
    private Device _device;
    private Location currentLocation;

    /**
     * May stay null; taps then skip the distance update and the ping keeps whatever distance it
     * already had.
     */
    public void setCurrentLocation(Location currentLocation){
        this.currentLocation = currentLocation;
    }

    /**
     * Like the listener set in onViewCreated, this one also updates the ping's distance from
     * currentLocation.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d("SLF", "onItemClick hit, adapter is: " + this.getAdapter());
        // Tests the adapter through getAdapter but reads items from _adapter, which is the same
        // field. Each item is cast to Ping, so the adapter must hold only Ping items.
        if (this.getAdapter() != null) {
            Ping ping = (Ping) _adapter.getItem(position);
            if(currentLocation != null){
                ping.calculateDistanceFromCoordinates(currentLocation.getLatitude(), currentLocation.getLongitude());
            }
            Log.i("PING", "PingDetailActivity intent to go");
            // The analytics request goes out before the activity starts; getDevice() must be
            // non-null here, as must _device below.
            AnalyticsRequestController arc = new AnalyticsRequestController(getActivity(), this.getDevice().getToken());
            arc.initiateRequestForListTap(String.valueOf(ping.getId()));
            Intent intent = new Intent(getActivity(), com.syveto.anfomo.PingDetailActivity.class);
            // Ping and device are passed as JSON text under fully qualified keys, so the detail
            // screen receives strings rather than these objects.
            intent.putExtra("com.syveto.anfomo.model.ping", ping.toJson().toString());
            intent.putExtra("com.syveto.anfomo.model.device", _device.toJson().toString());
            startActivity(intent);
        }
    }

    public SonarAdapter getAdapter(){
        return _adapter;
    }

    /**
     * Only stores the field; a ListView that already exists keeps the adapter it was given in
     * onCreateView.
     */
    public void setAdapter(SonarAdapter adapter) { _adapter = adapter; }

    public Device getDevice(){
        return _device;
    }

    public void setDevice(Device device){
        _device = device;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        _listView = (ListView) inflater.inflate(R.layout.sonar_list_fragment, container, false);
        // getAdapter() may still be null here, which leaves the list empty until the view is
        // created again.
        _listView.setAdapter(getAdapter());

        return _listView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Replaces any item listener set earlier on the list; this one also updates the ping's
        // distance from currentLocation.
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("SLF2", "onItemClick hit; it's adapter is: " + getAdapter());
                if (getAdapter() != null) {
                    // Same steps as the class's onItemClick, except that the analytics request is
                    // sent before the log line. A change to one handler has to be copied to the
                    // other.
                    Ping ping = (Ping) getAdapter().getItem(position);
                    if (currentLocation != null) {
                        ping.calculateDistanceFromCoordinates(currentLocation.getLatitude(), currentLocation.getLongitude());
                    }
                    //fire analytics request here
                    AnalyticsRequestController arc = new AnalyticsRequestController(getActivity(), getDevice().getToken());
                    arc.initiateRequestForListTap(String.valueOf(ping.getId()));
                    Log.i("PING", "PingDetailActivity intent to go");
                    Intent intent = new Intent(getActivity(), com.syveto.anfomo.PingDetailActivity.class);
                    intent.putExtra("com.syveto.anfomo.model.ping", ping.toJson().toString());
                    intent.putExtra("com.syveto.anfomo.model.device", _device.toJson().toString());
                    startActivity(intent);
                }
            }
        });
    }

    public ListView get_listView() {
        return _listView;
    }

    /**
     * Replacing the field after onViewCreated does not move the item listener, which stays on the
     * ListView it was set on.
     */
    public void set_listView(ListView _listView) {
        this._listView = _listView;
    }
}
