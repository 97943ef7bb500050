package com.jalnero.geode.MainScreens;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnero.geode.R;
import com.jalnero.geode.Utility.Satellite;

import java.util.List;

/**
 * A fragment class that will hold the skyplot information
 */
public class SkyplotFragment extends Fragment implements ViewTreeObserver.OnGlobalLayoutListener {

    // these will store the container size and position information once the layout is complete
    int mPointContainerHeight = 0;
    /**
     * All of these stay 0 until the first global layout. Before then, centerX and scaleFactor are
     * 0, so every point lands at the container's origin.
     */
    int mPointContainerWidth = 0;
    float mPointContainerX = 0;
    float mPointContainerY = 0;
    int mGraphContainerHeight = 0;
    int mGraphContainerWidth = 0;
    int mCompassWidth = 0;
    int mCompassHeight = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The listener stays until the view is destroyed, so it runs on every layout pass and
        // keeps the sizes current after resizes or rotation.
        getView().getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onDestroyView() {
        getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
        super.onDestroyView();
    }

    /**
     * This happens after all the layouts are rendered, so that we know the dimensions of the layouts
     */
    @Override
    public void onGlobalLayout() {
        View view = getView();
        if (view != null) {
            // these are the two main containers...
            // map container to hold the compass image
            RelativeLayout pointContainer = (RelativeLayout) view.findViewById(R.id.skyplot_point_container);
            mPointContainerHeight = pointContainer.getHeight();
            mPointContainerWidth = pointContainer.getWidth();
            mPointContainerX = pointContainer.getX();
            mPointContainerY = pointContainer.getY();

            // and the container to hold the satellite signal-strength
            LinearLayout graphContainer = (LinearLayout) view.findViewById(R.id.skyplot_graph_container);
            mGraphContainerHeight = graphContainer.getHeight();
            mGraphContainerWidth = graphContainer.getWidth();

            // compass as well
            ImageView compass = (ImageView) view.findViewById(R.id.skyplot_compass_image);
            mCompassHeight = compass.getHeight();
            mCompassWidth = compass.getWidth();
        }
    }


    /**
     * This add the selected satellites to the map
     *
     * @param satellites the selected satellites to be plotted
     */
    public void addSatellites(List<Satellite> satellites) {
        // Overlay the satellite bars to the map
        if (getView() == null)
            return;
        // add points to the map...
        RelativeLayout pointContainer = (RelativeLayout) getView().findViewById(R.id.skyplot_point_container);

        // add bars to the graph...
        LinearLayout graphContainer = (LinearLayout) getView().findViewById(R.id.skyplot_graph_container);
        // This requests a layout and a redraw, so points that are gone disappear even when the
        // list is empty.
        pointContainer.removeAllViews();
        graphContainer.removeAllViews();

        for (Satellite satellite : satellites) {
            // basic information for plotting
            int satNumber = satellite.getSatelliteNumber();
            // see if satellite is already in the point container
            TextView point = (TextView) pointContainer.findViewById(satNumber);
            boolean exists = true;
            if (point == null) {
                exists = false;
                // instantiate new point view
                LayoutInflater inflater = LayoutInflater.from(pointContainer.getContext());
                // determine which point view to instantiate based on the type of satellite
                if (satellite.getTracking() == Satellite.TRACKING_UNTRACKED) {
                    // inflate the 'satellite tracked' point view
                    point = (TextView) inflater.inflate(R.layout.skyplot_tracking_point, pointContainer, false);
                } else {
                    // default empty satellite point
                    // get the correct type of satellite point to instantiate
                    if (satellite.isGps()) {
                        point = (TextView) inflater.inflate(R.layout.skyplot_gps_point, pointContainer, false);
                    } else if (satellite.isGlonass()) {
                        point = (TextView) inflater.inflate(R.layout.skyplot_glonass_point, pointContainer, false);
                    } else if (satellite.isGalileo()) {
                        point = (TextView) inflater.inflate(R.layout.skyplot_galileo_point, pointContainer, false);
                    } else if (satellite.isQzss()) {
                        point = (TextView) inflater.inflate(R.layout.skyplot_qzss_point, pointContainer, false);
                    } else if (satellite.isBeidou()) {
                        point = (TextView) inflater.inflate(R.layout.skyplot_beidou_point, pointContainer, false);
                    } else if (satellite.isSbas()) {
                        point = (TextView) inflater.inflate(R.layout.skyplot_sbas_point, pointContainer, false);
                    } else {
                        // default 'satellite tracked' view
                        point = (TextView) inflater.inflate(R.layout.skyplot_tracking_point, pointContainer, false);
                    }
                }
                // set default view id to satellite number
                point.setId(satNumber);
            }
            // update the text of the existing point
            point.setText(Integer.toString(satNumber));

            // use satellite's elevation and angle to plot it onto corresponding spot in the satellite point container
            float centerX = mPointContainerWidth / 2.0f;
            float centerY = mPointContainerHeight / 2.0f;
            // The smaller compass side keeps the plotted circle inside the image.
            int graphSize = mCompassHeight < mCompassWidth ? mCompassHeight : mCompassWidth;
            // scale so that 90 degrees from the zenith spans half the graph size (the radius)
            float scaleFactor = graphSize / 180.0f;
            double x = getPlotXOffset(satellite.getElevation(), satellite.getAzimuth(), scaleFactor);
            double y = getPlotYOffset(satellite.getElevation(), satellite.getAzimuth(), scaleFactor);
            // re-position the point
            point.setX(centerX + (float) x);
            point.setY(centerY + (float) y);

            // Only newly inflated points are added; a reused point has only been moved.
            if (!exists) {
                pointContainer.addView(point);
            }

        }
    }

    /**
     * Clears all the points plotted onto the screen
     */
    public void clear() {
        // clear skyplot and satellite bar-graphs
        RelativeLayout pointContainer = (RelativeLayout) getView().findViewById(R.id.skyplot_point_container);
        LinearLayout graphContainer = (LinearLayout) getView().findViewById(R.id.skyplot_graph_container);
        pointContainer.removeAllViews();
        graphContainer.removeAllViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_skyplot, container, false);
    }

    /**
     * Used to place a point onto the compass based on the scale factor, angle, and elevation of the point
     *
     * @param elevation   the elevation of the point/satellite
     * @param angle       the angle of the point/satellite
     * @param scaleFactor scale of graph
     * @return the horizontal offset from the center of the graph
     */
    public static double getPlotXOffset(double elevation, double angle, double scaleFactor) {
        // Example: elevation 30, azimuth 90, scaleFactor 2 gives a distance of 120 and x = 120
        // (right of centre). A negative elevation puts the point beyond the 90-degree radius.
        double distanceFromCenter = (90 - elevation) * scaleFactor;
        return distanceFromCenter * Math.sin(angle * (Math.PI / 180));
    }

    /**
     * Used to place a point onto the compass based on the scale factor, angle, and elevation of the point
     *
     * @param elevation   the elevation of the point/satellite
     * @param angle       the angle of the point/satellite
     * @param scaleFactor scale of graph
     * @return the vertical offset from the center of the graph
     */
    public static double getPlotYOffset(double elevation, double angle, double scaleFactor) {
        // Negated because screen y grows downward, so azimuth 0 plots above the centre. With a
        // distance of 120, y is -120 at azimuth 0 and 0 at azimuth 90.
        double distanceFromCenter = (90 - elevation) * scaleFactor;
        return -(distanceFromCenter)
                * Math.cos(angle * (Math.PI / 180));
    }
}
