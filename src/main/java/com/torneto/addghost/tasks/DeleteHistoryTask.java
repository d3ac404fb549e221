/*
 * Deletes history rows in the background. The single argument is matched against the pathfile
 * column of last_images with LIKE, so % or _ in a path act as wildcards.
 */
package com.torneto.addghost.tasks;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.torneto.addghost.database.LastImageHelper;

public class DeleteHistoryTask extends AsyncTask<String,Void,Void> {
    Context context;

    public DeleteHistoryTask(Context context){
        this.context = context;
    }

    @Override
    protected Void doInBackground(String... path) {
        LastImageHelper helper = new LastImageHelper(context);
        SQLiteDatabase database = helper.getWritableDatabase();
        String query = "DELETE FROM last_images where pathfile LIKE ?";
        try {
            // Only path[0] is used; running with no argument throws.
            database.execSQL(query, new Object[]{path[0]});
        }catch (SQLException ignored){ }
        // Each run opens and closes its own database.
        database.close();
        helper.close();
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
    }
}
