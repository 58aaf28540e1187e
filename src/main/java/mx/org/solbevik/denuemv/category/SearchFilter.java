/*
 * Holds one location choice as five strings set in the constructor; only nombre can change later.
 */
package mx.org.solbevik.denuemv.category;

/**
 * Una ubicación elegida en el panel de ubicaciones. El primer campo vale "0" en las dos filas
 * raíz (búsqueda por radio) y "100" en los encabezados de grupo.
 */
public class SearchFilter {
    private String clase;
    private String entidad;
    private String municipio;
    private String localidad;
    private String nombre;

    /**
     * All five parameters are strings, so callers must keep this exact order: class, state,
     * municipality, locality, name.
     */
    public SearchFilter(String clase, String entidad, String municipio, String localidad,
                        String nombre) {
        this.clase = clase;
        this.entidad = entidad;
        this.municipio = municipio;
        this.localidad = localidad;
        this.nombre = nombre;
    }

    public String getClase() {
        return clase;
    }

    public String getEntidad() {
        return entidad;
    }

    public String getMunicipio() {
        return municipio;
    }

    public String getLocalidad() {
        return localidad;
    }

    public String getNombre() {
        return nombre;
    }

    /**
     * The only mutator: renaming leaves clase, entidad, municipio and localidad as constructed.
     */
    public void setNombre(String nombre) {
        this.nombre = nombre;
    }
}
