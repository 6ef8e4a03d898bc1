package com.wellario.modules.videolist;

/**
 * A video of the list: its title, download progress (0 to 100), thumbnail file name inside the
 * app's resources folder, and position in the list.
 */
public class VideoFile {
    private final String title;
    private final int progress;
    private final String imageThumb;
    private final int pos;

    /**
     * Values are stored as given: nothing checks that progress lies in 0 to 100 or that pos is
     * unique.
     */
    public VideoFile(String title, int progress, String imageThumb, int pos) {
        this.title = title;
        this.progress = progress;
        this.imageThumb = imageThumb;
        this.pos = pos;
    }

    public String getVideoFileTitle() {
        return title;
    }

    public int getVideoFileProgress() {
        return progress;
    }

    public String getVideoFileImageTHMB() {
        return imageThumb;
    }

    public int getVideoFilePos() {
        return pos;
    }
}
