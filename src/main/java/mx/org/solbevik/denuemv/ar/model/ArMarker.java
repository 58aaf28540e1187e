package mx.org.solbevik.denuemv.ar.model;

/**
 * Label, screen position and depth worked out for one ArPoint. All fields are fixed at
 * construction.
 */
public class ArMarker {
    String label;
    float screenX;
    float screenY;
    float depth;
    ArPoint point;

    public ArMarker(String label, float screenX, float screenY, float depth, ArPoint point){
        this.label = label;
        this.screenX = screenX;
        this.screenY = screenY;
        this.depth = depth;
        this.point = point;
    }

    public float getScreenX() {
        return screenX;
    }

    public float getScreenY() {
        return screenY;
    }

    public float getDepth() {
        return depth;
    }

    public ArPoint getPoint() {
        return point;
    }
}
