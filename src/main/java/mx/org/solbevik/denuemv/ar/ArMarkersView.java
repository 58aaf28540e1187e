/*
 * Draws labels for a list of points over the view and turns taps on them into a selection. Callers
 * supply the device location, a rotation matrix and the point list through the setters, and each
 * setter invalidates the view. onDraw projects every point through the rotation. For each point in
 * front it draws a dialog bitmap, a pin and three text lines, and records the screen anchor in
 * visibleHits. onTouchEvent hit-tests against the list from the latest draw, highlights the
 * nearest touched point and asks the hosting ArActivity to show or collapse its ficha.
 */
package mx.org.solbevik.denuemv.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import mx.org.solbevik.denuemv.R;
import mx.org.solbevik.denuemv.ar.geo.GeoUtils;
import mx.org.solbevik.denuemv.ar.model.ArMarker;
import mx.org.solbevik.denuemv.ar.model.ArPoint;

public class ArMarkersView extends View {
    private List<ArPoint> markers;
    /**
     * Screen anchors from the most recent onDraw, in draw order. It is null until the first draw
     * that has a location, and the indexes passed to selectMarker refer to this list.
     */
    private List<ArMarker> visibleHits;
    private Location location;
    /**
     * Starts as 16 zeros, so until setRotation supplies a matrix every projected vector is zero,
     * the z<0 test fails and nothing is drawn.
     */
    private float rotationMatrix[] = new float[16];

    Context context;
    Bitmap dialogBitmap;
    Bitmap selectedDialogBitmap;
    Matrix dialogMatrix;
    Bitmap pinBitmap;
    Matrix pinMatrix;
    private float dialogScaleX;
    private float dialogScaleY;
    private float pinScale;
    private float density;

