/*
 * Sends HTTP GET requests to a JSON REST API and turns the replies into Establishment,
 * SearchFilter or BusinessDetails objects, using seven abstract AsyncTask subclasses. Each task
 * reads the base URL from resources in its constructor. On the worker thread it builds a path from
 * its fields plus the shared apiKey, reads the body, and parses a top-level JSON array. On the
 * main thread it passes the result to an abstract callback that the caller implements. Every task
 * except LocationsTask then reports the URL, elapsed time and success to QueryTracker. Caught
 * failures are stored in exceptionCaught rather than thrown, so callbacks get an empty or partial
 * list, or null.
 */
package mx.org.solbevik.denuemv.api;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mx.org.solbevik.denuemv.MapsActivity;
import mx.org.solbevik.denuemv.R;
import mx.org.solbevik.denuemv.analytics.google.QueryTracker;
import mx.org.solbevik.denuemv.category.SearchFilter;
import mx.org.solbevik.denuemv.database.DatabaseHelper;
import mx.org.solbevik.denuemv.historial.HistoryEntry;
import mx.org.solbevik.denuemv.util.DeviceUtils;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Has no instance state: it holds one static key, two static helpers and the task classes, which
 * share no fields with each other.
 */
public class ApiClient{
    /**
     * Appended as the last path segment of every URL built below, and each URL log line replaces
     * every occurrence of it with ****. It is a non-final static read at request time, so
     * assigning it changes every request made afterwards in the process.
     */
    static String apiKey = "YOUR_API_TOKEN";

    /***************************************************
     * Codifica el parámetro para usarlo en la URL, con los espacios como %20
     ***************************************************/
    public static String encodeParam(String parametro) throws UnsupportedEncodingException {
            // Trimming runs before encoding, so leading and trailing spaces never reach the path.
            // A null argument fails here with NullPointerException.
            parametro = parametro.trim();
            // URLEncoder writes a space as '+', and the replace turns that into %20. A literal '+'
            // in the input is already encoded as %2B, so it is not touched. Example: " café 24h "
            // trims to "café 24h", encodes to "caf%C3%A9+24h", and is returned as
            // "caf%C3%A9%2024h".
            return URLEncoder.encode(parametro, "utf-8").replaceAll("\\+", "%20");
    }

    /**
     * Takes an epoch time in milliseconds and returns how long ago it was. Example: a start of
     * 1000 with the clock now at 1250 gives 250.
     */
    private static long elapsedMillis(long time) {
        return new Date().getTime() - time;
    }

    private static void verifyContext(Context ctx) {
        boolean isMapsActivity = ctx instanceof MapsActivity;
    }

    /**
     * Searches establishments in a chosen place. It saves the search in history, calls
     * establecimientosubicacion/{search}/{entidad}/{municipio}/{localidad}/{colonia}/{key}, and
     * passes the parsed list to onEstablishmentsLoaded on the main thread.
     */
    public static abstract class EstablishmentsTask extends AsyncTask {
        /**
         * Base address from the api_url string resource. Endpoint names are concatenated straight
         * onto it, so the resource text must end with a slash for the paths to come out right.
         */
        String apiURL;
        /**
         * Holds the raw search text until fetchEstablishments replaces it with its encodeParam
         * form.
         */
        String apiSearch;
        /**
         * The four place codes below go into the path exactly as given, with no encoding, so
         * characters such as '/' or spaces in them change the URL's shape.
         */
        String claveEntidad;
        String claveMunicipio;
        String claveLocalidad;
        String colonia;
        String ubicacion;
        Context context;
        Application application;

        /**
         * Set inside fetchEstablishments and read by deliverEstablishments for tracking. It stays
         * null if the URL is never built.
         */
        URL apiURLBuilt;
        /**
         * Null means the fetch finished without a caught exception. deliverEstablishments turns
         * this into the success flag sent to the tracker.
         */
        Exception exceptionCaught;
        /**
         * Stamped at the start of fetchEstablishments. It is the reference point for the duration
         * reported after delivery.
         */
        Date requestStartTime;
        /**
         * Every value is kept as a string and inserted into the path as given; only searchQuery is
         * encoded later. History stores the search and place exactly as received here.
         */
        public EstablishmentsTask(Context context, Application application,
                                  String searchQuery, String ubicacion,
                                  String claveEntidad, String claveMunicipio, String claveLocalidad,
                                  String colonia) {
            this.context = context;
            this.application = application;
            this.apiSearch = searchQuery;
            this.ubicacion = ubicacion;
            this.claveEntidad = claveEntidad;
            this.claveMunicipio = claveMunicipio;
            this.claveLocalidad = claveLocalidad;
            this.colonia = colonia;
            // Resources are read on the constructing thread, so context must be non-null here even
            // though the request runs later.
            this.apiURL = context.getResources().getString(R.string.api_url);
        }

        /**
         * Called on the main thread from deliverEstablishments. The list is empty when the reply
         * held no elements or when a failure came before the first element was added.
         */
        public abstract void onEstablishmentsLoaded(List<Establishment> result);

