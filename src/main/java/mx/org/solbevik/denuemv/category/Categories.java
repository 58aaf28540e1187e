/*
 * Holds the fixed catalogue of search categories and turns chosen subsets of it into Category
 * lists for the two grids. Each factory resolves every title through the context and copies the
 * icon and code string unchanged into a new Category. It returns the entries in the order it adds
 * them, and that order, not the enum's, is what the grid shows and what a tapped position maps
 * back to. The first sixteen constants appear only in the COVID list and the last twenty-four only
 * in the standard list, each exactly once.
 */
package mx.org.solbevik.denuemv.category;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import mx.org.solbevik.denuemv.R;

/**
 * Each constant pairs a string resource for its title, a drawable for its icon and a
 * comma-separated list of codes that is passed unchanged to the category search. Which constants
 * are shown, and in what order, is set by the two factory methods below, not by declaration order.
 */
public enum Categories {
    /**
     * Every code string here ends with a comma; the enum never splits, trims or checks it, so
     * whatever is written reaches the search as is.
     */
    FABRICACION(R.string.cat_fabricacion, R.drawable.factory,
            "325411,325412,325610,325620,334519,339111,339112,339113,"),
    COMERCIO_MAYOR(R.string.cat_comercio_mayor, R.drawable.shopping,
            "431110,431121,431130,431150,"),
    COMERCIO_MAYOR_FARMACEUTICO(R.string.cat_comercio_mayor_farmaceutico, R.drawable.pharmacy_plus64,
            "433110,"),
    TIENDAS_ABARROTES(R.string.cat_tiendas_abarrotes, R.drawable.grocery64,
            "461110,"),
    COMERCIO_MENOR(R.string.cat_comercio_menor, R.drawable.groceries,
            "461121,461130,461140,462111,462112,"),
    COMERCIO_MENOR_FARMACEUTICO(R.string.cat_comercio_menor_farmaceutico, R.drawable.pharmacy_eu,
            "464111,464112,464113,"),
    COMERCIO_MENOR_GASOLINA(R.string.cat_comercio_menor_gasolina, R.drawable.gas,
            "468411,"),
    TRANSPORTE(R.string.cat_transporte, R.drawable.truck64,
            "484221,484222,484223,484229,493120,493190,"),
    BANCA(R.string.cat_banca, R.drawable.dollar,
            "522110,"),
    INVESTIGACION(R.string.cat_investigacion, R.drawable.school,
            "541721,"),
    PLAGAS(R.string.cat_plagas, R.drawable.plaga,
            "561710,"),
    CONSULTORIO_MEDICO(R.string.cat_consultorio_medico, R.drawable.hospitals64,
            "621111,621112,621113,621114,621115,621116,"),
    CONSULTORIO_LABORATORIO(R.string.cat_consultorio_laboratorio, R.drawable.pharmacy,
            "6212,6213,6214,6215,6216,62199,"),
    AMBULANCIAS(R.string.cat_ambulancias, R.drawable.ambulance,
            "621910,"),
    HOSPITALES(R.string.cat_hospitales, R.drawable.hospital_covid,
            "622111,622112,622211,622212,622311,622312,"),
    /**
     * Codes of different lengths, such as "623" and "6241" here and six-digit ones elsewhere, are
     * all passed unchanged; this enum neither pads nor expands them.
     */
    RESIDENCIAS_DE_CUIDADO(R.string.cat_residencias_de_cuidado, R.drawable.lodging,
            "623,6241,6242,"),
    /**
     * First constant of the standard grid: every constant from here down is added by
     * standardCategories, and none above is.
     */
    HOTEL(R.string.cat_hotel, R.drawable.cat_hotel,
            "72111,"),
    /**
     * BANK carries exactly the same codes as BANCA, so both send the same search and differ only
     * in title and icon.
     */
    BANK(R.string.cat_bank, R.drawable.cat_bank,
            "522110,"),
    /**
     * Two codes in one string; a tap on this tile sends both in a single search.
     */
    RESTAURANT(R.string.cat_restaurant, R.drawable.cat_restaurant,
            "7223,7225,"),
    BAR(R.string.cat_bar, R.drawable.cat_bar,
            "7224,"),
    HOSPITAL(R.string.cat_hospital, R.drawable.cat_hospital,
            "622,"),
    EXCHANGE(R.string.cat_exchange, R.drawable.cat_exchange,
            "52312,"),
    PHARMACY(R.string.cat_pharmacy, R.drawable.cat_pharmacy,
            "46411,"),
    /**
     * Both of these codes also appear in COMERCIO_MENOR's list, so the two entries return
     * overlapping results.
     */
    SUPERMARKET(R.string.cat_supermarket, R.drawable.cat_supermarket,
            "462111,462112,"),
    SHOP(R.string.cat_shop, R.drawable.cat_shop,
            "462210,"),
    /**
     * GAS carries exactly the same codes as COMERCIO_MENOR_GASOLINA.
     */
    GAS(R.string.cat_gas, R.drawable.cat_gas,
            "468411,"),
    AIRPORT(R.string.cat_airport, R.drawable.cat_airport,
            "488112,"),
    BUS(R.string.cat_bus, R.drawable.cat_bus,
            "488491,"),
    MUSEUM(R.string.cat_museum, R.drawable.cat_museum,
            "71211,"),
    HISTORY(R.string.cat_history, R.drawable.cat_history,
            "712120,"),
    ZOO(R.string.cat_zoo, R.drawable.cat_zoo,
            "71213,"),
    TRAVEL_AGENCY(R.string.cat_travel_agency, R.drawable.cat_travel_agency,
            "561510,"),
    SCHOOL(R.string.cat_school, R.drawable.cat_school,
            "6111,6112,6113,6114,6115,61161,61162,61163,"),
    CAR_RENTAL(R.string.cat_car_rental, R.drawable.cat_car_rental,
            "532110,"),
    POST_OFFICE(R.string.cat_post_office, R.drawable.cat_post_office,
            "491,"),
    PACKING(R.string.cat_packing, R.drawable.cat_packing,
            "492,"),
    PARKING_LOT(R.string.cat_parking_lot, R.drawable.cat_parking_lot,
            "8124,"),
    AUTO_SHOP(R.string.cat_auto_shop, R.drawable.cat_auto_shop,
            "811111,811112,811113,811114,811115,811116,811119,"),
    CHURCH(R.string.cat_church, R.drawable.cat_church,
            "813210,"),
    /**
     * The last constant ends the list with ';', so a new constant must go before that semicolon,
     * with a comma after the entry that precedes it.
     */
    GOVERNMENT(R.string.cat_government, R.drawable.cat_government,
            "9311,9312,9313,9314,9315,9316,9317,9318,");


