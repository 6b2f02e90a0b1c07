/*
 * Runs read-only queries over the prepackaged farmacias.db that SQLiteAssetHelper supplies,
 * returning cursors for provinces, pharmacies, schedules, duty shifts and holidays. Each returned
 * cursor is already moved to its first row and left open for the caller to close. getNearest
 * brings the pieces together: it checks whether festivosprov exists and which provinces have a
 * holiday on the date, then unions the duty-shift, 24-hour and opening-hours subsets of farmacias.
 * It returns the ten nearest of those by distancia. Every value placed in a quoted literal passes
 * through escapeSql first.
 */
package com.norvatia.farmaguardia;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.Calendar;

public class Database extends SQLiteAssetHelper {

    private static final String DATABASE_NAME = "farmacias.db";
    private static final int DATABASE_VERSION = 1;


    private static final String ENCODING_SETTING = "PRAGMA encoding ='utf-8'";

    public Database(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Doubles single quotes so the value can sit inside a quoted SQL literal; null stays null
    static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Counts rows through the cursor, which is closed before returning.
     */
    public int countFarmacias(){
        String selectQuery = "select farmacias.id _id from farmacias";
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        int count = c.getCount();
        c.close();
     return  count;
    }

    public Cursor getProvincias() {
        // One row per province in alphabetical order, with an id from one of that province's rows
        // aliased to _id, the column name Android's CursorAdapter requires.
        String selectQuery = "select farmacias.id _id, provincia from farmacias group by provincia order by provincia";
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        c.moveToFirst();
        return c;
    }

    public Cursor getFarmacias(String prov) {
        String selectQuery = "";
        SQLiteDatabase db = getReadableDatabase();
        boolean festivosprov_exists = this.isTableExists("festivosprov");
        selectQuery="select farmacias.id _id, nombre, direccion, localidad, lat, lon, farmacias.'12h', "
                + "farmacias.'24h', distancia from farmacias where provincia='"+escapeSql(prov)+"' order by distancia";
        // With festivosprov present the twelve per-pharmacy hour columns are also selected, which
        // expects farmacias to have them in that case; rows come nearest first by distancia.
        if(festivosprov_exists)selectQuery="select farmacias.id _id, nombre, direccion, localidad, lat, lon, farmacias.'12h', farmacias.'24h', distancia, LV_HI_1, LV_HF_1, LV_HI_2, LV_HF_2, S_HI_1, S_HF_1, S_HI_2, S_HF_2, H12_HI_1, H12_HF_1, H12_HI_2, H12_HF_2 from farmacias where provincia='"+escapeSql(prov)+"' order by distancia";
        Cursor c = db.rawQuery(selectQuery, null);
        c.moveToFirst();
        return c;
    }

    public Cursor getFarmacia(int id) {
        SQLiteDatabase db = getReadableDatabase();
        // _id comes first, followed by every farmacias column, including id again.
        String selectQuery = "select farmacias.id _id, * from farmacias where id="+id;
        Cursor c = db.rawQuery(selectQuery, null);
        c.moveToFirst();
        return c;
    }

    public Cursor getHorarios(String prov) {
        SQLiteDatabase db = getReadableDatabase();
        String selectQuery = "select * from horarios where PROVINCIA='"+escapeSql(prov)+"'";
        Cursor c = db.rawQuery(selectQuery, null);
        c.moveToFirst();
        return c;
    }

    public Cursor getGuardias(int id){
        SQLiteDatabase db = getReadableDatabase();
        String selectQuery = "select * from guardias where id_farmacia="+id;
        Cursor c = db.rawQuery(selectQuery, null);
        c.moveToFirst();
        return c;
    }

    public Cursor isFestivo(String dia) {
        SQLiteDatabase db = getReadableDatabase();
        String selectQuery = "SELECT * FROM festivos WHERE date = '"+escapeSql(dia)+"'";
        Cursor c = db.rawQuery(selectQuery, null);
        c.moveToFirst();
        return c;
    }

    public Cursor isFestivoProvincial(String dia) {
        SQLiteDatabase db = getReadableDatabase();
        // GROUP BY gives one row per province with a holiday on dia, even when several entries
        // share that province.
        String selectQuery = "SELECT * FROM festivosprov WHERE date = '"+escapeSql(dia)+"' GROUP BY provincia";
        Cursor c = db.rawQuery(selectQuery, null);
        c.moveToFirst();
        return c;
    }

    public boolean isTableExists(String tableName) {
        SQLiteDatabase db = getReadableDatabase();
        // Any sqlite_master entry whose tbl_name matches counts, so a view of that name would also
        // return true.
        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + escapeSql(tableName) + "'", null);
        if(cursor!=null) {
            if(cursor.getCount()>0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * day_of_week uses Calendar's numbering, since it is compared with Calendar.SUNDAY and
     * SATURDAY; dia is matched against guardias and both holiday tables, and hora is tested
     * against each interval, inclusive at both ends.
     */
    public Cursor getNearest(int day_of_week, String hora, String dia) {
        SQLiteDatabase db = getReadableDatabase();
        String selectQuery = "";
        String limit = "10";
        hora = escapeSql(hora);

        String festivosprovquery = "";
        // Pharmacies with a duty shift on dia whose first, second or third interval contains hora.
        String guardias = "SELECT DISTINCT * FROM farmacias WHERE id IN (SELECT DISTINCT id_farmacia FROM guardias WHERE dia = '"+escapeSql(dia)+"' AND ( ("
                + "h_inicio_1 <= '"+ hora + "' AND h_fin_1 >= '" + hora + "') OR ("
                + "h_inicio_2 <= '"+ hora + "' AND h_fin_2 >= '" + hora + "') OR ("
                + "h_inicio_3 <= '"+ hora + "' AND h_fin_3 >= '" + hora + "')))";
        String farmacias24h = "SELECT DISTINCT * from farmacias WHERE farmacias.'24h' = 1";
        // Without festivosprov, opening hours come only from the province-wide horarios rows; 12h
        // pharmacies use the H12 intervals and the rest use the weekday or Saturday intervals.
        String horarios12h = "SELECT DISTINCT * from farmacias WHERE farmacias.'12h' = 1 AND provincia IN ( SELECT DISTINCT PROVINCIA FROM horarios WHERE ((horarios.H12_HI_1 <= '"
                + hora + "' AND horarios.H12_HF_1 >= '"+ hora + "') OR (horarios.H12_HI_2 <= '"
                + hora + "' AND horarios.H12_HF_2 >= '"+ hora + "')))";
        String horariosLV = "SELECT DISTINCT * from farmacias WHERE farmacias.'12h' <> 1 AND provincia IN ( SELECT DISTINCT PROVINCIA FROM horarios WHERE ((horarios.LV_HI_1 <= '"
                + hora + "' AND horarios.LV_HF_1 >= '"+ hora + "') OR (horarios.LV_HI_2 <= '"
                + hora + "' AND horarios.LV_HF_2 >= '"+ hora + "')))";
        String horariosS = "SELECT DISTINCT * from farmacias WHERE farmacias.'12h' <> 1 AND provincia IN ( SELECT DISTINCT PROVINCIA FROM horarios WHERE ((horarios.S_HI_1 <= '"
                + hora + "' AND horarios.S_HF_1 >= '"+ hora + "') OR (horarios.S_HI_2 <= '"
                + hora + "' AND horarios.S_HF_2 >= '"+ hora + "')))";
        boolean festivosprov_exists = this.isTableExists("festivosprov");
        if(festivosprov_exists){
            Cursor festivosprov = isFestivoProvincial(dia);
            if (festivosprov.getCount() > 0) {
                do {
                    // Each province on holiday adds an exclusion ending in AND, so the text joins
                    // straight onto the next condition; provinces A and B give " provincia <> 'A'
                    // AND  provincia <> 'B' AND ", and no holiday leaves it empty.
                    festivosprovquery += " provincia <> '" + escapeSql(festivosprov.getString(festivosprov.getColumnIndex("provincia"))) + "' AND ";
                } while (festivosprov.moveToNext());
            }
            festivosprov.close();
            // Here a pharmacy qualifies through its own interval columns or through its province's
            // horarios row; holiday provinces drop out of these opening-hours sets but can still
            // appear through guardias or the 24h set.
            horarios12h = "SELECT DISTINCT * from farmacias WHERE "+festivosprovquery+" farmacias.'12h' = 1 AND ((("
                    + "farmacias.H12_HI_1 <= '"+ hora + "' AND farmacias.H12_HF_1 >= '" + hora + "') OR ("
                    + "farmacias.H12_HI_2 <= '"+ hora + "' AND farmacias.H12_HF_2 >= '" + hora + "')) OR (provincia IN ( SELECT DISTINCT PROVINCIA FROM horarios WHERE ((" +
                    "horarios.H12_HI_1 <= '"+ hora + "' AND horarios.H12_HF_1 >= '" + hora + "') OR (" +
                    "horarios.H12_HI_2 <= '"+ hora + "' AND horarios.H12_HF_2 >= '" + hora + "')))))";

            horariosLV = "SELECT DISTINCT * from farmacias WHERE "+festivosprovquery+" farmacias.'12h' <> 1 AND ((("
                    + "farmacias.LV_HI_1 <= '"+ hora + "' AND farmacias.LV_HF_1 >= '" + hora + "') OR ("
                    + "farmacias.LV_HI_2 <= '"+ hora + "' AND farmacias.LV_HF_2 >= '" + hora + "')) OR (provincia IN ( SELECT DISTINCT PROVINCIA FROM horarios WHERE ((" +
                    "horarios.LV_HI_1 <= '"+ hora + "' AND horarios.LV_HF_1 >= '" + hora + "') OR (" +
                    "horarios.LV_HI_2 <= '"+ hora + "' AND horarios.LV_HF_2 >= '" + hora + "')))))";

            horariosS = "SELECT DISTINCT * from farmacias WHERE "+festivosprovquery+" farmacias.'12h' <> 1 AND ((("
                    + "farmacias.S_HI_1 <= '"+ hora + "' AND farmacias.S_HF_1 >= '" + hora + "') OR ("
                    + "farmacias.S_HI_2 <= '"+ hora + "' AND farmacias.S_HF_2 >= '" + hora + "')) OR (provincia IN ( SELECT DISTINCT PROVINCIA FROM horarios WHERE ((" +
                    "horarios.S_HI_1 <= '"+ hora + "' AND horarios.S_HF_1 >= '" + hora + "') OR (" +
                    "horarios.S_HI_2 <= '"+ hora + "' AND horarios.S_HF_2 >= '" + hora + "')))))";
        }
        Cursor festivo = isFestivo(dia);
        // Sunday or a national holiday keeps only duty and 24-hour pharmacies; Saturday adds the
        // 12-hour and Saturday sets, and any other day adds the 12-hour and weekday sets. Every
        // part selects * from farmacias, so UNION lines up their columns.
        if(day_of_week==Calendar.SUNDAY || festivo.getCount()>0){
            // CAST sorts distancia as a number, so 900 comes before 1000 where text order would
            // put "1000" first; LIMIT keeps the ten nearest.
            selectQuery="SELECT DISTINCT * FROM ("+guardias+" UNION "+farmacias24h+") ORDER BY CAST(distancia AS int) ASC LIMIT "+limit;
        }else if(day_of_week==Calendar.SATURDAY){
            selectQuery="SELECT DISTINCT * FROM ("+guardias+" UNION "+farmacias24h+" UNION "+horarios12h+" UNION "+horariosS+") ORDER BY CAST(distancia AS int) ASC LIMIT "+limit;
        }else{
            selectQuery="SELECT DISTINCT * FROM ("+guardias+" UNION "+farmacias24h+" UNION "+horarios12h+" UNION "+horariosLV+") ORDER BY CAST(distancia AS int) ASC LIMIT "+limit;
        }
        festivo.close();
        Cursor c = db.rawQuery(selectQuery, null);
        c.moveToFirst();
        return c;
    }

}