        /**
         * Runs on the worker thread and ignores params. It stamps the start time, saves the search
         * to history, encodes the search, builds the URL, reads the body and converts each array
         * element. The three caught exception types are stored, not rethrown, and the list is
         * returned as it stands. If element 3 lacks a key, elements 0 to 2 are still returned.
         */
        protected List<Establishment> fetchEstablishments(String[] params) {
            // Taken before the history write, so the reported duration covers the database save as
            // well as the network round trip.
            requestStartTime = new Date();
            verifyContext(context);

            /***Obtiene los datos a través de la API***/
            apiURLBuilt = null;
            BufferedReader reader;
            BufferedInputStream buff;
            StringBuilder sb_json;
            String line;
            // Created before the try so every caught-failure path still returns a non-null list.
            List<Establishment> establishmentsList = new ArrayList<Establishment>();

            //Guarda la búsqueda en bd
            DatabaseHelper.getInstance(context).saveHistory(new HistoryEntry(
                    this.apiSearch,
                    this.ubicacion,
                    this.claveEntidad,
                    this.claveMunicipio,
                    this.claveLocalidad,
                    this.colonia));
            // History is written before this try, so a search is kept even when encoding,
            // connecting or parsing fails. It stores the unencoded search text, because apiSearch
            // is only overwritten with its encoded form below.
            try {
                //Encoding busqueda, cambiar espacios por %20
                apiSearch = encodeParam(apiSearch);

                //Generar la cadena de la url con busqueda, entidad, municipio, localidad y colonia
                apiURLBuilt = new URL(apiURL+"establecimientosubicacion/"+
                        this.apiSearch+"/"+
                        this.claveEntidad+"/"+
                        this.claveMunicipio+"/"+
                        this.claveLocalidad+"/"+
                        this.colonia+"/"+
                        apiKey);
                // Only the URL is masked. The key appears in clear text everywhere else the URL is
                // used, including the tracker call.
                Log.i("URL_API", apiURLBuilt.toString().replace(apiKey, "****"));

                //Inicialización Conexet, Reader y StringBuilder
                HttpURLConnection con = (HttpURLConnection) apiURLBuilt.openConnection();
                // getInputStream sends the request. For HTTP status codes of 400 and above,
                // HttpURLConnection throws an IOException here, so server errors end up in the
                // IOException catch.
                buff = new BufferedInputStream(con.getInputStream());
                // With no charset argument, InputStreamReader decodes with the platform default.
                reader = new BufferedReader(new InputStreamReader(buff));
                sb_json = new StringBuilder();

                //Lectura de JSON
                while ((line = reader.readLine()) != null) {
                    // readLine drops line terminators, so a multi-line body is joined into one
                    // line. That does not change the JSON, because JSON strings cannot contain raw
                    // newlines.
                    sb_json.append(line);
                }
                // The body is logged whole and unmasked, unlike the URL above.
                Log.i("JSON", sb_json.toString());

                //Parse a cadena JSON para obtener contenido para la lista
                JSONArray jArray = new JSONArray(sb_json.toString());

                // Extract data from json and store into ArrayList as class objects
                for(int i=0;i<jArray.length();i++) {
                    // get throws JSONException when a key is missing, which ends the loop. A JSON
                    // null value comes back as the string "null" through toString.
                    String id_establecimiento = jArray.getJSONObject(i).get("id_establecimiento").toString();
                    String nombreEst = jArray.getJSONObject(i).get("nombre").toString();
                    String tipoViaEst = jArray.getJSONObject(i).get("tipo_vialidad").toString();
                    String calleEst = jArray.getJSONObject(i).get("calle").toString();
                    String tipoAsentaEst = jArray.getJSONObject(i).get("tipo_asentamiento").toString();
                    String colEst = jArray.getJSONObject(i).get("colonia").toString();
                    String numExt = jArray.getJSONObject(i).get("num_ext").toString();
                    String numInt = jArray.getJSONObject(i).get("num_int").toString();
                    String latitudEstEnvia = jArray.getJSONObject(i).get("latitud").toString();
                    // Going through the value's text means latitude can arrive as a JSON number or
                    // a numeric string. For example, "19.4326" becomes 19.4326.
                    double latitudEst = Double.parseDouble(latitudEstEnvia);
                    String longitudEstEnvia = jArray.getJSONObject(i).get("longitud").toString();
                    double longitudEst = Double.parseDouble(longitudEstEnvia);
                    // The logo is kept as text, so an absent logo sent as JSON null becomes the
                    // string "null", not an empty string.
                    String urlLogo = jArray.getJSONObject(i).get("logo").toString();

                    //Agrega el establecimiento a la lista
                    establishmentsList.add(new Establishment(
                            id_establecimiento,
                            nombreEst,
                            tipoViaEst,
                            calleEst,
                            tipoAsentaEst,
                            colEst,
                            numExt,
                            numInt,
                            latitudEst,
                            longitudEst,
                            urlLogo));
                }
            } catch (MalformedURLException e) {
                // Each of the three caught types stops parsing at the point of failure and records
                // the exception. Elements added before that point stay in the list.
                exceptionCaught = e;
                e.printStackTrace();
            } catch (IOException e) {
                // Also covers UnsupportedEncodingException from encodeParam, which is an
                // IOException subclass, along with connect, read and HTTP-status failures.
                exceptionCaught = e;
                e.printStackTrace();
            } catch (JSONException e) {
                // Raised when the body is not a top-level JSON array, or when an element is not an
                // object or lacks one of the keys read above.
                exceptionCaught = e;
                e.printStackTrace();
            }
            // Returned whether or not an exception was caught. The caller checks exceptionCaught,
            // not the list, to decide on success.
            return establishmentsList;
        }
        /**
         * Runs on the main thread and must follow fetchEstablishments on the same instance,
         * because it reads requestStartTime and apiURLBuilt, which that method sets. The callback
         * runs before the duration is taken, so the reported time includes the callback's own
         * work.
         */
        protected void deliverEstablishments(List<Establishment> result) {
            super.onPostExecute(result);
            onEstablishmentsLoaded(result);
            // Success means no caught exception. A request that returned an empty array still
            // counts as successful.
            boolean success = this.exceptionCaught == null;
            // Measured from the start of fetchEstablishments to now. For example, a start at 10
            // 000 ms with delivery at 10 420 ms reports 420.
            long timeElapsedMillis = elapsedMillis(requestStartTime.getTime());
            QueryTracker tracker = new QueryTracker(application);
            // Reports under the location-query kind. It sends the unmasked URL, which still
            // contains the key.
            tracker.trackLocationQuery(apiURLBuilt.toString(), timeElapsedMillis, success);
        }
        /**
         * The List returned here is what AsyncTask hands to onPostExecute as an Object.
         */
        @Override
        protected Object doInBackground(Object[] params)   {
            // The array contents are not read; the request is built only from
            // the fields set in the constructor.
            return fetchEstablishments(null);
        }

