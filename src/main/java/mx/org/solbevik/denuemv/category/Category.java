/*
 * Plain value object built by the Categories factories; the title is stored already resolved and
 * no field can change after construction.
 */
package mx.org.solbevik.denuemv.category;

/**
 * Una categoría de la cuadrícula: título ya resuelto, icono y códigos de actividad ("" en un
 * encabezado de sección).
 */
public class Category {
    private String title;
    private int iconRes;
    private String codes;

    public Category(String title, int iconRes, String codes) {
        this.title = title;
        this.iconRes = iconRes;
        this.codes = codes;
    }

    public String getTitle() {
        return title;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getCodes() {
        return codes;
    }
}
