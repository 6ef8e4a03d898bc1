/*
 * Builds the list row for a video offered online, showing its title and a thumbnail. getView
 * inflates the online-file layout or reuses a recycled row, keeping the title and image views in a
 * holder stored as the row's tag. It then rebinds both views from the current VideoFile. The
 * thumbnail is loaded asynchronously, with the ImageView tagged by the video's position so a stale
 * result is skipped.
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

public class OnlineVideoFileItem implements VideoFileItem {

    private VideoFile video;
    private final Context context;
    
    public OnlineVideoFileItem(VideoFile video, Context context) {
        this.video = video;
        this.context = context;
    }
    
    @Override
    public View getView(View view) {
        View vi = view;
        OnlineFileViewHolder holder;
    
        if (vi == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.videolist_online_file_view, null);
            
            holder = new OnlineFileViewHolder((TextView) vi.findViewById(R.id.file_name),
                    (ImageView) vi.findViewById(R.id.file_image));
            vi.setTag(holder);
        } else {
            // The recycled row's tag must be an OnlineFileViewHolder; a row inflated by another
            // item class fails this cast.
            holder = (OnlineFileViewHolder) vi.getTag();
        }
        holder.txtFileName.setText(video.getVideoFileTitle());
            
        updateImage(holder.imageFileImage, video);
            
        return vi;    
    }
    
    @Override
    public int getViewType() {
        // Row kind 0, distinct from the 1 and 2 returned by the downloading and local items.
        return 0;
    }
    
    private void updateImage(ImageView myImage, VideoFile vf) {
        // Even for an online video the thumbnail is looked up on local storage under the app
        // resources path; if that file is absent the image is cleared.
        File imgFile = new File(App.getAppResourcesPath() + "/" +  vf.getVideoFileImageTHMB());
               
        if(imgFile.exists()){
            UpdateImageAsyncTask aTask = new UpdateImageAsyncTask();
            aTask.position = vf.getVideoFilePos();
            // The position tag is what lets onPostExecute reject a bitmap once this ImageView has
            // been rebound to a different video.
            myImage.setTag(aTask.position);           
            aTask.setImageView(myImage);
            aTask.execute(imgFile.toString());                                               
        } else {
            myImage.setTag(null);
            myImage.setImageDrawable(null);
        }
    }
    
    private static class OnlineFileViewHolder {
        final TextView txtFileName;
        final ImageView imageFileImage;

        OnlineFileViewHolder(TextView txtFileName, ImageView imageFileImage) {
            this.txtFileName = txtFileName;
            this.imageFileImage = imageFileImage;
        }
    }
    
}
