/*
 * Decodes a thumbnail file into a Bitmap on a background thread and, back on the main thread,
 * places it in the ImageView only while that view's tag still equals the position this task was
 * started for.
 */
package com.wellario.modules.videolist;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;

class UpdateImageAsyncTask extends AsyncTask<String, Void, Bitmap> {
    private ImageView imageView;
    /**
     * Stays -1 unless the caller sets it; a view whose tag holds a different Integer discards the
     * result.
     */
    public int position = -1;

    protected Bitmap doInBackground(String... urls) {
        // Only the first path is used; further arguments are ignored.
        return loadImageFromLocal(urls[0]);
    }

    protected void onPostExecute(Bitmap result) {
        // Only apply the bitmap if the view has not been recycled for another item
        if (imageView != null) {
            if (imageView.getTag() != null) {
                if (position == ((Integer) imageView.getTag()).intValue()) {
                    imageView.setImageBitmap(result);
                }
            }
        }
    }

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }  
    
    private Bitmap loadImageFromLocal(String imagePath) {
        File imgFile = new File(imagePath);
        Bitmap mBitmap = null; 
        // A file removed after the row checked it yields null here, and BitmapFactory.decodeFile
        // also returns null for a file it cannot decode.
        if (imgFile.exists()) {
            mBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());                    
        }
        return mBitmap;
    }
}