    /**
     * Resource id of the title, resolved only when a list is built or getTitle is called.
     */
    public int titleRes;
    /**
     * Drawable id, copied unchanged into each Category.
     */
    public int iconRes;
    /**
     * An empty codes string makes CategoryAdapter draw the entry as a section header instead of a
     * tappable tile. No constant here has one.
     */
    public String codes;

    /**
     * Runs once per constant when the enum class loads and stores the values as given.
     */
    Categories(int titleRes, int iconRes, String codes) {
        this.titleRes = titleRes;
        this.iconRes = iconRes;
        this.codes = codes;
    }

    /**
     * Builds the COVID grid contents as a new list of 16 entries on every call. The list index is
     * the grid position the click handler uses to pick the codes to search. Reordering these adds
     * therefore moves both the tile and what a tap on that spot sends. Titles are resolved through
     * the given context here and passed on as plain strings, so they keep the language in effect
     * when the list was built.
     */
    public static List<Category> covidCategories(Context context) {
        // A new ArrayList on every call, so a caller may change or keep it without affecting later
        // calls.
        List<Category> categories = new ArrayList<>();
        // The first tile is COMERCIO_MENOR_FARMACEUTICO, not the first declared constant. From
        // here on, the order of the adds is the on-screen order.
        categories.add(new Category(context.getResources().getString(
                COMERCIO_MENOR_FARMACEUTICO.titleRes),
                COMERCIO_MENOR_FARMACEUTICO.iconRes,
                COMERCIO_MENOR_FARMACEUTICO.codes));
        // Indices 1 to 3 hold HOSPITALES, AMBULANCIAS and CONSULTORIO_MEDICO, pulled ahead of
        // their place in declaration order.
        categories.add(
                new Category(context.getResources().getString(HOSPITALES.titleRes),
                        HOSPITALES.iconRes,
                        HOSPITALES.codes));
        categories.add(
                new Category(context.getResources().getString(AMBULANCIAS.titleRes),
                        AMBULANCIAS.iconRes,
                        AMBULANCIAS.codes));
        categories.add(
                new Category(context.getResources().getString(CONSULTORIO_MEDICO.titleRes),
                        CONSULTORIO_MEDICO.iconRes,
                        CONSULTORIO_MEDICO.codes));
        // From index 4 on, the remaining COVID constants follow declaration order, skipping the
        // four already placed: FABRICACION is index 4 and RESIDENCIAS_DE_CUIDADO ends the list at
        // index 15.
        categories.add(
                new Category(context.getResources().getString(FABRICACION.titleRes),
                        FABRICACION.iconRes,
                        FABRICACION.codes));
        categories.add(
                new Category(context.getResources().getString(COMERCIO_MAYOR.titleRes),
                        COMERCIO_MAYOR.iconRes,
                        COMERCIO_MAYOR.codes));
        categories.add(
                new Category(context.getResources().getString(COMERCIO_MAYOR_FARMACEUTICO.titleRes),
                        COMERCIO_MAYOR_FARMACEUTICO.iconRes,
                        COMERCIO_MAYOR_FARMACEUTICO.codes));
        categories.add(
                new Category(context.getResources().getString(TIENDAS_ABARROTES.titleRes),
                        TIENDAS_ABARROTES.iconRes,
                        TIENDAS_ABARROTES.codes));
        categories.add(
                new Category(context.getResources().getString(COMERCIO_MENOR.titleRes),
                        COMERCIO_MENOR.iconRes,
                        COMERCIO_MENOR.codes));
        // Index 9, the same index GAS has in the standard grid, and both send the same codes.
        categories.add(
                new Category(context.getResources().getString(COMERCIO_MENOR_GASOLINA.titleRes),
                        COMERCIO_MENOR_GASOLINA.iconRes,
                        COMERCIO_MENOR_GASOLINA.codes));
        categories.add(
                new Category(context.getResources().getString(TRANSPORTE.titleRes),
                        TRANSPORTE.iconRes,
                        TRANSPORTE.codes));
        // Index 11; BANK sends these same codes from index 1 of the standard grid.
        categories.add(
                new Category(context.getResources().getString(BANCA.titleRes),
                        BANCA.iconRes,
                        BANCA.codes));
        categories.add(
                new Category(context.getResources().getString(INVESTIGACION.titleRes),
                        INVESTIGACION.iconRes,
                        INVESTIGACION.codes));
        categories.add(
                new Category(context.getResources().getString(PLAGAS.titleRes),
                        PLAGAS.iconRes,
                        PLAGAS.codes));
        // Index 14: CONSULTORIO_LABORATORIO is declared before AMBULANCIAS and HOSPITALES, which
        // already sit at indices 2 and 1.
        categories.add(
                new Category(context.getResources().getString(CONSULTORIO_LABORATORIO.titleRes),
                        CONSULTORIO_LABORATORIO.iconRes,
                        CONSULTORIO_LABORATORIO.codes));
        categories.add(
                new Category(context.getResources().getString(RESIDENCIAS_DE_CUIDADO.titleRes),
                        RESIDENCIAS_DE_CUIDADO.iconRes,
                        RESIDENCIAS_DE_CUIDADO.codes));

        // Sixteen entries, indices 0 to 15; inserting an add anywhere above shifts every later
        // tile to the next index.
        return categories;
    }

