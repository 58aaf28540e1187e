package mx.org.solbevik.denuemv.ar.model;

/**
 * Label, distance and screen position worked out for one ArPoint. All fields are fixed at
 * construction.
 */
public class ArMarker {
    String label;
    float distance;
    float screenX;
    float screenY;
    ArPoint point;

    public ArMarker(String label, float distance, float screenX, float screenY, ArPoint point){
        this.label = label;
        this.distance = distance;
        this.screenX = screenX;
        this.screenY = screenY;
        this.point = point;
    }

    public float getDistance() {
        return distance;
    }

    public float getScreenX() {
        return screenX;
    }

    public float getScreenY() {
        return screenY;
    }

    public ArPoint getPoint() {
        return point;
    }
}
