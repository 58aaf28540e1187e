/*
 * Converts geodetic positions to earth-centred cartesian coordinates on the WGS84 ellipsoid, then
 * expresses the offset between two such points in the east-north-up frame of an observer. Callers
 * convert the observer and each target with toEcef, then pass the observer's Location and both
 * arrays to toLocalEnu. Results are floats, and near 6.4 million metres from the centre a float
 * steps in half-metre increments, so the offsets carry that rounding.
 */
package mx.org.solbevik.denuemv.ar.geo;

import android.location.Location;

public class GeoUtils {

    private static final double EARTH_SEMI_MAJOR_AXIS = 6378137.0;//6378.1370 km
    private static final double EARTH_ECCENTRICITY_POW_2 = 0.00669437999014; // e^2
    /**
     * Transforms geographic coordinates to 3D earth coordinates
     */
    public static float[] toEcef(Location coordinates) {
        if ( coordinates == null ) {
            // A null location yields the earth's centre instead of failing.
            return new float[]{0.0f, 0.0f, 0.0f};
        }
        float[] point = new float[3];
        double radianLatitude = Math.toRadians(coordinates.getLatitude());
        double radianLongitude = Math.toRadians(coordinates.getLongitude());
        float lat_cosine = (float)Math.cos(radianLatitude);
        float lat_sine = (float)Math.sin(radianLatitude);
        float lon_cosine = (float)Math.cos(radianLongitude);
        float lon_sine = (float)Math.sin(radianLongitude);
        // N(phi) = a/sqrt(1-e^2*sin^2(\phi))
        float Nphi = (float)(EARTH_SEMI_MAJOR_AXIS/Math.sqrt(1.0f- EARTH_ECCENTRICITY_POW_2*lat_sine*lat_sine));

        // x_g = (N(\phi) + h)cos(\phi)cos(\lambda)
        point[0] = (float)((Nphi+coordinates.getAltitude())*lat_cosine*lon_cosine);
        // y_g = (N(\phi) + h)cos(\phi)sin(\lambda)
        point[1] = (float)((Nphi+coordinates.getAltitude())*lat_cosine*lon_sine);
        // z_g = ((b^2/a^2) N(\phi) + h)sin(\phi)
        double b2_a2 = 0.99330562000986; // b^2/a^2 = 1 - e^2
        // z scales N by 1 - e^2, so at a pole with zero altitude N is about 6399594 m and z comes
        // out near 6356752 m, the polar radius.
        point[2] = (float)(((b2_a2*Nphi) + coordinates.getAltitude())*lat_sine);
        return point;
    }

    /**
     * Transforms 3D earth coordinates to 3D device coordinates
     */
    public static float[] toLocalEnu(Location origin, float[] ecefCurrentLocation, float[] ecefPOI) {
        if ( origin == null ) {
            // A null origin returns a zero offset with the fourth component still set to 1.
            return new float[]{0.0f, 0.0f, 0.0f, 1.0f};
        }
        float[] enuPoint = new float[4];

        double radianLatitude = Math.toRadians(origin.getLatitude());
        double radianLongitude = Math.toRadians(origin.getLongitude());
        float lat_cosine = (float)Math.cos(radianLatitude);
        float lat_sine = (float)Math.sin(radianLatitude);
        float lon_cosine = (float)Math.cos(radianLongitude);
        float lon_sine = (float)Math.sin(radianLongitude);

        float dx = (ecefPOI[0] - ecefCurrentLocation[0]);
        float dy = (ecefPOI[1] - ecefCurrentLocation[1]);
        float dz = (ecefPOI[2] - ecefCurrentLocation[2]);

        // These are the rows of the ECEF-to-ENU rotation at the origin's latitude and longitude:
        // index 0 is east, 1 north, 2 up. At latitude 0 and longitude 0 they reduce to east = dy,
        // north = dz, up = dx.
        enuPoint[0] = -lon_sine*dx + lon_cosine*dy;
        enuPoint[1] = -lat_sine*lon_cosine*dx - lat_sine*lon_sine*dy + lat_cosine*dz;
        enuPoint[2] = lat_cosine*lon_cosine*dx + lat_cosine*lon_sine*dy + lat_sine*dz;
        // A fourth component of 1 makes the result a homogeneous point.
        enuPoint[3] = 1.0f;

        return enuPoint;
    }
}