    /**
     * Same contract as covidCategories, for the standard grid: a new list of 24 entries, HOTEL
     * through GOVERNMENT in declaration order. No constant from the COVID list appears here.
     */
    public static List<Category> standardCategories(Context context) {
        // Index mapping for taps: HOTEL is 0, SUPERMARKET 7, GAS 9 and GOVERNMENT 23.
        List<Category> categories = new ArrayList<>();
        categories.add(
                new Category(context.getResources().getString(HOTEL.titleRes),
                        HOTEL.iconRes,
                        HOTEL.codes));
        categories.add(
                new Category(context.getResources().getString(BANK.titleRes),
                        BANK.iconRes,
                        BANK.codes));
        categories.add(
                new Category(context.getResources().getString(RESTAURANT.titleRes),
                        RESTAURANT.iconRes,
                        RESTAURANT.codes));
        categories.add(
                new Category(context.getResources().getString(BAR.titleRes),
                        BAR.iconRes,
                        BAR.codes));
        categories.add(
                new Category(context.getResources().getString(HOSPITAL.titleRes),
                        HOSPITAL.iconRes,
                        HOSPITAL.codes));
        categories.add(
                new Category(context.getResources().getString(EXCHANGE.titleRes),
                        EXCHANGE.iconRes,
                        EXCHANGE.codes));
        categories.add(
                new Category(context.getResources().getString(PHARMACY.titleRes),
                        PHARMACY.iconRes,
                        PHARMACY.codes));
        categories.add(
                new Category(context.getResources().getString(SUPERMARKET.titleRes),
                        SUPERMARKET.iconRes,
                        SUPERMARKET.codes));
        categories.add(
                new Category(context.getResources().getString(SHOP.titleRes),
                        SHOP.iconRes,
                        SHOP.codes));
        categories.add(
                new Category(context.getResources().getString(GAS.titleRes),
                        GAS.iconRes,
                        GAS.codes));
        categories.add(
                new Category(context.getResources().getString(AIRPORT.titleRes),
                        AIRPORT.iconRes,
                        AIRPORT.codes));
        categories.add(
                new Category(context.getResources().getString(BUS.titleRes),
                        BUS.iconRes,
                        BUS.codes));
        categories.add(
                new Category(context.getResources().getString(MUSEUM.titleRes),
                        MUSEUM.iconRes,
                        MUSEUM.codes));
        categories.add(
                new Category(context.getResources().getString(HISTORY.titleRes),
                        HISTORY.iconRes,
                        HISTORY.codes));
        categories.add(
                new Category(context.getResources().getString(ZOO.titleRes),
                        ZOO.iconRes,
                        ZOO.codes));
        categories.add(
                new Category(context.getResources().getString(TRAVEL_AGENCY.titleRes),
                        TRAVEL_AGENCY.iconRes,
                        TRAVEL_AGENCY.codes));
        // SCHOOL sends eight codes at once, as many as GOVERNMENT at the end of this list.
        categories.add(
                new Category(context.getResources().getString(SCHOOL.titleRes),
                        SCHOOL.iconRes,
                        SCHOOL.codes));
        categories.add(
                new Category(context.getResources().getString(CAR_RENTAL.titleRes),
                        CAR_RENTAL.iconRes,
                        CAR_RENTAL.codes));
        categories.add(
                new Category(context.getResources().getString(POST_OFFICE.titleRes),
                        POST_OFFICE.iconRes,
                        POST_OFFICE.codes));
        categories.add(
                new Category(context.getResources().getString(PACKING.titleRes),
                        PACKING.iconRes,
                        PACKING.codes));
        categories.add(
                new Category(context.getResources().getString(PARKING_LOT.titleRes),
                        PARKING_LOT.iconRes,
                        PARKING_LOT.codes));
        categories.add(
                new Category(context.getResources().getString(AUTO_SHOP.titleRes),
                        AUTO_SHOP.iconRes,
                        AUTO_SHOP.codes));
        categories.add(
                new Category(context.getResources().getString(CHURCH.titleRes),
                        CHURCH.iconRes,
                        CHURCH.codes));
        categories.add(
                new Category(context.getResources().getString(GOVERNMENT.titleRes),
                        GOVERNMENT.iconRes,
                        GOVERNMENT.codes));
        // Returned as built; nothing is sorted, so the add order above is final.
        return categories;
    }

    /**
     * Looks the title up in the context's current language on each call. The Category objects
     * built above instead hold the string resolved when their list was made.
     */
    public String getTitle(Context context) {
        // Same lookup the factories make through getResources().getString, but done on each call
        // rather than once.
        return context.getString(titleRes);
    }
}
