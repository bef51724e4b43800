/*
 * Shows the cities enabled for the connected device type as pins on a map, with a custom info
 * window that shows the city name, and opens the city setting screen when that window is tapped.
 * The map arrives asynchronously in onMapReady, while the device type and the service come from
 * the host activity. Both onMapReady and onServiceConnected therefore try to load markers and
 * update the map's visibility, and whichever runs with all inputs present does the work. Markers
 * are added once and the country type is read once per fragment instance, and zoom is held at or
 * below MAX_ZOOM.
 */
package com.dradania.gshockplus.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.CityInfo;
import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.location.CountryJudgmentServer;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

/**
 * Fragment of city map view.
 */
public final class CityMapFragment extends MapFragment implements OnMapReadyCallback {

    /**
     * Zoom level the camera is pulled back to whenever the user zooms in past it.
     */
    private static final float MAX_ZOOM = 6.5f;

    /**
     * Set once markers have been added, so later calls add no duplicates.
     */
    private boolean mLoadMarkers = false;
    private GoogleMap mMap;
    private GshockplusUtil.DeviceType mDeviceType = null;
    /**
     * Country type from the service, cached after the first lookup.
     */
    private CountryJudgmentServer.CountryType mCountryType = null;

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The map is delivered later through this fragment's onMapReady.
        getMapAsync(this);
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        mMap = googleMap;
        // With no map there is no setup, and the fields stay in their unloaded state.
        if (mMap == null) {
            return;
        }

        mMap.setOnCameraChangeListener(mOnCameraChangeListener);
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        final UiSettings uiSettings = mMap.getUiSettings();
        uiSettings.setCompassEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setTiltGesturesEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setMapToolbarEnabled(false);

        mMap.setInfoWindowAdapter(new CustomInfoAdapter());
        mMap.setOnInfoWindowClickListener(mOnInfoWindowClickListener);

        final CityActivity activity = (CityActivity) getActivity();
        if (activity != null) {
            // This may still be null if no device is connected yet; loadMarkers then waits for
            // onServiceConnected.
            mDeviceType = activity.getConnectedDeviceType();
        }
        loadMarkers();
        updateMapViewForChina();
    }

    public void onServiceConnected(final GattClientService service) {
        final GshockplusActivityBase activity = (GshockplusActivityBase) getActivity();
        // Keeps any device type already obtained in onMapReady.
        if (mDeviceType == null) {
            mDeviceType = activity.getConnectedDeviceType();
        }
        loadMarkers();
        updateMapViewForChina();
    }

    /*
     * 中国警告対応：国判定結果が中国だったら、地図Fragmentを画面上から消す
     */
    private void updateMapViewForChina() {
        final GshockplusActivityBase activity = (GshockplusActivityBase) getActivity();
        final GattClientService service = activity.getGattClientService();
        final View v = getView();

        if (v == null) {
            return;
        }
        // Without a service the country cannot be checked, so the map stays hidden; INVISIBLE
        // keeps its space in the layout.
        if (service == null) {
            v.setVisibility(View.INVISIBLE);
            return;
        }
        // The lookup happens only once, and later calls reuse the cached value.
        if (mCountryType == null) {
            final CountryJudgmentServer server = service.getCountryJudgmentServer();
            mCountryType = server.getCountryType();
            Log.d(Log.Tag.USER, "CitySettingActivity updateMapViewForChina() countryType=" + mCountryType);
        }
        if (mCountryType == CountryJudgmentServer.CountryType.CN) {
            v.setVisibility(View.INVISIBLE);
        } else {
            v.setVisibility(View.VISIBLE);
        }
    }

    private void loadMarkers() {
        if (mLoadMarkers || mMap == null || mDeviceType == null) {
            return;
        }
        mLoadMarkers = true;

        final List<CityInfo> cityList = ((GshockplusApplication) getActivity().getApplication()).getCityInfoList();
        // All markers share one icon descriptor.
        final BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(R.drawable.fig_location_pin);

        for (final CityInfo city : cityList) {
            if (city.isUtc() || !city.isEnableWT(mDeviceType)) {
                continue;
            }
            final MarkerOptions markerOption = new MarkerOptions();
            markerOption.position(city.getLatLng());
            // The marker title is the city name, which the info window click uses to find the city
            // again.
            markerOption.title(city.getCity());
            markerOption.icon(descriptor);
            mMap.addMarker(markerOption);
        }
    }

    private final GoogleMap.OnCameraChangeListener mOnCameraChangeListener = new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(final CameraPosition cameraPosition) {
            if (mMap == null) {
                return;
            }

            final float zoom = cameraPosition.zoom;
            Log.d(Log.Tag.USER, "onCameraChange() zoom=" + zoom);

            // For example, pinching to zoom 8 animates back to 6.5, and the camera change that
            // lands at 6.5 does not trigger this again.
            if (MAX_ZOOM < zoom) {
                mMap.animateCamera(CameraUpdateFactory.zoomTo(MAX_ZOOM));
            }
        }
    };

    private final GoogleMap.OnInfoWindowClickListener mOnInfoWindowClickListener =
            new GoogleMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(final Marker marker) {
            final CityActivity activity = (CityActivity) getActivity();
            final List<CityInfo> cityList = ((GshockplusApplication) activity.getApplication()).getCityInfoList();
            final String name = marker.getTitle();

            Log.d(Log.Tag.USER, "onInfoWindowClick() city=" + name);
            for (final CityInfo city : cityList) {
                // Matches the title against WT_APP cities only; the first match opens the setting
                // screen, and no match does nothing.
                if (city.getCityType() != CityInfo.CityType.WT_APP || !city.getCity().equals(name)) {
                    continue;
                }
                activity.startCitySettingActivity(city);
                break;
            }
        }
    };

    /**
     * One info window view is inflated once and reused for every marker, with only its title
     * replaced.
     */
    private class CustomInfoAdapter implements GoogleMap.InfoWindowAdapter {

        private final View mInfoWindow;

        public CustomInfoAdapter() {
            mInfoWindow = getActivity().getLayoutInflater().inflate(R.layout.info_window, null);
        }

        @Override
        public View getInfoContents(final Marker marker) {
            ((TextView) mInfoWindow.findViewById(R.id.text_title)).setText(marker.getTitle());
            return mInfoWindow;
        }

        @Override
        public View getInfoWindow(final Marker marker) {
            // Returning null keeps the map's default window frame, with the getInfoContents view
            // placed inside it.
            return null;
        }
    }
}
