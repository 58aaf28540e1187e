/*
 * Value object for one saved search: the query text, the place text shown beside it, and the
 * state, municipality and locality keys plus the neighbourhood that say where it ran, all set in
 * the constructor and only read afterwards. In the tests, a search with no place stores empty
 * strings in the last five fields, and a state-only search stores its state key with "0" for the
 * lower levels.
 */
package mx.org.solbevik.denuemv.historial;

/**
 * Una búsqueda guardada; los campos siguen las columnas 1 a 6 de TR_HISTORIAL.
 */
public class HistoryEntry {
    private String searchText;
    private String locationText;
    private String stateKey;
    private String municipalityKey;
    private String localityKey;
    private String neighborhood;

    public HistoryEntry(String searchText, String locationText, String stateKey,
                        String municipalityKey, String localityKey, String neighborhood) {
        this.searchText = searchText;
        this.locationText = locationText;
        this.stateKey = stateKey;
        this.municipalityKey = municipalityKey;
        this.localityKey = localityKey;
        this.neighborhood = neighborhood;
    }

    public String getSearchText() {
        return searchText;
    }

    public String getLocationText() {
        return locationText;
    }

    public String getStateKey() {
        return stateKey;
    }

    public String getMunicipalityKey() {
        return municipalityKey;
    }

    public String getLocalityKey() {
        return localityKey;
    }

    public String getNeighborhood() {
        return neighborhood;
    }
}