        /**
         * The cast is unchecked because the task uses the raw AsyncTask type. It relies on
         * doInBackground always returning a List of Establishment.
         */
        @Override
        protected void onPostExecute(Object result) {
            deliverEstablishments((List<Establishment>)result);
        }
    }

    /**
     * Fetches one establishment by id via id/{placeId}/{key}. It delivers the first array element
     * as an Establishment, or null when nothing could be parsed.
     */
    public static abstract class PlaceTask extends AsyncTask {
        String apiURL;
        /**
         * Inserted into the path without encoding.
         */
        String apiId;
        Context context;
        Application application;

        URL apiURLBuilt;
        Exception exceptionCaught;
        Date requestStartTime;
        /**
         * Result holder returned by fetchPlace. It stays null unless the first element is
         * converted completely.
         */
        Establishment establecimiento;
        public PlaceTask(Context context, Application application, String placeId) {
            this.context = context;
            this.application = application;
            this.apiId = placeId;
            this.apiURL = context.getResources().getString(R.string.api_url);
        }

        /**
         * Called on the main thread. The result can be null after any caught failure or an empty
         * reply.
         */
        public abstract void onPlaceLoaded(Establishment result);

        /**
         * Works like the list tasks, but reads only index 0 and stores it in the establecimiento
         * field. It saves no history entry. params is not read.
         */
        protected Establishment fetchPlace(String[] params) {
            requestStartTime = new Date();
            verifyContext(context);

            /***Obtiene los datos a través de la API***/
            apiURLBuilt = null;
            BufferedReader reader;
            BufferedInputStream buff;
            StringBuilder sb_json;
            String line;

            try{
                // Example: placeId "123" gives the base followed by "id/123/" and the key.
                apiURLBuilt = new URL(apiURL+"id/"+this.apiId+"/"+apiKey);
                Log.i("URL_API", apiURLBuilt.toString().replace(apiKey, "****"));

                //Inicialización Conexet, Reader y StringBuilder
                HttpURLConnection con = (HttpURLConnection) apiURLBuilt.openConnection();
                buff = new BufferedInputStream(con.getInputStream());
                reader = new BufferedReader(new InputStreamReader(buff));
                sb_json = new StringBuilder();

                //Lectura de JSON
                while ((line = reader.readLine()) != null) {
                    sb_json.append(line);
                }
                Log.i("JSON", sb_json.toString());

                //Parse a cadena JSON para obtener contenido para la lista
                JSONArray jArray = new JSONArray(sb_json.toString());

                //Obtiene la información del JSON para la consulta que se envio
                if(jArray.getJSONObject(0)!=null) {
                    String id_establecimiento = jArray.getJSONObject(0).get("id_establecimiento").toString();
                    String nombreEst = jArray.getJSONObject(0).get("nombre").toString();
                    String tipoViaEst = jArray.getJSONObject(0).get("tipo_vialidad").toString();
                    String calleEst = jArray.getJSONObject(0).get("calle").toString();
                    String tipoAsentaEst = jArray.getJSONObject(0).get("tipo_asentamiento").toString();
                    String colEst = jArray.getJSONObject(0).get("colonia").toString();
                    String numExt = jArray.getJSONObject(0).get("num_ext").toString();
                    String numInt = jArray.getJSONObject(0).get("num_int").toString();
                    String latitudEstEnvia = jArray.getJSONObject(0).get("latitud").toString();
                    double latitudEst = Double.parseDouble(latitudEstEnvia);
                    String longitudEstEnvia = jArray.getJSONObject(0).get("longitud").toString();
                    double longitudEst = Double.parseDouble(longitudEstEnvia);
                    String urlLogo = jArray.getJSONObject(0).get("logo").toString();

                    //Guarda el establecimiento obtenido
                    this.establecimiento = new Establishment(
                            id_establecimiento,
                            nombreEst,
                            tipoViaEst,
                            calleEst,
                            tipoAsentaEst,
                            colEst,
                            numExt,
                            numInt,
                            latitudEst,
                            longitudEst,
                            urlLogo);
                }
            } catch (MalformedURLException e) {
                // Failures are recorded and fall through to return the field, which is still null
                // at that point.
                exceptionCaught = e;
                e.printStackTrace();
            } catch (IOException e) {
                exceptionCaught = e;
                e.printStackTrace();
            } catch (JSONException e) {
                exceptionCaught = e;
                e.printStackTrace();
            }
            // Returns the field rather than a local variable, so the value read by deliverPlace is
            // the same object the task keeps.
            return establecimiento;
        }
        /**
         * Must run after fetchPlace on the same instance, for the same fields as the other deliver
         * methods. It reports under the id-query kind.
         */
        protected void deliverPlace(Establishment result) {
            super.onPostExecute(result);
            onPlaceLoaded(result);
            boolean success = this.exceptionCaught == null;
            long timeElapsedMillis = elapsedMillis(requestStartTime.getTime());
            QueryTracker tracker = new QueryTracker(application);
            tracker.trackIdQuery(apiURLBuilt.toString(), timeElapsedMillis, success);
        }
        @Override
        protected Object doInBackground(Object[] params) {
            return fetchPlace(null);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverPlace((Establishment)result);
        }
    }

    /**
     * Resolves free place text into SearchFilter entries via ubicaciones/{search}/{key}. Each
     * entry carries the clave_entidad, clave_municipio, clave_localidad and clave_colonia codes
     * and a descripcion.
     */
    public static abstract class LocationsTask extends AsyncTask {
        String apiURL;
        String apiSearch;

        Context context;
        Application application;

