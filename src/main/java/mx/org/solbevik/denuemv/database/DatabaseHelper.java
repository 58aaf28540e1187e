/*
 * Stores favorite establishments and search history in a local SQLite database named "Denue"
 * through one shared helper obtained with getInstance. Favorites live in TR_FAVORITO and are
 * matched by CLAVE_EST. toggleFavorite checks isFavorite and then calls removeFavorite or
 * saveFavorite, and both of those refresh the widget through WidgetRefresher once their write is
 * done. History lives in TR_HISTORIAL: saveHistory reads getHistory, deletes any matching earlier
 * entry through removeHistory and then inserts, so a repeated search moves to the front of the
 * newest-first list. Every method calls release after its work, and release does nothing, so the
 * single connection stays open.
 */
package mx.org.solbevik.denuemv.database;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import java.util.ArrayList;

import mx.org.solbevik.denuemv.favorito.Favorite;
import mx.org.solbevik.denuemv.historial.HistoryEntry;
import mx.org.solbevik.denuemv.widget.WidgetRefresher;

public class DatabaseHelper extends SQLiteOpenHelper
{
        private DatabaseHelper(Context context){
            // Version 6 is compared with the version stored on the device, and a higher number
            // here makes onUpgrade wipe and recreate all tables.
            super(context, "Denue", null, 6);
        }

        /**
         * Set lazily by getInstance and then shared by every caller for the life of the process.
         */
        private static DatabaseHelper instance;

        public static DatabaseHelper getInstance(Context context){
            if(instance == null){
                // Passes the application context rather than the caller's context, so the helper
                // never holds on to an Activity.
                instance = new DatabaseHelper(context.getApplicationContext());
            }
            return instance;
        }

        private void release(SQLiteDatabase db){
            // The shared connection is kept open; nothing to release here
        }

        public ArrayList<Favorite> getFavorites(){
            ArrayList<Favorite> favorites = new ArrayList<Favorite>();

            SQLiteDatabase db = getWritableDatabase();
            String query = "SELECT * FROM TR_FAVORITO";
            Cursor c = db.rawQuery(query,null);
            // moveToFirst returns false on an empty table, so the loop is skipped and an empty
            // list is returned.
            if (c.moveToFirst())
            {
                do {
                    // Column 0 is ID_FAVORITO from SELECT *, so the key, description and location
                    // are read from columns 1 to 3 in table order.
                    String clave = c.getString(1);
                    String desc = c.getString(2);
                    String ubic = c.getString(3);
                    Favorite favorite = new Favorite(clave, desc, ubic);
                    favorites.add(favorite);
                }while(c.moveToNext());
            }
            release(db);
            c.close();
            return favorites;
        }

        public void saveFavorite(Favorite favorite, Activity correspondingActivity)
        {
 		        SQLiteDatabase db = getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("CLAVE_EST", favorite.getKey());
                values.put("DESC_EST", favorite.getDescription());
                values.put("UBIC_EST", favorite.getLocation());
                // No uniqueness is enforced on CLAVE_EST, so saving a key that is already stored
                // adds a second row; toggleFavorite avoids that by checking isFavorite first.
                db.insert("TR_FAVORITO", null, values);
                release(db);

            WidgetRefresher.refresh(correspondingActivity);
        }

        public void saveHistory(HistoryEntry historyEntry)
        {

            // getHistory returns a fully built list and closes its cursor, so deleting rows while
            // iterating this list does not disturb the loop.
            for(HistoryEntry savedEntry : getHistory()){
                // An earlier entry counts as the same search when the search text and all four
                // location fields match after trimming; TEXTO_UBICACION is not compared. For
                // example, a stored "cafe " with equal keys matches a new "cafe" and is removed
                // first.
                if((savedEntry.getSearchText().trim().equals(historyEntry.getSearchText().trim())) &&
                        (savedEntry.getStateKey().trim().equals(historyEntry.getStateKey().trim()))
                        && (savedEntry.getMunicipalityKey().trim().equals(historyEntry.getMunicipalityKey().trim())) &&
                        (savedEntry.getLocalityKey().trim().equals(historyEntry.getLocalityKey().trim()))
                        && (savedEntry.getNeighborhood().trim().equals(historyEntry.getNeighborhood().trim()))){
                    // Passes the stored entry, not the new one, so its untrimmed values equal the
                    // row exactly in removeHistory's WHERE clause.
                    removeHistory(savedEntry);
                }
            }

            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("TEXTO_BUSQUEDA", historyEntry.getSearchText());
            values.put("TEXTO_UBICACION", historyEntry.getLocationText());
            values.put("CLAVE_ENTIDAD", historyEntry.getStateKey());
            values.put("CLAVE_MUNICIPIO", historyEntry.getMunicipalityKey());
            values.put("CLAVE_LOCALIDAD", historyEntry.getLocalityKey());
            values.put("DESC_COLONIA", historyEntry.getNeighborhood());
            // The new row gets the highest ID_HISTORIAL, which puts it first in getHistory's
            // descending order.
            db.insert("TR_HISTORIAL", null, values);
            release(db);
        }

