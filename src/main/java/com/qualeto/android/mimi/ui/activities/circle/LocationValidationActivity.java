/*
 * Shows the user's current position on a map and asks the server to confirm, by that position,
 * that the user belongs to the organization passed in the intent. onCreate registers an observer
 * on the validation API and then calls locateAndValidate. On a location fix, that method draws a
 * marker, centres the map and sends the coordinates to the server. The server's answer comes back
 * in the observer's onValidatePosition, which either finishes into the organization detail screen
 * or shows the error and the allowed area. onDestroy removes the observer.
 */
package com.qualeto.android.mimi.ui.activities.circle;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolygonOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.api.OrgValidationApi;
import com.qualeto.android.mimi.util.UserProfileLoader;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.support.LocationHelper;
import com.qualeto.android.mimi.models.observers.OrgValidationObserver;
import com.qualeto.android.mimi.models.entities.Coordinate;
import com.qualeto.android.mimi.models.entities.circle.OrgValidationResult;
import com.qualeto.android.mimi.models.entities.circle.OrganizationV2;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.activities.setting.FeedbackActivity;
import com.qualeto.android.mimi.ui.activities.webview.WebViewActivity;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;
import com.qualeto.mimi.model.domain.mobile.status.MobileErrorCode;

import java.util.ArrayList;
import java.util.List;

public class LocationValidationActivity extends BaseMimiActivity {

    private MapView mapView;
    private TextView statusText, messageText;
    private BaiduMap baiduMap;
    private ProgressBar progressBar;
    private OrganizationV2 organization;
   
    private OrgValidationApi validationApi;
    private OrgValidationObserver validationObserver;
    private CoordinateConverter coordinateConverter;

