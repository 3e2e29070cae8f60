/*
 * An AMap MapView built in code fills the screen. Its lifecycle calls come from the activity's own
 * callbacks. A marker with the store's name and address sits at the given coordinates, with the
 * camera centred there.
 */
package com.ixdelin.mobile.module.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;

/**
 * Shows the store of the extras on the map: a marker with its name and address at its position.
 */
public class StoreMapActivity extends AppCompatActivity {

    private MapView mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapView = new MapView(this);
        setContentView(mapView);
        // The map view gets the saved state first, before getMap is used.
        mapView.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String name = intent.getStringExtra("intent_key_name");
        setTitle(name);
        // Missing coordinates default to 0, 0.
        LatLng position = new LatLng(intent.getDoubleExtra("intent_key_latitude", 0), intent.getDoubleExtra("intent_key_longitude", 0));
        AMap map = mapView.getMap();
        // showInfoWindow opens the marker's name and address bubble without a tap.
        map.addMarker(new MarkerOptions().position(position).title(name).snippet(intent.getStringExtra("intent_key_address"))).showInfoWindow();
        // Jumps straight to zoom level 16 with no animation.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 16));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        // The map is paused before the activity, the reverse of onResume.
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Frees the map before the activity is torn down.
        mapView.onDestroy();
        super.onDestroy();
    }
}
