/*
 * Builds the list row for a video stored on the device, showing its title and a thumbnail. getView
 * inflates the local-file layout and caches the title and image views in a holder set as the row's
 * tag, or reuses the holder from a recycled row. It then rebinds both views from the current
 * VideoFile. The thumbnail is read from the app resources folder by an UpdateImageAsyncTask, keyed
 * by the video's position so that loads for an earlier binding are ignored.
 */
package com.wellario.modules.videolist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellario.seattleclouds.App;
import com.wellario.seattleclouds.R;

import java.io.File;

public class LocalVideoFileItem implements VideoFileItem {

    private VideoFile video;
    private final Context context;
    
    public LocalVideoFileItem(VideoFile video, Context context) {
        this.video = video;
        this.context = context;
    }
    
    @Override
    public View getView(View view) {
        View vi = view;
        LocalFileViewHolder holder;
        
        if (vi == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.videolist_local_file_view, null);
            
            holder = new LocalFileViewHolder((TextView) vi.findViewById(R.id.file_name),
                    (ImageView) vi.findViewById(R.id.file_image));
            vi.setTag(holder);
        } else {
            // Reading the holder back avoids repeating findViewById on every bind; the tag must be
            // a LocalFileViewHolder or the cast fails.
            holder = (LocalFileViewHolder) vi.getTag();
        }
        holder.txtFileName.setText(video.getVideoFileTitle());
        
        updateImage(holder.imageFileImage, video);
        
        return vi;
    }

    @Override
    public int getViewType() {
        // Row kind 2, distinct from the 0 and 1 returned by the online and downloading items.
        return 2;
    }
    
    private void updateImage(ImageView myImage, VideoFile vf) {
        // The thumbnail name is joined to the resources path with a slash, so a name such as
        // thumb.png is looked up at the resources path followed by /thumb.png.
        File imgFile = new File(App.getAppResourcesPath() + "/" +  vf.getVideoFileImageTHMB());
               
        // A missing thumbnail file starts no load; the row is cleared and its tag reset so that a
        // pending task from an earlier binding drops its result.
        if(imgFile.exists()){
            UpdateImageAsyncTask aTask = new UpdateImageAsyncTask();
            aTask.position = vf.getVideoFilePos();
            // The tag is set on the main thread before execute, so it is already in place when
            // onPostExecute later compares it with the task's position.
            myImage.setTag(aTask.position);           
            aTask.setImageView(myImage);
            aTask.execute(imgFile.toString());                                               
        } else {
            myImage.setTag(null);
            myImage.setImageDrawable(null);
        }
    }
    
    private static class LocalFileViewHolder {
        final TextView txtFileName;
        final ImageView imageFileImage;

        LocalFileViewHolder(TextView txtFileName, ImageView imageFileImage) {
            this.txtFileName = txtFileName;
            this.imageFileImage = imageFileImage;
        }
    }
    
}