        public boolean isFavorite(String clave)
        {
            boolean exists = false;

            SQLiteDatabase db = getReadableDatabase();
            // The key is bound as a query parameter rather than concatenated into the SQL.
            Cursor c = db.query("TR_FAVORITO",new String[] {"CLAVE_EST","DESC_EST","UBIC_EST"}, "CLAVE_EST=?", new String[] {String.valueOf(clave)}, null, null, null, null);

            // Any matching row counts, and both branches close the cursor before the result is
            // returned.
            if(c.getCount()>0){
                exists = true;
                release(db);
                c.close();
            }else{
                exists = false;
                release(db);
                c.close();
            }

            return exists;
        }

        public ArrayList<HistoryEntry> getHistory(){

            ArrayList<HistoryEntry> entries = new ArrayList<HistoryEntry>();
            SQLiteDatabase db = getWritableDatabase();
            // Newest first: ID_HISTORIAL is an INTEGER PRIMARY KEY, so later inserts get larger
            // IDs.
            String query = "SELECT * FROM TR_HISTORIAL ORDER BY ID_HISTORIAL DESC";
            Cursor c = db.rawQuery(query,null);

            if (c.moveToFirst())
            {
                do
                {
                    // Columns 1 to 6 follow the CREATE TABLE order after the ID in column 0.
                    String textoBusqueda = c.getString(1);
                    String textoUbicacion = c.getString(2);
                    String claveEnt = c.getString(3);
                    String claveMun = c.getString(4);
                    String claveLoc = c.getString(5);
                    String descCol = c.getString(6);

                    HistoryEntry historyEntry = new HistoryEntry(textoBusqueda, textoUbicacion,
                            claveEnt, claveMun, claveLoc, descCol);
                    entries.add(historyEntry);

                } while (c.moveToNext());
            }

            release(db);
            c.close();

            return  entries;
        }

        public void clearHistory(Context context){
            SQLiteDatabase db = getWritableDatabase();
            // A null WHERE clause deletes every history row.
            db.delete("TR_HISTORIAL",null,null);
            // Showing a Toast needs a thread with a Looper, so this method is meant to be called
            // from the main thread.
            Toast.makeText(context,"Historial limpiado",Toast.LENGTH_SHORT).show();
            release(db);
        }

        public void removeFavorite(Favorite favorite, Activity actualActivity)
        {
            SQLiteDatabase db = getWritableDatabase();
            // Deletes every row with this key, so any duplicates left by repeated saveFavorite
            // calls all go at once.
            db.delete("TR_FAVORITO","CLAVE_EST= ?", new String[]{String.valueOf(favorite.getKey())});

            release(db);

            WidgetRefresher.refresh(actualActivity);
        }

        public void removeHistory(HistoryEntry historyEntry){
            SQLiteDatabase db = getWritableDatabase();
            // All five values must equal the stored text exactly; no trimming happens here, unlike
            // the comparison in saveHistory.
            db.delete("TR_HISTORIAL","TEXTO_BUSQUEDA= ? AND CLAVE_ENTIDAD= ? AND CLAVE_MUNICIPIO= ? AND CLAVE_LOCALIDAD= ? AND DESC_COLONIA= ?",
                    new String[]{String.valueOf(historyEntry.getSearchText()),
                            String.valueOf(historyEntry.getStateKey()),
                            String.valueOf(historyEntry.getMunicipalityKey()),
                            String.valueOf(historyEntry.getLocalityKey()),
                            String.valueOf(historyEntry.getNeighborhood())});
            release(db);
        }

        public boolean toggleFavorite(Favorite favorite, Activity correspondingActivity)
        {
            boolean favoriteAfterToggle;
            // The return value is the state after the toggle: true means the favorite was just
            // inserted, false means it was just removed.
            if (isFavorite(favorite.getKey()))
            {
                removeFavorite(favorite, correspondingActivity);
                favoriteAfterToggle = false;
            }
            else
            {
                saveFavorite(favorite, correspondingActivity);
                favoriteAfterToggle = true;
            }

            return favoriteAfterToggle;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // getFavorites and getHistory read columns by position, so the column order here must
            // stay in step with those methods.
            db.execSQL("CREATE TABLE TR_FAVORITO(ID_FAVORITO INTEGER PRIMARY KEY, CLAVE_EST TEXT, DESC_EST TEXT, UBIC_EST TEXT) ");
            db.execSQL("CREATE TABLE TR_HISTORIAL(ID_HISTORIAL INTEGER PRIMARY KEY, TEXTO_BUSQUEDA TEXT, TEXTO_UBICACION TEXT, CLAVE_ENTIDAD TEXT, CLAVE_MUNICIPIO TEXT, CLAVE_LOCALIDAD TEXT, DESC_COLONIA TEXT )");
            db.execSQL("CREATE TABLE TR_EST_VISITADOS(ID_VISITADO INTEGER PRIMARY KEY, DESC_VISITADO TEXT, UBICACION_VISITADO TEXT)");
            release(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops every table whatever oldVersion and newVersion are, so stored favorites and
            // history are lost on each version change; onCreate then rebuilds the schema.
            db.execSQL("DROP TABLE IF EXISTS TR_FAVORITO");
            db.execSQL("DROP TABLE IF EXISTS TR_HISTORIAL");
            db.execSQL("DROP TABLE IF EXISTS TR_EST_VISITADOS");
            onCreate(db);
            release(db);
        }


}