    public static void start(Activity activity, OrganizationV2 org) {
        Intent intent = new Intent(activity, LocationValidationActivity.class);
        intent.putExtra("org", org);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes the intent carries extras with an "org" entry, as start() provides; getExtras()
        // returns null when an intent has no extras at all.
        organization = (OrganizationV2) getIntent().getExtras().getSerializable("org");
        validationApi = HandlerRegistry.getInstance().getOrgValidationApi();
        
        // The Baidu SDK must be initialized before setContentView inflates a layout that contains
        // a MapView.
        SDKInitializer.initialize(getApplicationContext());
        setContentView(R.layout.activity_location_validation);

        mapView = (MapView) findViewById(R.id.map_view);
        mapView.showZoomControls(false);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        baiduMap = mapView.getMap();
        baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        baiduMap.setMyLocationEnabled(true);
        ((TextView) findViewById(R.id.org_name)).setText(organization.getName());
        statusText = (TextView) findViewById(R.id.status);
        messageText = (TextView) findViewById(R.id.validation_message);

        findViewById(R.id.validation_feedback).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FeedbackActivity.start(LocationValidationActivity.this);
            }
        });

        validationObserver = new OrgValidationObserver() {

            @Override
            protected void onValidatePosition(OrgValidationResult result) {
                super.onValidatePosition(result);

                AppUtils.setVisibilityIfChanged(progressBar, View.GONE);
                
                if (result.getStatusCode() == 0) {
                    toastHelper.showResText(R.string.toast_validation_success, Toast.LENGTH_SHORT);
                    // MyCircleActivity's preference listener watches these two keys, so this write
                    // makes its list rebuild and its red dot update.
                    settingsStore.saveUserValue(false, "organizationValidationNeeded");
                    settingsStore.saveUserValue(true, "first_organization_need_validation_reddot");
                 
                    // Passing true forces a profile reload, so the screens that follow see the
                    // validated state.
                    UserProfileLoader.getInstance().requireProfileAndPrivilege(LocationValidationActivity.this, null, true);
                    OrgDetailActivity.start(LocationValidationActivity.this);
                    LocationValidationActivity.this.finish();
                    
                } else if (result.getStatusCode() != -1) {
                    AppUtils.setVisibilityIfChanged(messageText, View.VISIBLE);
                    messageText.setText(result.getErrMsg());

                    statusText.setText(R.string.validation_status_failed);
                  
                    if (result.getStatusCode() == MobileErrorCode.ORG_VALIDATION_BY_LOCATION_FAILED.getCode()
                            && result.getData() != null) {
                        List<Coordinate> coordinateList = (List<Coordinate>) result.getData();
                        // Fewer than three points cannot form a polygon, so those replies show
                        // only the message.
                        if (coordinateList.size() >= 3) {
                            List<LatLng> pts = toLatLngList(coordinateList);
                            // The fill uses the stroke's RGB with alpha 0x3F instead of 0xFF, so
                            // the area is a translucent tint inside a 5-pixel opaque outline.
                            OverlayOptions ooPolygon = new PolygonOptions().points(pts).stroke(new Stroke(5, 0xFF579BFF))
                                    .fillColor(0x3F579BFF);
                            baiduMap.addOverlay(ooPolygon);
                        }
                    }
                }
            }

        };

        validationApi.addObserver(validationObserver);

        locateAndValidate();
    }

    private void locateAndValidate() {
        AppModels.getInstance().getLocationHelper().requestLocation(new LocationHelper.LocationCallback() {

            @Override
            public void onSuccess(BDLocation location) {
                // The fix is converted only for drawing on the map; the server call below receives
                // the raw values.
                LatLng baiduLatLng = convertCoordinate(new LatLng(location.getLatitude(), location.getLongitude()));

                MyLocationData locData = new MyLocationData.Builder().accuracy(location.getRadius())
                        .direction(100).latitude(baiduLatLng.latitude).longitude(baiduLatLng.longitude).build();
                MapStatus mapstatus = new MapStatus.Builder().target(baiduLatLng).zoom(18).build();

                BitmapDescriptor mCurrentMarker = BitmapDescriptorFactory.fromResource(R.drawable.ic_location_pin);
                OverlayOptions options = new MarkerOptions().position(baiduLatLng).icon(mCurrentMarker);
                baiduMap.addOverlay(options);

                MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mapstatus);
                baiduMap.setMapStatus(mapStatusUpdate);

                baiduMap.setMyLocationData(locData);
                // The location data is applied before the layer is disabled; the pin overlay above
                // is what stays visible.
                baiduMap.setMyLocationEnabled(false);

                location.getRadius();

                // The arguments go longitude first, then latitude, unconverted.
                validationApi.validatePosition(organization.getId(), location.getLongitude(), location.getLatitude());
            }

            @Override
            public void onFailure() {
                // With no fix, nothing is sent to the server. The dialog offers a repair page and
                // a cancel that only closes it, so there is no automatic retry.
                ThemedAlertDialogBuilder alert = new ThemedAlertDialogBuilder(LocationValidationActivity.this, displayMetrics, eventBus);
                alert.setMessage(R.string.dialog_msg_location_validation_refactor);
                alert.setPositiveButton(R.string.repair, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WebViewActivity.startWithPath(LocationValidationActivity.this, "location");
                    }
                });
                alert.setNegativeButton(R.string.cancel, null);
                alert.show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK with request code 7 runs the location and validation again; all other
        // results are ignored.
        if (resultCode == RESULT_OK && requestCode == 7) {
            locateAndValidate();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mapView.onDestroy();
        // Without removal, the API would keep calling back into a destroyed activity and touch its
        // dead views.
        validationApi.deleteObserver(validationObserver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The MapView needs the activity lifecycle forwarded to it in onResume, onPause and
        // onDestroy.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        mapView.onPause();
    }

    /**
     * The converter is created once, set to the COMMON source type, and reused. Each call
     * overwrites its input coordinate and then converts, so calls must not interleave.
     */
    private LatLng convertCoordinate(LatLng latlng) {
        if (coordinateConverter == null) {
            coordinateConverter = new CoordinateConverter();
            coordinateConverter.from(CoordinateConverter.CoordType.COMMON);
        }

        coordinateConverter.coord(latlng);
        return coordinateConverter.convert();
    }

    /**
     * A null or empty list gives an empty list. Otherwise the order is kept and each lat/lon pair
     * is converted the same way as the user's own fix.
     */
    private List<LatLng> toLatLngList(List<Coordinate> list) {
        List<LatLng> result = new ArrayList<LatLng>();
        if (!AppUtils.isCollectionEmpty(list)) {
            for (Coordinate coordinate : list) {
                result.add(convertCoordinate(new LatLng(coordinate.getLat(), coordinate.getLon())));
            }
        }

        return result;
    }
}