        URL apiURLBuilt;
        Exception exceptionCaught;
        Date requestStartTime;
        public LocationsTask(Context context, Application application, String query) {
            this.context = context;
            this.application = application;
            this.apiSearch = query;
            this.apiURL = context.getResources().getString(R.string.api_url);
        }

        /**
         * Takes an ArrayList, so deliverLocations copies the List built by fetchLocations.
         */
        public abstract void onLocationsLoaded(ArrayList<SearchFilter> locations);

        /**
         * Saves no history. The search text is changed in place, first by accent removal and then
         * by encoding, before it goes into the URL.
         */
        protected List<SearchFilter> fetchLocations(String[] params) {
            requestStartTime = new Date();
            verifyContext(context);

            /***Obtiene los datos a través de la API***/
            apiURLBuilt = null;
            BufferedReader reader;
            BufferedInputStream buff;
            StringBuilder sb_json;
            String line;
            List<SearchFilter> locations = new ArrayList<>();

            try {
                //Cambiar espacios por %20 y quitar acentos a la búsqueda
                apiSearch = DeviceUtils.removeAccents(apiSearch);
                // Accents are removed before encoding, which turns spaces into %20 and characters
                // such as '#', '?' and '/' into escapes, so they stay inside the path segment.
                apiSearch = encodeParam(apiSearch);
                //Generar la cadena de la url con la búsqueda
                apiURLBuilt = new URL(apiURL+"ubicaciones/"+
                        apiSearch+"/"+
                        apiKey);
                Log.i("URL_API", apiURLBuilt.toString().replace(apiKey, "****"));

                //Inicialización Conexet, Reader y StringBuilder
                HttpURLConnection con = (HttpURLConnection) apiURLBuilt.openConnection();
                buff = new BufferedInputStream(con.getInputStream());
                reader = new BufferedReader(new InputStreamReader(buff));
                sb_json = new StringBuilder();

                //Lectura de JSON
                while ((line = reader.readLine()) != null) {
                    sb_json.append(line);
                }
                Log.i("JSON", sb_json.toString());

                //Parse a cadena JSON para obtener contenido para la lista
                JSONArray jArray = new JSONArray(sb_json.toString());

                //Lista de resultados locations
                for (int i=0;i<jArray.length();i++) {
                    // The four code strings are kept exactly as the server sends them. A JSON null
                    // value becomes the text "null".
                    String clave_entidad = jArray.getJSONObject(i).get("clave_entidad").toString();
                    String clave_mun = jArray.getJSONObject(i).get("clave_municipio").toString();
                    String clave_loc = jArray.getJSONObject(i).get("clave_localidad").toString();
                    String clave_col = jArray.getJSONObject(i).get("clave_colonia").toString();
                    String descripcion = jArray.getJSONObject(i).get("descripcion").toString();
                    SearchFilter search = new SearchFilter(
                            clave_entidad,
                            clave_mun,
                            clave_loc,
                            clave_col,
                            descripcion);
                    // Entries keep the server's order.
                    locations.add(search);
                }
            } catch (MalformedURLException e) {
                exceptionCaught = e;
                e.printStackTrace();
            } catch (IOException e) {
                exceptionCaught = e;
                e.printStackTrace();
            } catch (JSONException e) {
                exceptionCaught = e;
                e.printStackTrace();
            }
            // Holds any entries parsed before a caught failure, or none.
            return  locations;
        }
        /**
         * Runs on the main thread. Unlike the other tasks, it makes no QueryTracker call, so no
         * duration or success flag is reported for this query.
         */
        protected void deliverLocations(List<SearchFilter> result) {
            super.onPostExecute(result);
            onLocationsLoaded(new ArrayList<SearchFilter>(result));
        }
        @Override
        protected Object doInBackground(Object[] params) {
            return fetchLocations(null);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverLocations((List<SearchFilter>)result);
        }
    }

    /**
     * Searches establishments around a coordinate, within a radius taken from settings, via
     * establecimientos/{search}/{lat},{lon}/{km}/{key}.
     */
    public static abstract class NearbyTask extends AsyncTask {
        String apiURL;
        String apiSearch;
        double latitud;
        double longitud;
        /**
         * Filled in fetchNearby from SharedPreferences, not in the constructor, so a change to the
         * setting affects tasks that have not yet started fetching.
         */
        String kmRadio;

        Context context;
        Application application;

        URL apiURLBuilt;
        Exception exceptionCaught;
        Date requestStartTime;
        public NearbyTask(Context context,  Application application,
                          String query, double latitud, double longitud) {
            this.context = context;
            this.application = application;
            this.apiSearch = query;

            // Coordinates are written with Java's double-to-text rules. 19.4326 and -99.1332 give
            // "19.4326,-99.1332", but values below 0.001 in magnitude come out in E notation, such
            // as 1.0E-4.
            this.latitud = latitud;
            this.longitud = longitud;
            this.apiURL = context.getResources().getString(R.string.api_url);
        }

        /**
         * Called on the main thread. The list may be empty or partial after a caught failure.
         */
        public abstract void onNearbyLoaded(List<Establishment> result);

