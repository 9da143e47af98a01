package com.syveto.anfomo.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.syveto.anfomo.PingDetailActivity;
import com.syveto.anfomo.R;
import com.syveto.anfomo.controller.AnalyticsRequestController;
import com.syveto.anfomo.model.Device;
import com.syveto.anfomo.model.Ping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the pings as markers on a map. Every camera move reports the visible region to the
 * activity, which loads the pings for it. A marker's info window opens the ping's detail. The
 * setters may be called before the view exists; the map picks their values up when it is made.
 */
public class SonarMapFragment extends Fragment implements GoogleMap.OnCameraChangeListener, GoogleMap.OnInfoWindowClickListener {
    private static final float ZOOM = 13f;

    public interface OnMapChangeListener {
        public void replaceCurrentFragmentWithList();
        public void onCameraUpdated(VisibleRegion newVisibleRegion);
    }

    public Location currentLocation;
    private MapView _mapView;
    private GoogleMap _map;
    private Device _device;
    private Long _wantedPingId;
    private List<Ping> _pings = new ArrayList<Ping>();
    private Map<Marker, Ping> _markers = new HashMap<Marker, Ping>();
    private OnMapChangeListener _listener;

    public void setCurrentLocation(Location location) {
        currentLocation = location;
        if (_map != null && location != null) {
            _map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), ZOOM));
        }
    }

    public void setDevice(Device device) {
        _device = device;
    }

    public void setWantedPingId(Long wantedPingId) {
        _wantedPingId = wantedPingId;
    }

    public void setPings(List<Ping> pings) {
        _pings = pings;
    }

    /**
     * Replaces the markers with one for each ping and sends the map impression of each.
     */
    public void addMarkersForPings() {
        if (_map == null) {
            return;
        }
        _map.clear();
        _markers.clear();
        AnalyticsRequestController arc = new AnalyticsRequestController(getActivity(), _device == null ? "" : _device.getToken());
        for (Ping ping : _pings) {
            Marker marker = _map.addMarker(new MarkerOptions()
                    .position(new LatLng(ping.getLatitude(), ping.getLongitude()))
                    .title(ping.getName())
                    .snippet(ping.getUser().getName()));
            _markers.put(marker, ping);
            arc.initiateRequestForMapImpression(String.valueOf(ping.getId()));
        }
    }

    /**
     * Opens the info window of the wanted ping's marker, or of the only marker.
     */
    public void openFirstMarker() {
        for (Map.Entry<Marker, Ping> entry : _markers.entrySet()) {
            if ((_wantedPingId != null && entry.getValue().getId() == _wantedPingId) || _markers.size() == 1) {
                entry.getKey().showInfoWindow();
                return;
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        _listener = (OnMapChangeListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sonar_map_fragment, container, false);
        _mapView = (MapView) view.findViewById(R.id.sonar_map_view);
        _mapView.onCreate(savedInstanceState);
        _map = _mapView.getMap();
        _map.setOnCameraChangeListener(this);
        _map.setOnInfoWindowClickListener(this);
        view.findViewById(R.id.sonar_map_list_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _listener.replaceCurrentFragmentWithList();
            }
        });
        setCurrentLocation(currentLocation);
        addMarkersForPings();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        _mapView.onResume();
    }

    @Override
    public void onPause() {
        _mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        _mapView.onDestroy();
        _map = null;
        super.onDestroyView();
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        if (_map != null) {
            VisibleRegion region = _map.getProjection().getVisibleRegion();
            _listener.onCameraUpdated(region);
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        Ping ping = _markers.get(marker);
        if (ping == null) {
            return;
        }
        if (currentLocation != null) {
            ping.calculateDistanceFromCoordinates(currentLocation.getLatitude(), currentLocation.getLongitude());
        }
        AnalyticsRequestController arc = new AnalyticsRequestController(getActivity(), _device.getToken());
        arc.initiateRequestForMapTap(String.valueOf(ping.getId()));
        Intent intent = new Intent(getActivity(), PingDetailActivity.class);
        intent.putExtra("com.syveto.anfomo.model.ping", ping.toJson().toString());
        intent.putExtra("com.syveto.anfomo.model.device", _device.toJson().toString());
        startActivity(intent);
    }
}
