/*
 * Turns the raw strings of one business-details response into display-ready values. Each text
 * field goes through text, which maps the JSON null marker to an empty string. The two image
 * fields go through list, which accepts either a JSON array or a ';'-separated string and keeps
 * only trimmed, non-blank items. Every field is filled once in the constructor and is only read
 * afterwards.
 */
package mx.org.solbevik.denuemv.api;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Detalles de un establecimiento, en el orden de la respuesta de "detalles". Un null de JSON
 * llega como "null" y se guarda como "" (sin dato).
 */
public class BusinessDetails {
    private String address;
    private String activityName;
    private String legalName;
    private String postalCode;
    private String phone;
    private String email;
    private String website;
    private String establishmentType;
    private String stratum;
    private String twitter;
    private String facebook;
    private List<String> galleryUrls;
    private List<String> advantageImages;
    private String mainBrands;
    private String businessGroup;

    public BusinessDetails(String ubicacion, String claseActividad, String razonSocial, String cp,
                           String telefono, String correoElectronico, String paginaWeb,
                           String tipoEstablecimiento, String estrato, String logo,
                           String twitter, String facebook, String galeria,
                           String ventajaCompetitiva, String productosYServicios,
                           String importaciones, String exportaciones, String grupoEmpresarial,
                           String camaraEmpresarial, String cluster, String cadenaProductiva,
                           String productosOfrece, String productosDemanda, String distintivo) {
        // Every argument reaches text, which calls equals on it, so callers must pass non-null
        // strings; a JSON null arrives as the text "null", not as a Java null.
        this.address = text(ubicacion);
        this.activityName = text(claseActividad);
        this.legalName = text(razonSocial);
        this.postalCode = text(cp);
        this.phone = text(telefono);
        this.email = text(correoElectronico);
        this.website = text(paginaWeb);
        this.establishmentType = text(tipoEstablecimiento);
        this.stratum = text(estrato);
        this.twitter = text(twitter);
        this.facebook = text(facebook);
        // Both image lists are always built here, so their getters never return null; a missing
        // value becomes an empty list.
        this.galleryUrls = list(galeria);
        this.advantageImages = list(ventajaCompetitiva);
        this.mainBrands = text(productosYServicios);
        this.businessGroup = text(grupoEmpresarial);
    }

    private static String text(String value) {
        // Only the exact lower-case "null" counts as missing; " null" or "NULL" pass through
        // unchanged.
        return value.equals("null") ? "" : value;
    }

    /**
     * Las listas de imágenes llegan como un arreglo JSON (["a","b"]) o como texto separado por
     * ';'. Se recortan los espacios y se omiten los elementos vacíos.
     */
    private static List<String> list(String value) {
        String joined = text(value).trim();
        if (joined.startsWith("[")) {
            try {
                JSONArray array = new JSONArray(joined);
                // Cleared only after the array has parsed, so if parsing throws, joined keeps the
                // original text and is split on ';' below.
                joined = "";
                // Elements are rejoined with a trailing ';' so the one split below serves both
                // input forms; a JSON null element prints as "null", becomes "" and is dropped
                // later. Example: ["a", null, "b"] gives "a;;b;" and then [a, b].
                for (int i = 0; i < array.length(); i++)
                    joined += text(array.get(i).toString()) + ";";
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        List<String> items = new ArrayList<String>();
        // split drops trailing empty strings but keeps inner ones, which the blank check removes;
        // input "" or "null" yields an empty list.
        for (String item : joined.split(";")) {
            if (!item.trim().equals(""))
                items.add(item.trim());
        }
        return items;
    }

    public String getAddress() {
        return address;
    }

    public String getActivityName() {
        return activityName;
    }

    public String getLegalName() {
        return legalName;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getWebsite() {
        return website;
    }

    public String getEstablishmentType() {
        return establishmentType;
    }

    public String getStratum() {
        return stratum;
    }

    public String getTwitter() {
        return twitter;
    }

    public String getFacebook() {
        return facebook;
    }

    /**
     * Returns the internal list itself, so a caller's changes show up in this object.
     */
    public List<String> getGalleryUrls() {
        return galleryUrls;
    }

    public List<String> getAdvantageImages() {
        return advantageImages;
    }

    public String getMainBrands() {
        return mainBrands;
    }

    public String getBusinessGroup() {
        return businessGroup;
    }
}
