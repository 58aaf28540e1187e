// Stand-in for Google Maps' LatLng (the served maps library needs Google Play services, absent here).
// Own code written from the app's calls: a Parcelable point, latitude clamped and longitude wrapped.
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class LatLng implements Parcelable {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90, Math.min(90, latitude));
        this.longitude = longitude >= -180 && longitude < 180 ? longitude : ((longitude + 180) % 360 + 360) % 360 - 180;
    }

    public static final Creator<LatLng> CREATOR = new Creator<LatLng>() {
        public LatLng createFromParcel(Parcel in) { return new LatLng(in.readDouble(), in.readDouble()); }
        public LatLng[] newArray(int size) { return new LatLng[size]; }
    };

    public int describeContents() { return 0; }

    /**
     * This writes two bare doubles, unlike Google Maps, whose LatLng uses its SafeParcelable
     * layout, so parcels from the two do not mix.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeDouble(latitude);
        out.writeDouble(longitude);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LatLng)) return false;
        LatLng p = (LatLng) o;
        return Double.doubleToLongBits(latitude) == Double.doubleToLongBits(p.latitude)
                && Double.doubleToLongBits(longitude) == Double.doubleToLongBits(p.longitude);
    }

    @Override
    public int hashCode() { return 31 * Double.valueOf(latitude).hashCode() + Double.valueOf(longitude).hashCode(); }

    @Override
    public String toString() { return "lat/lng: (" + latitude + "," + longitude + ")"; }
}
