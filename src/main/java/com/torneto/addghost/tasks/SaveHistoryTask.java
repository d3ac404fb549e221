/*
 * Records an image in the last_images history off the main thread. It takes the thumbnail path and
 * then the file path. It first updates the thumbnail and date of rows whose pathfile matches, and
 * inserts a new row only when none matched, so re-saving a file refreshes its entry.
 */
package com.torneto.addghost.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.torneto.addghost.database.LastImageHelper;

import java.util.Calendar;

public class SaveHistoryTask extends AsyncTask<String,Void,Void> {
    Context context;
    public SaveHistoryTask(Context context){
        this.context=context;
    }

    @Override
    protected Void doInBackground(String... path) {
        LastImageHelper helper = new LastImageHelper(context);
        SQLiteDatabase database = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("paththb",path[0]);
        // Date stored as epoch milliseconds.
        values.put("date", Calendar.getInstance().getTimeInMillis());
        // A LIKE match, so wildcard characters in path[1] can update several rows at once.
        int rows = database.update("last_images",values,"pathfile LIKE ?",new String[]{path[1]});
        if(rows<=0){ //no se ha actualizado nada con el pathfile = path[1] -> es una imagen nueva, debemos insertarla
            ContentValues values2 = new ContentValues();
            values2.put("paththb",path[0]);
            values2.put("pathfile",path[1]);
            values2.put("date", Calendar.getInstance().getTimeInMillis());
            database.insert("last_images",null,values2);
        }else{
            database.close();
        }
        helper.close();
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
    }
}