        /**
         * Saves the search to history with empty place fields, reads the radius, encodes the
         * search, builds the URL, and parses the reply like fetchEstablishments. params is not
         * read.
         */
        protected List<Establishment> fetchNearby(String[] params) {
            requestStartTime = new Date();
            verifyContext(context);

            /***Obtiene los datos a través de la API***/
            apiURLBuilt = null;
            BufferedReader reader;
            BufferedInputStream buff;
            StringBuilder sb_json;
            String line;
            List<Establishment> establishmentsList = new ArrayList<Establishment>();

            //Guarda la búsqueda en bd
            DatabaseHelper.getInstance(context).saveHistory(new HistoryEntry(
                    apiSearch,
                    "",
                    "",
                    "",
                    "",
                    ""));

            //Obtener la distancia en kilometros de la configuración
            SharedPreferences myPrefs = context
                    .getSharedPreferences("PreferencesConfigurations", Context.MODE_PRIVATE);
            // Falls back to "3000" when no "km" value is stored. The stored string goes into the
            // path unchanged, so whatever text is saved there is sent as the radius.
            kmRadio = myPrefs.getString("km", "3000");
            try{
                // Runs after the history save, so history keeps the unencoded search.
                apiSearch = encodeParam(apiSearch);

                //Generar la cadena de la url con busqueda, latitud, longitud y radio de X km
                apiURLBuilt = new URL(apiURL + "establecimientos/"+
                        apiSearch+"/"+
                        this.latitud+","+
                        this.longitud+"/"+
                        kmRadio+"/"+
                        apiKey);
                // Masks the key only in this log line.
                Log.i("URL_API", apiURLBuilt.toString().replace(apiKey, "****"));

                HttpURLConnection con = (HttpURLConnection) apiURLBuilt.openConnection();
                // Must be set before getInputStream, which is where the connection opens. It
                // bounds only connecting, not reading. This is the only task that sets a timeout;
                // the others use the connection's default.
                con.setConnectTimeout(15*1000);
                //Inicialización Conexet, Reader y StringBuilder
                buff = new BufferedInputStream(con.getInputStream());
                reader = new BufferedReader(new InputStreamReader(buff));
                sb_json = new StringBuilder();

                //Lectura de JSON
                while ((line = reader.readLine()) != null) {
                    sb_json.append(line);
                }
                Log.i("JSON", sb_json.toString());

                //Parse a cadena JSON para obtener contenido para la lista
                JSONArray jArray = new JSONArray(sb_json.toString());

                // Extract data from json and store into ArrayList as class objects
                for(int i=0;i<jArray.length();i++) {
                    String id_establecimiento = jArray.getJSONObject(i).get("id_establecimiento").toString();
                    String nombreEst = jArray.getJSONObject(i).get("nombre").toString();
                    String tipoViaEst = jArray.getJSONObject(i).get("tipo_vialidad").toString();
                    String calleEst = jArray.getJSONObject(i).get("calle").toString();
                    String tipoAsentaEst = jArray.getJSONObject(i).get("tipo_asentamiento").toString();
                    String colEst = jArray.getJSONObject(i).get("colonia").toString();
                    String numExt = jArray.getJSONObject(i).get("num_ext").toString();
                    String numInt = jArray.getJSONObject(i).get("num_int").toString();
                    String latitudEstEnvia = jArray.getJSONObject(i).get("latitud").toString();
                    double latitudEst = Double.parseDouble(latitudEstEnvia);
                    String longitudEstEnvia = jArray.getJSONObject(i).get("longitud").toString();
                    double longitudEst = Double.parseDouble(longitudEstEnvia);
                    String urlLogo = jArray.getJSONObject(i).get("logo").toString();

                    //Agrega el establecimiento a la lista
                    Establishment establishment = new Establishment(
                            id_establecimiento,
                            nombreEst,
                            tipoViaEst,
                            calleEst,
                            tipoAsentaEst,
                            colEst,
                            numExt,
                            numInt,
                            latitudEst,
                            longitudEst,
                            urlLogo);
                    establishmentsList.add(establishment);
                }
            } catch (MalformedURLException e) {
                exceptionCaught = e;
                e.printStackTrace();
            } catch (SocketTimeoutException e) {
                exceptionCaught = e;
                e.printStackTrace();
            } catch (IOException e) {
                exceptionCaught = e;
                e.printStackTrace();
            } catch (JSONException e) {
                exceptionCaught = e;
                e.printStackTrace();
            }

            // The list may hold fewer entries than the reply if parsing stopped partway.
            return establishmentsList;
        }
        /**
         * Needs fetchNearby to have run on the same instance. It reports under the establishments
         * kind, after the callback has returned.
         */
        protected void deliverNearby(List<Establishment> result) {
            super.onPostExecute(result);
            this.onNearbyLoaded(result);
            boolean success = this.exceptionCaught == null;
            long timeElapsedMillis = elapsedMillis(requestStartTime.getTime());
            QueryTracker tracker = new QueryTracker(application);
            tracker.trackEstablishments(apiURLBuilt.toString(), timeElapsedMillis, success);
        }
        @Override
        protected Object doInBackground(Object[] params) {
            return fetchNearby(null);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverNearby((List<Establishment>)result);
        }
    }

    /**
     * Lists establishments in a category around a coordinate via
     * categoria/{query}/{lat},{lon}/{km}/{key}. It uses the same preference-based radius as
     * NearbyTask.
     */
    public static abstract class CategoryTask extends AsyncTask {
        String apiURL;
        String apiSearch;
        double latitud;
        double longitud;
        String kmRadio;

        Context context;
        Application application;

        URL apiURLBuilt;
        Exception exceptionCaught;
        Date requestStartTime;
        public CategoryTask(Context context,  Application application,
                          String query, double latitud, double longitud) {
            this.context = context;
            this.application = application;
            this.apiSearch = query;
            this.latitud = latitud;
            this.longitud = longitud;
            this.apiURL = context.getResources().getString(R.string.api_url);
        }

        /**
         * Called on the main thread with the parsed, possibly empty, list.
         */
        public abstract void onCategoryLoaded(List<Establishment> result);

