/*
 * Carries one establishment from a search result through the app. The constructor stores the
 * values unchanged, and the Parcelable pair writes and reads them so the object can pass between
 * Android components. getNumber, getAddress and getLocality assemble display text from the address
 * parts. equals and hashCode rest on id alone, so sets and maps collapse the same establishment
 * returned by different searches.
 */
package mx.org.solbevik.denuemv.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Un establecimiento tal como lo devuelve la API. Los textos se guardan como llegan: un null de
 * JSON llega como la cadena "null".
 */
public class Establishment implements Parcelable {
    private String id;
    private String name;
    private String streetType;
    private String streetName;
    private String settlementType;
    private String settlementName;
    private String exteriorNumber;
    private String interiorNumber;
    private double latitude;
    private double longitude;
    private String logoUrl;

    public Establishment(String id, String name, String streetType, String streetName,
                         String settlementType, String settlementName, String exteriorNumber,
                         String interiorNumber, double latitude, double longitude, String logoUrl) {
        this.id = id;
        this.name = name;
        this.streetType = streetType;
        this.streetName = streetName;
        this.settlementType = settlementType;
        this.settlementName = settlementName;
        this.exteriorNumber = exteriorNumber;
        this.interiorNumber = interiorNumber;
        this.latitude = latitude;
        this.longitude = longitude;
        this.logoUrl = logoUrl;
    }

    public static final Parcelable.Creator<Establishment> CREATOR = new Parcelable.Creator<Establishment>() {
        public Establishment createFromParcel(Parcel in) {
            // Arguments are read in exactly the order writeToParcel writes them: eight strings,
            // the two coordinates, then the logo URL. Adding or moving a field means changing both
            // sides together.
            return new Establishment(in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readDouble(), in.readDouble(), in.readString());
        }

        public Establishment[] newArray(int size) {
            return new Establishment[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(streetType);
        dest.writeString(streetName);
        dest.writeString(settlementType);
        dest.writeString(settlementName);
        dest.writeString(exteriorNumber);
        dest.writeString(interiorNumber);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(logoUrl);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Es el mismo establecimiento si tiene el mismo id, aunque venga de otra consulta.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof Establishment && ((Establishment) other).id.equals(id);
    }

    @Override
    public int hashCode() {
        // Hashes the same field that equals compares, so equal establishments land in the same
        // bucket; id must be non-null for either method.
        return id.hashCode();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStreetType() {
        return streetType;
    }

    public String getStreetName() {
        return streetName;
    }

    public String getSettlementType() {
        return settlementType;
    }

    public String getSettlementName() {
        return settlementName;
    }

    public String getExteriorNumber() {
        return exteriorNumber;
    }

    public String getInteriorNumber() {
        return interiorNumber;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    /**
     * Número como lo arma la ficha: exterior "12" e interior "B" dan "#12-B"; los números en
     * blanco se omiten.
     */
    public String getNumber() {
        String number = "";
        // Blank means empty after trim, so a number made only of spaces is skipped. With exterior
        // "" and interior "B" the result is just "-B".
        if (!exteriorNumber.trim().equals(""))
            number += "#" + exteriorNumber;
        if (!interiorNumber.trim().equals(""))
            number += "-" + interiorNumber;
        return number;
    }

    /** Tipo de vialidad, calle y número en una línea. */
    public String getAddress() {
        // trim clears spaces only at the ends. "CALLE", "JUAREZ" and an empty number give "CALLE
        // JUAREZ", but an empty street name leaves a double space inside, as in "CALLE  #5".
        return (streetType + " " + streetName + " " + getNumber()).trim();
    }

    /** Tipo de asentamiento y colonia. */
    public String getLocality() {
        // Same joining rule as getAddress: an empty settlement type yields just the name, without
        // a leading space.
        return (settlementType + " " + settlementName).trim();
    }
}
