/*
 * Draws a small radar: a background bitmap with one dot per point, placed by the point's east and
 * north offset from the device. The scale is set so that maxDistance, read from shared
 * preferences, spans 100 units from the centre before density scaling. setHeading rotates the
 * whole canvas, the other setters replace state, and each setter invalidates the view so onDraw
 * runs again.
 */
package mx.org.solbevik.denuemv.ar;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.view.View;

import java.util.List;

import mx.org.solbevik.denuemv.R;
import mx.org.solbevik.denuemv.ar.geo.GeoUtils;
import mx.org.solbevik.denuemv.ar.model.ArPoint;

public class ArRadarView extends View {
    int maxDistance;

    private List<ArPoint> markers;
    private Location location;
    Float heading;
    float densityScale;
    private float rotationMatrix[] = new float[16];

    Context context;
    Bitmap radarBitmap;
    Matrix radarMatrix;
    Paint paint;

    public ArRadarView(Context context, List<ArPoint> markers) {
        super(context);
        this.context = context;
        this.markers = markers;
        radarBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ar_radar);
        radarMatrix = new Matrix();
        radarMatrix.setScale(.2f, .2f);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.red));
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        paint.setTextSize(30);

        SharedPreferences sharedPref = context.getSharedPreferences("PreferencesConfigurations", Context.MODE_PRIVATE);
        // The "km" preference is a string parsed as a whole number and compared with getDistance.
        // A non-numeric value makes parseInt throw here.
        maxDistance = Integer.parseInt(sharedPref.getString("km", "3000"));

        densityScale = 4 / getResources().getDisplayMetrics().density; //Needed to draw the markers
    }

    private float scaleToRadar(float x, boolean flipSign){
        // With maxDistance 3000 and densityScale 2, 1500 m east gives (1500*100/3000 + 200)/2 =
        // 125. 1500 m north flips to (400 - 250)/2 = 75, and the device itself sits at 200/2 =
        // 100.
        float scaled = x * 100f / maxDistance + 200;
        return ((flipSign) ? 200 - scaled + 200 : scaled) / densityScale;
    }// transforms the coordinates to the radar scale, used for correct positioning on the radar

    private boolean isInRange(ArPoint point){
        // Reads the distance already stored on the point, such as the one ArMarkersView.onDraw
        // saves with setDistance. A point at exactly maxDistance is left out.
        return point.getDistance() < maxDistance;
    }// displays only the pins within the maximum distance

    /**
     * Nulling location makes a later onDraw return at its first check.
     */
    public void clear(){
        markers = null;
        context = null;
        location = null;
        rotationMatrix = null;
        heading = null;
        radarBitmap = null;
        radarMatrix = null;
        paint = null;
    }

    public void setHeading(float heading) {
        this.heading = heading;
        invalidate();
    }

    public void setLocation(Location location) {
        this.location = location;
        invalidate();
    }

    public void setMarkers(List<ArPoint> markers) {
        this.markers = markers;
        invalidate();
    }

    public void setRotation(float[] rotationMatrix) {
        this.rotationMatrix = rotationMatrix;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float x;
        float y;
        // At density 2 the dot radius is 6 pixels.
        final int markerSize = (int) (3 * densityScale);

        if (location == null) {
            return;
        }

        int viewWidth = getWidth();
        int viewHeight = getHeight();
        int xCenter = viewWidth / 2;
        int yCenter = viewHeight / 2;

        if (heading != null) {
            // Treats heading as radians, so 1.5708 becomes a -90 degree turn about the view
            // centre. A null heading leaves the radar unrotated.
            canvas.rotate(-heading * 360 / 6.28318f, xCenter, yCenter);
        }

        // Draw the background
        canvas.drawBitmap(radarBitmap, radarMatrix, paint);

        // Draw the markers on the radar
        for (int i = 0; i < markers.size(); i++) {
            final float[] originPosition = GeoUtils.toEcef(location);
            final float[] markerPostition = GeoUtils.toEcef(markers.get(i).getLocation());

            float[] markerInENU = GeoUtils.toLocalEnu(location, originPosition, markerPostition);

            x = scaleToRadar(markerInENU[0], false);
            // Only the north axis is flipped, because screen y grows downward.
            y = scaleToRadar(markerInENU[1], true);

            // The shared paint is recoloured before every dot: accent when the point is
            // highlighted, red otherwise.
            paint.setColor((markers.get(i).isHighlighted())? getResources().getColor(R.color.colorAccent) : getResources().getColor(R.color.red));

            // Positions are computed for every point, but only points within range are drawn.
            if(isInRange(markers.get(i))) {
                canvas.drawCircle(x, y, markerSize, paint);
            }
        }
    }
}