        /**
         * Saves no history and does not pass the query through encodeParam. Spaces or reserved
         * characters in the category text therefore go into the path raw. params is not read.
         */
        protected List<Establishment> fetchByCategory(String[] params) {
            requestStartTime = new Date();
            verifyContext(context);

            /***Obtiene los datos a través de la API***/
            apiURLBuilt = null;
            BufferedReader reader;
            BufferedInputStream buff;
            StringBuilder sb_json;
            String line;
            List<Establishment> establishmentsList = new ArrayList<Establishment>();

            //Obtener la distancia en kilometros de la configuración
            SharedPreferences myPrefs = context
                    .getSharedPreferences("PreferencesConfigurations", Context.MODE_PRIVATE);
            // Uses the same preferences file, key and "3000" default as NearbyTask, so both tasks
            // share one radius setting.
            kmRadio = myPrefs.getString("km", "3000");
            // The URL uses this.apiSearch unencoded, while latitude and longitude follow the same
            // double-to-text rules as NearbyTask.
            try{
                //Generar la cadena de la url con busqueda, latitud, longitud y radio de X km
                apiURLBuilt = new URL(apiURL+"categoria/"+this.apiSearch+"/"+
                        this.latitud+","+
                        this.longitud+"/"+
                        kmRadio+"/"+
                        apiKey);
                // Masks the key in the log only.
                Log.i("URL_API", apiURLBuilt.toString().replace(apiKey, "****"));

                //Inicialización Conexet, Reader y StringBuilder
                HttpURLConnection con = (HttpURLConnection) apiURLBuilt.openConnection();
                buff = new BufferedInputStream(con.getInputStream());
                reader = new BufferedReader(new InputStreamReader(buff));
                sb_json = new StringBuilder();

                //Lectura de JSON
                while ((line = reader.readLine()) != null) {
                    sb_json.append(line);
                }
                Log.i("JSON", sb_json.toString());

                //Parse a cadena JSON para obtener contenido para la lista
                JSONArray jArray = new JSONArray(sb_json.toString());

                // Extract data from json and store into ArrayList as class objects
                for(int i=0;i<jArray.length();i++) {
                    String id_establecimiento = jArray.getJSONObject(i).get("id_establecimiento").toString();
                    String nombreEst = jArray.getJSONObject(i).get("nombre").toString();
                    String tipoViaEst = jArray.getJSONObject(i).get("tipo_vialidad").toString();
                    String calleEst = jArray.getJSONObject(i).get("calle").toString();
                    String tipoAsentaEst = jArray.getJSONObject(i).get("tipo_asentamiento").toString();
                    String colEst = jArray.getJSONObject(i).get("colonia").toString();
                    String numExt = jArray.getJSONObject(i).get("num_ext").toString();
                    String numInt = jArray.getJSONObject(i).get("num_int").toString();
                    String latitudEstEnvia = jArray.getJSONObject(i).get("latitud").toString();
                    double latitudEst = Double.parseDouble(latitudEstEnvia);
                    String longitudEstEnvia = jArray.getJSONObject(i).get("longitud").toString();
                    double longitudEst = Double.parseDouble(longitudEstEnvia);
                    String urlLogo = jArray.getJSONObject(i).get("logo").toString();

                    //Agrega el establecimiento a la lista
                    Establishment establishment = new Establishment(
                            id_establecimiento,
                            nombreEst,
                            tipoViaEst,
                            calleEst,
                            tipoAsentaEst,
                            colEst,
                            numExt,
                            numInt,
                            latitudEst,
                            longitudEst,
                            urlLogo);
                    establishmentsList.add(establishment);
                }
            } catch (MalformedURLException e) {
                exceptionCaught = e;
                e.printStackTrace();
            } catch (IOException e) {
                exceptionCaught = e;
                e.printStackTrace();
            } catch (JSONException e) {
                exceptionCaught = e;
                e.printStackTrace();
            }

            // Returns whatever was parsed, even after a caught failure.
            return establishmentsList;
        }
        /**
         * Must follow fetchByCategory on the same instance. It reports under the category kind.
         */
        protected void deliverCategory(List<Establishment> result) {
            super.onPostExecute(result);
            this.onCategoryLoaded(result);
            boolean success = this.exceptionCaught == null;
            long timeElapsedMillis = elapsedMillis(requestStartTime.getTime());
            QueryTracker tracker = new QueryTracker(application);
            tracker.trackCategory(apiURLBuilt.toString(), timeElapsedMillis, success);
        }
        @Override
        protected Object doInBackground(Object[] params) {
            return fetchByCategory(null);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverCategory((List<Establishment>)result);
        }
    }

    /**
     * Finds establishments along a route via
     * consulta_ruta/{origin}/{destination}/{waypoints}/{mode}/100/{key}, with each point written
     * as latitude,longitude (waypoints joined by '|'). origen, destino and intermedios must be non-null; an empty
     * intermedios list is allowed.
     */
    public static abstract class RouteTask extends AsyncTask {
        /**
         * Base URL from resources, with the same trailing-slash requirement as the other tasks.
         */
        String apiURL;
        LatLng origen;
        LatLng destino;
        List<LatLng> intermedios;
        /**
         * Travel or trace mode string, inserted into the path as given.
         */
        String tipoTrazo;

        Context context;
        Application application;

        URL apiURLBuilt;
        /**
         * Kept on the instance after fetchRoute, holding the joined waypoint segment or "no".
         */
        StringBuilder intermediosTrack;
        Exception exceptionCaught;
        Date requestStartTime;
        public RouteTask(Context context,  Application application,
                          LatLng origen, LatLng destino,List<LatLng> intermedios, String tipoTrazo) {
            this.context = context;
            this.application = application;
            this.origen = origen;
            this.destino = destino;
            this.intermedios = intermedios;
            this.tipoTrazo = tipoTrazo;
            this.apiURL = context.getResources().getString(R.string.api_url);
        }

        /**
         * Called on the main thread. Entries from this endpoint always have an empty
         * tipo_asentamiento and an empty logo.
         */
        public abstract void onRouteLoaded(List<Establishment> result);

