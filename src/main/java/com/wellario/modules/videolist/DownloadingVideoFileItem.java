/*
 * Builds the list row for a video that is still downloading: its title, a progress bar and a
 * thumbnail decoded off the main thread. getView either inflates a fresh row and caches its child
 * views in a holder set as the row's tag, or reuses a row passed back in and reads that holder
 * from its tag. It then rebinds all three views from the current VideoFile. updateImage starts an
 * UpdateImageAsyncTask and marks the ImageView with the video's position, so a late result meant
 * for another video is dropped.
 */
package com.wellario.modules.videolist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellario.seattleclouds.App;
import com.wellario.seattleclouds.R;

import java.io.File;

public class DownloadingVideoFileItem implements VideoFileItem {

    private VideoFile video;
    private final Context context;
    
    public DownloadingVideoFileItem(VideoFile video, Context context) {
        this.video = video;
        this.context = context;
    }
    
    @Override
    public View getView(View view) {
        View vi = view;
        DownloadingFileViewHolder holder;
    
        if (vi == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.videolist_downloading_file_view, null);
            
            holder = new DownloadingFileViewHolder((TextView) vi.findViewById(R.id.file_name),
                    (ImageView) vi.findViewById(R.id.file_image), (ProgressBar) vi.findViewById(R.id.video_file_progressBar));
            vi.setTag(holder);
        } else {
            // A reused row must carry a DownloadingFileViewHolder as its tag, so only rows
            // inflated by this class should be passed in; any other tag fails the cast.
            holder = (DownloadingFileViewHolder) vi.getTag();
        }
        holder.txtFileName.setText(video.getVideoFileTitle());
        // Progress is rewritten on every bind, so a reused row never keeps the bar value of the
        // video it showed before.
        holder.progressBar.setProgress(video.getVideoFileProgress());
            
        updateImage(holder.imageFileImage, video);
            
        return vi;    
    }    
    
    /**
     * Nothing is loaded when the thumbnail file is absent, and a recycled row is cleared of the
     * image it showed before.
     */
    private void updateImage(ImageView myImage, VideoFile vf) {
        File imgFile = new File(App.getAppResourcesPath() + "/" +  vf.getVideoFileImageTHMB());
               
        if(imgFile.exists()){
            UpdateImageAsyncTask aTask = new UpdateImageAsyncTask();
            aTask.position = vf.getVideoFilePos();
            // This Integer tag sits on the ImageView, separate from the holder tag on the row, and
            // it is what the task compares with its position before applying the bitmap.
            myImage.setTag(aTask.position);           
            aTask.setImageView(myImage);
            aTask.execute(imgFile.toString());                                               
        } else {
            myImage.setTag(null);
            myImage.setImageDrawable(null);
        }
    }
    
    @Override
    public int getViewType() {
        // Row kind 1, distinct from the 0 and 2 returned by the online and local items.
        return 1;
    }
    
    private static class DownloadingFileViewHolder {
        final TextView txtFileName;
        final ImageView imageFileImage;
        final ProgressBar progressBar;

        DownloadingFileViewHolder(TextView txtFileName, ImageView imageFileImage, ProgressBar progressBar) {
            this.txtFileName = txtFileName;
            this.imageFileImage = imageFileImage;
            this.progressBar = progressBar;
        }
    }
    
}