    //Constructor
    public ArMarkersView(Context context, List<ArPoint> markers) {
        super(context);
        this.context = context;
        this.markers = markers;
        dialogBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ar_dialog);
        selectedDialogBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ar_selected_dialog);
        dialogMatrix = new Matrix();
        pinBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pin);
        pinMatrix = new Matrix();
        // Density 2.0 gives 2 and density 3.0 gives 1.33.
        density = (4 / getResources().getDisplayMetrics().density);//in order to set the size of the objects
        // At density 2.0 the factor is 2, so the dialog scales 1.2 by 1.4 and the pin scales 1.6.
        dialogScaleX = 0.6f * density ;
        dialogScaleY = 0.7f * density ;
        pinScale = 0.8f * density ;
    }

    /**
     * The index refers to visibleHits, not markers. Every point in markers is unflagged before the
     * chosen one is flagged, and the change appears on the next onDraw, which reads isHighlighted.
     */
    private void selectMarker(Integer index){ //selects one marker, unselects the rest
        for (ArPoint point : markers){
            point.setHighlighted(false);
        }
        visibleHits.get(index).getPoint().setHighlighted(true);
    }

    /**
     * Drops every reference so the bitmaps and context can be collected. With location null, a
     * later onDraw returns at its first check, and onTouchEvent returns false on the null
     * visibleHits.
     */
    public void clear(){
        markers = null;
        context = null;
        location = null;
        rotationMatrix = null;
        visibleHits = null;
        dialogBitmap = null;
        selectedDialogBitmap = null;
        dialogMatrix = null;
        pinBitmap = null;
        pinMatrix = null;
    }

    public void setLocation(Location location) {
        this.location = location;
        invalidate();
    }

    public void setMarkers(List<ArPoint> markers){// in case there are new markers
        this.markers = markers;
        invalidate();
    }

    public void setRotation(float[] rotationMatrix){//rotation: field of view
        this.rotationMatrix = rotationMatrix;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) { //draws the markers
        super.onDraw(canvas);
        float x;
        float y;

        boolean highlight = false;

        // Without an origin nothing can be projected, so nothing is drawn and visibleHits keeps
        // its previous contents.
        if (location == null) {
            return;
        }

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);

        Paint paintTr = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintTr.setColor(getResources().getColor(R.color.negroTransparente));

        visibleHits = new ArrayList<>();

        // Draw the markers in AR
        for (int i = 0; i < markers.size(); i++) { //iterates over each marker
            highlight = markers.get(i).isHighlighted();

            final float[] originPosition = GeoUtils.toEcef(location);

            final float[] markerPostition = GeoUtils.toEcef(markers.get(i).getLocation());

            float[] markerInENU = GeoUtils.toLocalEnu(location, originPosition, markerPostition);

            final float[] tempPosition = new float[4];
            // Rotates the local offset into the view frame. multiplyMV reads four floats from
            // markerInENU and writes x, y, z, w into tempPosition.
            android.opengl.Matrix.multiplyMV(tempPosition, 0, rotationMatrix, 0, markerInENU, 0);

            // Is it behind us?
            if (tempPosition[2] < 0.0) {
                // No? OK, project it to screen coordinates
                x = ((tempPosition[0] / tempPosition[3]) + 0.5f) * canvas.getWidth();
                // Dividing by w and adding 0.5 puts the frame centre in the middle of the canvas.
                // On a 1080 by 1920 canvas, x/w = 0.1 and y/w = 0.2 give (648, 576), and y is
                // flipped because screen y grows downward.
                y = (0.5f - (tempPosition[1] / tempPosition[3])) * canvas.getHeight();
                String title = markers.get(i).getTitle();
                String subtitle = markers.get(i).getSubtitle();

                float distance = location.distanceTo(markers.get(i).getLocation());
                // Stored on the point so other readers of getDistance, such as the radar range
                // check, see the latest value.
                markers.get(i).setDistance(distance);

                // The cast truncates, so 12.9 m shows as 12m.
                String distanceText = ((int)distance)+"m";
                Bitmap dialogaux;
                String completeTitle;
                String completeSubtitle;

                //Titles with no full length get "..."
                if (title.length() > 12){
                    // A title of length 12 stays whole. A 13-character title becomes its first 11
                    // characters plus three dots.
                    title = title.substring(0,11) + "...";
                }
                if (subtitle.length() > 21){
                    subtitle = subtitle.substring(0,20) + "...";
                }

                // Draw dialog box
                dialogMatrix.setScale(dialogScaleX,dialogScaleY);//scales the image
                // setScale resets the matrix each iteration, so translations don't pile up across
                // markers. The 500 by 200 offset matches the half-box onTouchEvent tests around
                // the stored anchor.
                dialogMatrix.postTranslate(x -500, y-200); //translates the image including dialog box and pin
                dialogaux = dialogBitmap; //draws de basic dialogBox
                if (highlight) {
                    dialogaux = selectedDialogBitmap;//draws the selected dialogBox
                }
                canvas.drawBitmap(dialogaux, dialogMatrix, paint); //draws the dialogBox

                // Draw pin icon
                pinMatrix.setScale(pinScale, pinScale);
                pinMatrix.postTranslate(x - 420, y - 70);
                canvas.drawBitmap(pinBitmap, pinMatrix, paint);

                // Draw Text
                if (highlight) {
                    paint.setColor(Color.WHITE);
                }else {
                    paint.setColor(Color.BLACK);
                }
                paint.setTextSize(100);
                paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                canvas.drawText(title, x - 220, y - 35, paint);
                paint.setTextSize(60);
                paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
                canvas.drawText(subtitle, x - 220, y + 40, paint);

                canvas.drawText(distanceText, x - 220, y + 110, paint);

                // Keeps the untruncated title and the point itself together with the anchor, in
                // the same order the markers are drawn.
                visibleHits.add(new ArMarker(markers.get(i).getTitle(), distance, x, y, markers.get(i)));
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) { //when the point of view is touched
        super.onTouchEvent(event);
        Float x = event.getX();
        Float y = event.getY();

        List<Integer> hits = new ArrayList<>();

        if(visibleHits == null){
            return false;
        }

        for(int i = 0; i < visibleHits.size(); i++){//iterates over markers
            float xm = visibleHits.get(i).getScreenX();
            float ym = visibleHits.get(i).getScreenY();
            // Tests a 1000 by 400 pixel box centred on the anchor, the same offsets onDraw uses
            // for the dialog. The box is not scaled by density.
            if (x > xm - 500 && x < xm + 500 && y > ym - 200 && y < ym + 200){
                hits.add(i); //markers that have been touched
            }
        }
        if(hits.size() > 0){ //at least one marker was touched
            // Picks the touched marker with the smallest distance. With hits at 120 m and 80 m the
            // 80 m one wins, and on a tie the earlier entry in visibleHits stays.
            Integer closest = hits.get(0);
            if(hits.size() > 1){//if more than one, then checks the one in front
                for(int i = 1; i < hits.size(); i++) {
                    if (visibleHits.get(closest).getDistance() > visibleHits.get(hits.get(i)).getDistance()) {//checks
                        // which one of the hit markers is closest
                        closest = hits.get(i);
                    }
                }
            }

            // The context passed to the constructor must be an ArActivity, since both branches
            // cast to it.
            selectMarker(closest);
            ((ArActivity)context).showFicha(visibleHits.get(closest).getPoint());
        }else {
            ((ArActivity)context).collapseFicha();
        }
        return false;
    }
}