        /**
         * Builds the waypoint segment, then the URL, then reads and parses the reply. The server
         * uses capitalized keys here, unlike the other endpoints. params is not read, and no
         * history is saved.
         */
        protected List<Establishment> fetchRoute(String[] params) {
            requestStartTime = new Date();
            verifyContext(context);

            /***Obtiene los datos a través de la API***/
            apiURLBuilt = null;
            BufferedReader reader;
            BufferedInputStream buff;
            StringBuilder sb_json;
            String line;
            List<Establishment> establishmentsList = new ArrayList<Establishment>();

            // Intermedios
            // Coordenadas origen,coordenadas destino, coordenadas intermedios, modo de trazado, radio de 100m
            try {
                // Rebuilt on every call, so the separator check below starts from an empty
                // builder.
                intermediosTrack = new StringBuilder();
                // A '|' goes before every point except the first, because the builder is empty
                // only then. Two points (19.4, -99.1) and (19.5, -99.2) give
                // "19.4,-99.1|19.5,-99.2".
                for(LatLng i : intermedios)
                    intermediosTrack.append(intermediosTrack.length() > 0 ? "|" : "").append(i.latitude + ","+i.longitude);
                // An empty waypoint list would leave an empty path segment, so the literal "no" is
                // sent in its place.
                if(intermediosTrack.toString().equals(""))
                    intermediosTrack.append("no");
                // The fixed 100 sits between the mode and the key. Coordinates are written with
                // String.valueOf on doubles, with the same E notation for very small values.
                apiURLBuilt = new URL(apiURL+"consulta_ruta/"+
                        String.valueOf(this.origen.latitude)+","+String.valueOf(this.origen.longitude)+"/"+
                        String.valueOf(this.destino.latitude)+","+String.valueOf(this.destino.longitude)+"/"+
                        intermediosTrack.toString()+"/"+
                        this.tipoTrazo+"/"+
                        "100/"+
                        apiKey);
                // Masks the key in the log only.
                Log.i("URL_API", apiURLBuilt.toString().replace(apiKey, "****"));

                //Inicialización Conexet, Reader y StringBuilder
                HttpURLConnection con = (HttpURLConnection) apiURLBuilt.openConnection();
                buff = new BufferedInputStream(con.getInputStream());
                reader = new BufferedReader(new InputStreamReader(buff));
                sb_json = new StringBuilder();

                //Lectura de JSON
                while ((line = reader.readLine()) != null) {
                    sb_json.append(line);
                }
                Log.i("JSON", sb_json.toString());

                //Parse a cadena JSON para obtener contenido para la lista
                JSONArray jArray = new JSONArray(sb_json.toString());

                // Extract data from json and store into ArrayList as class objects
                for(int i=0;i<jArray.length();i++) {
                    // These keys are capitalized, such as "Id" and "Num_Exterior", so the
                    // lowercase keys used by the other endpoints would throw JSONException here.
                    String id_establecimiento = jArray.getJSONObject(i).get("Id").toString();
                    String nombreEst = jArray.getJSONObject(i).get("Nombre").toString();
                    String tipoViaEst = jArray.getJSONObject(i).get("Tipo_vialidad").toString();
                    String calleEst = jArray.getJSONObject(i).get("Calle").toString();
                    // Set to empty because this reply is not read for a settlement type, which
                    // keeps the Establishment constructor call the same shape as in the other
                    // tasks.
                    String tipoAsentaEst = "";
                    String colEst = jArray.getJSONObject(i).get("Colonia").toString();
                    String numExt = jArray.getJSONObject(i).get("Num_Exterior").toString();
                    String numInt = jArray.getJSONObject(i).get("Num_Interior").toString();
                    String latitudEstEnvia = jArray.getJSONObject(i).get("Latitud").toString();
                    double latitudEst = Double.parseDouble(latitudEstEnvia);
                    String longitudEstEnvia = jArray.getJSONObject(i).get("Longitud").toString();
                    double longitudEst = Double.parseDouble(longitudEstEnvia);
                    // Left empty for the same reason: no logo key is read from the route reply.
                    String urlLogo = "";

                    //Agrega el establecimiento a la lista
                    Establishment establishment = new Establishment(
                            id_establecimiento,
                            nombreEst,
                            tipoViaEst,
                            calleEst,
                            tipoAsentaEst,
                            colEst,
                            numExt,
                            numInt,
                            latitudEst,
                            longitudEst,
                            urlLogo);
                    establishmentsList.add(establishment);
                }
            } catch (MalformedURLException e) {
                exceptionCaught = e;
                e.printStackTrace();
            } catch (IOException e) {
                exceptionCaught = e;
                e.printStackTrace();
            } catch (JSONException e) {
                exceptionCaught = e;
                e.printStackTrace();
            }

            // Returns the parsed entries, or a partial or empty list after a caught failure.
            return establishmentsList;
        }
        /**
         * Must follow fetchRoute on the same instance. The tracker call is made on a fresh
         * QueryTracker and reports under the route-query kind.
         */
        protected void deliverRoute(List<Establishment> result) {
            super.onPostExecute(result);
            this.onRouteLoaded(result);
            boolean success = this.exceptionCaught == null;
            long timeElapsedMillis = elapsedMillis(requestStartTime.getTime());
            new QueryTracker(application).trackRouteQuery(apiURLBuilt.toString(), timeElapsedMillis, success);
        }
        @Override
        protected Object doInBackground(Object[] params) {
            return fetchRoute(null);
        }
        @Override
        protected void onPostExecute(Object result) {
            deliverRoute((List<Establishment>)result);
        }
    }

    /**
     * Fetches extended records via detalles/{apiSearch}/{key} and delivers them as a list of
     * BusinessDetails.
     */
    public static abstract class DetailsTask extends AsyncTask {
        String apiURL;
        /**
         * Inserted into the path without encoding.
         */
        String apiSearch;

        Context context;
        Application application;

        URL apiURLBuilt;
        Exception exceptionCaught;
        Date requestStartTime;
        public DetailsTask(Context context, Application application,
                              String apiSearch) {
            this.context = context;
            this.application = application;
            this.apiSearch = apiSearch;
            this.apiURL = context.getResources().getString(R.string.api_url);
        }

