/*
 * Builds the editor's final bitmap and saves it to app storage in the background under a .jpg name
 * built from a timestamp, then hands the returned path to the callback.
 */
package com.torneto.addghost.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.torneto.addghost.ImageUtils;
import com.torneto.addghost.PhotoEditorView;
import com.torneto.addghost.callback.OnPathChosenListener;

//Class que ejecuta la tarea asíncrona (background) para guardar la imagen
public class SaveImageTask extends AsyncTask<PhotoEditorView,Void,String> {
    Context context;
    OnPathChosenListener callback;
    public SaveImageTask(Context context, OnPathChosenListener callback){
        this.context=context;
        this.callback=callback;
    }

    @Override
    protected String doInBackground(PhotoEditorView... photo) {
        Bitmap bitmapToSave = photo[0].getReadyBitmap();
        String filename = "Ghost_"+ImageUtils.getTimestamp()+".jpg";
        // Whatever path ImageUtils returns is forwarded unchanged.
        return ImageUtils.saveBitmapToAppDir(context,bitmapToSave,filename,95);
    }

    @Override
    protected void onPostExecute(String path) {
        // AsyncTask runs this on the UI thread after doInBackground, so the callback can update
        // views.
        callback.onPathChosen(path);
    }


}
