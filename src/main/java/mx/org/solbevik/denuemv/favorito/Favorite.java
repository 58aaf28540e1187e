/*
 * Value object passed between the database and the screens: an establishment key, the text shown
 * for it and its location string, never changed after construction.
 */
package mx.org.solbevik.denuemv.favorito;

/**
 * Un favorito de TR_FAVORITO: clave del establecimiento, nombre y ubicación.
 */
public class Favorite {
    private String key;
    private String description;
    private String location;

    public Favorite(String key, String description, String location) {
        this.key = key;
        this.description = description;
        this.location = location;
    }

    public String getKey() {
        return key;
    }

    public String getDescription() {
        return description;
    }

    public String getLocation() {
        return location;
    }
}