        /**
         * Called on the main thread. The list can be empty, and any field whose JSON value is null
         * arrives as the text "null".
         */
        public abstract void onDetailsLoaded(List<BusinessDetails> result);

        /**
         * Reads the reply like the other tasks but converts each element into BusinessDetails. It
         * saves no history and does not call verifyContext. params is not read.
         */
        protected List<BusinessDetails> fetchDetails(String[] params) {
            requestStartTime = new Date();

            /***Obtiene los datos a través de la API***/
            apiURLBuilt = null;
            BufferedReader reader;
            BufferedInputStream buff;
            StringBuilder sb_json;
            String line;
            List<BusinessDetails> businessDetailsList= new ArrayList<BusinessDetails>();

            try {
                // Example: apiSearch "123" gives the base followed by "detalles/123/" and the key.
                apiURLBuilt = new URL(apiURL+"detalles/"+
                        apiSearch+"/"+
                        apiKey);
                Log.i("URL_API", apiURLBuilt.toString().replace(apiKey, "****"));

                //Inicialización Conexet, Reader y StringBuilder
                HttpURLConnection con = (HttpURLConnection) apiURLBuilt.openConnection();
                buff = new BufferedInputStream(con.getInputStream());
                reader = new BufferedReader(new InputStreamReader(buff));
                sb_json = new StringBuilder();

                //Lectura de JSON
                while ((line = reader.readLine()) != null) {
                    sb_json.append(line);
                }
                Log.i("JSON", sb_json.toString());

                //Parse a cadena JSON para obtener contenido para la lista
                JSONArray jArray = new JSONArray(sb_json.toString());

                //Lista de resultados de detalles
                for(int i=0;i<jArray.length();i++) {

                    // All 24 keys are required in each element. Any one missing throws
                    // JSONException and stops the loop with earlier elements kept.
                    String ubicacion = jArray.getJSONObject(i).get("ubicacion").toString();
                    String clase_actividad = jArray.getJSONObject(i).get("clase_actividad").toString();
                    String razon_social = jArray.getJSONObject(i).get("razon_social").toString();
                    String cp = jArray.getJSONObject(i).get("cp").toString();
                    String telefono = jArray.getJSONObject(i).get("telefono").toString();
                    String correo_electronico = jArray.getJSONObject(i).get("correo_electronico").toString();
                    String pagina_web = jArray.getJSONObject(i).get("pagina_web").toString();
                    String tipo_establecimiento = jArray.getJSONObject(i).get("tipo_establecimiento").toString();
                    String estrato = jArray.getJSONObject(i).get("estrato").toString();

                    String logo = jArray.getJSONObject(i).get("logo").toString();
                    String twitter = jArray.getJSONObject(i).get("twitter").toString();
                    String facebook = jArray.getJSONObject(i).get("facebook").toString();
                    String galeria = jArray.getJSONObject(i).get("galeria").toString();
                    String ventaja_competitiva = jArray.getJSONObject(i).get("ventaja_competitiva").toString();
                    String productos_y_servicios = jArray.getJSONObject(i).get("productos_y_servicios").toString();
                    String importaciones = jArray.getJSONObject(i).get("importaciones").toString();
                    String exportaciones = jArray.getJSONObject(i).get("exportaciones").toString();
                    String grupo_empresarial = jArray.getJSONObject(i).get("grupo_empresarial").toString();
                    String camara_empresarial = jArray.getJSONObject(i).get("camara_empresarial").toString();
                    String cluster = jArray.getJSONObject(i).get("cluster").toString();
                    String cadena_productiva = jArray.getJSONObject(i).get("cadena_productiva").toString();
                    String productos_ofrece = jArray.getJSONObject(i).get("productos_ofrece").toString();
                    String productos_demanda = jArray.getJSONObject(i).get("productos_demanda").toString();
                    String distintivo = jArray.getJSONObject(i).get("distintivo").toString();

                    // Arguments are passed by position, so their order must match the
                    // BusinessDetails constructor's parameter order. Swapping two String
                    // parameters there would compile but put the wrong values in the wrong fields.
                    BusinessDetails businessDetails= new BusinessDetails(
                            ubicacion,
                            clase_actividad,
                            razon_social,
                            cp,
                            telefono,
                            correo_electronico,
                            pagina_web,
                            tipo_establecimiento,
                            estrato,
                            logo,
                            twitter,
                            facebook,
                            galeria,
                            ventaja_competitiva,
                            productos_y_servicios,
                            importaciones,
                            exportaciones,
                            grupo_empresarial,
                            camara_empresarial,
                            cluster,
                            cadena_productiva,
                            productos_ofrece,
                            productos_demanda,
                            distintivo);

                    businessDetailsList.add(businessDetails);
                }
            } catch (MalformedURLException e) {
                exceptionCaught = e;
                e.printStackTrace();
            } catch (IOException e) {
                exceptionCaught = e;
                e.printStackTrace();
            } catch (JSONException e) {
                exceptionCaught = e;
                e.printStackTrace();
            }
            // Returned even after a caught failure, holding the elements parsed before it.
            return  businessDetailsList;
        }
        /**
         * Must follow fetchDetails on the same instance. It reports under the details kind after
         * the callback returns.
         */
        protected void deliverDetails(List<BusinessDetails> result) {
            super.onPostExecute(result);
            onDetailsLoaded(result);
            boolean success = this.exceptionCaught == null;
            long timeElapsedMillis = elapsedMillis(requestStartTime.getTime());
            new QueryTracker(application).trackDetails(apiURLBuilt.toString(), timeElapsedMillis, success);
        }
        @Override
        protected Object doInBackground(Object[] params) {
            return fetchDetails(null);
        }
        @Override
        protected void onPostExecute(Object result) {
            deliverDetails((List<BusinessDetails>)result);
        }
    }
}
