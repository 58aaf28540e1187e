/*
 * Holds one establishment as a geographic point for the AR view, with a title, a subtitle, its
 * distance from the user and a highlight flag, and can travel through a Parcel. The main
 * constructor jitters the altitude by a random step, while the parcel constructor restores the
 * value that was already jittered, so a point keeps the same altitude across a round trip.
 * highlighted is never written to the parcel and comes back false.
 */
package mx.org.solbevik.denuemv.ar.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Random;

import mx.org.solbevik.denuemv.api.Establishment;

/**
 * Represents a geographic point with metadata for augmented reality
 */
public class ArPoint implements Parcelable{
    Location location;
    String title, subtitle;
    float distance; //in meters
    Establishment place;
    boolean highlighted;
    public static final Parcelable.Creator<ArPoint> CREATOR = new Parcelable.Creator<ArPoint>() {
        public ArPoint createFromParcel(Parcel in) {
            return new ArPoint(in);
        }

        public ArPoint[] newArray(int size) {
            return new ArPoint[size];
        }
    };
    Random random;

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing the order on one side
     * alone shifts every later value.
     */
    public ArPoint(Parcel source){
        random = new Random();
        title = source.readString();
        subtitle = source.readString();
        location = new Location("ARPoint");
        location.setLatitude(source.readDouble());
        location.setLongitude(source.readDouble());
        // The parcelled altitude is already jittered.
        location.setAltitude(source.readDouble());
        distance = source.readFloat();
        // Establishment's class loader is passed so the nested parcelable can be recreated.
        place = source.readParcelable(Establishment.class.getClassLoader());
        highlighted = false;
    }

    /**
     * Applies a random variation to the altitude
     */
    int[] altitudeJitter = new int[]{-250, 0, 250};
    private double jitterAltitude(double altitude){
        // Picks one of the three offsets with equal chance, e.g. an altitude of 2240 becomes 1990,
        // 2240 or 2490.
        return altitude + altitudeJitter[random.nextInt(altitudeJitter.length)];
    }

    public ArPoint(String title, String subtitle, double lat, double lng, double alt, Location cur, Establishment place){
        random = new Random();
        this.title = title;
        this.subtitle = subtitle;
        this.location = new Location("ARPoint");
        this.location.setLatitude(lat);
        this.location.setLongitude(lng);
        this.location.setAltitude(jitterAltitude(alt));
        // Distance is measured once here from cur and changes afterwards only through setDistance,
        // so later movement by the user does not update it.
        this.distance = cur.distanceTo(this.location);
        this.place = place;
        this.highlighted = false;
    }

    public Location getLocation() {
        return this.location;
    }

    public void setDistance(float dist){
        this.distance = dist;
    }

    public void setHighlighted(boolean highlighted){
        this.highlighted = highlighted;
    }

    public String getTitle() {
        return this.title;
    }

    public String getSubtitle(){
        return this.subtitle;
    }

    public float getDistance() {
        return distance;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Establishment getPlace(){
        return this.place;
    }

    public boolean isHighlighted() {
        return highlighted;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeDouble(location.getLatitude());
        dest.writeDouble(location.getLongitude());
        dest.writeDouble(location.getAltitude());
        dest.writeFloat(distance);
        // The incoming flags are passed on to the nested place.
        dest.writeParcelable(place, flags);
    }
}
