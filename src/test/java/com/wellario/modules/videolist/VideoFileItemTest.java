/*
 * Checks the video list rows under Robolectric. Each of the three item kinds must report its view
 * type and fill in title, progress and thumbnail. A recycled row must be refilled through its
 * existing views. A thumbnail that arrives late for a position the row no longer shows must be
 * dropped. Before each test, two PNGs of different widths are written into the started app's
 * resources folder, so the width of the shown bitmap reveals which file was loaded. Thumbnails
 * load in the background, so image checks poll.
 */
package com.wellario.modules.videolist;

import static com.wellario.seattleclouds.Looping.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellario.seattleclouds.App;
import com.wellario.seattleclouds.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoFileItemTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void writeThumbnails() throws IOException {
        // The widths 4 and 8 differ so assertThumbnailWidth can tell small.png from large.png;
        // both are 3 pixels high.
        writeThumbnail("small.png", 4);
        writeThumbnail("large.png", 8);
    }

    @Test
    public void rowsShowTitleProgressAndThumbnail() {
        VideoFileItem[] items = {
            new OnlineVideoFileItem(new VideoFile("Online", 0, "small.png", 0), context),
            new DownloadingVideoFileItem(new VideoFile("Downloading", 40, "small.png", 1), context),
            new LocalVideoFileItem(new VideoFile("Local", 100, "small.png", 2), context),
        };
        String[] titles = {"Online", "Downloading", "Local"};
        // The array index is the expected view type: online 0, downloading 1, local 2.
        for (int type = 0; type < items.length; type++) {
            assertEquals(type, items[type].getViewType());
            // A null convertView makes the item inflate a new row.
            View row = items[type].getView(null);
            assertEquals(titles[type], ((TextView) row.findViewById(R.id.file_name)).getText().toString());
            assertThumbnailWidth(4, (ImageView) row.findViewById(R.id.file_image));
        }
        View downloading = items[1].getView(null);
        assertEquals(40, ((ProgressBar) downloading.findViewById(R.id.video_file_progressBar)).getProgress());
    }

    @Test
    public void recycledRowReusesItsHolderForTheNewItem() {
        View row = new DownloadingVideoFileItem(new VideoFile("First", 10, "small.png", 0), context).getView(null);
        TextView title = row.findViewById(R.id.file_name);

        // The first row is passed as convertView. The same view and the same title TextView must
        // come back, refilled with "Second", progress 70 and the 8-pixel-wide large.png.
        View recycled = new DownloadingVideoFileItem(new VideoFile("Second", 70, "large.png", 1), context).getView(row);
        assertSame(row, recycled);
        assertSame(title, recycled.findViewById(R.id.file_name));
        assertEquals("Second", title.getText().toString());
        assertEquals(70, ((ProgressBar) row.findViewById(R.id.video_file_progressBar)).getProgress());
        assertThumbnailWidth(8, (ImageView) row.findViewById(R.id.file_image));
    }

    @Test
    public void lateThumbnailForAnotherPositionIsDropped() {
        // missing.png was never written, so the row keeps the drawable it starts with; that
        // drawable is compared at the end.
        ImageView image = (ImageView) new LocalVideoFileItem(new VideoFile("Row", 0, "missing.png", 5), context)
                .getView(null).findViewById(R.id.file_image);
        Drawable placeholder = image.getDrawable();
        // The tag now says the view shows position 6, while the task below loads for position 5,
        // so the test expects its bitmap to be discarded.
        image.setTag(6);

        UpdateImageAsyncTask task = new UpdateImageAsyncTask();
        task.position = 5;
        task.setImageView(image);
        task.execute(new File(App.getAppResourcesPath(), "large.png").getPath());
        // waitFor idles the main looper, and AsyncTask runs onPostExecute before its status
        // becomes FINISHED, so the result has been handled by then.
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertSame(placeholder, image.getDrawable());
    }

    private void writeThumbnail(String name, int width) throws IOException {
        File file = new File(App.getAppResourcesPath(), name);
        // Creates apps/<appId> under the files dir the first time.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bitmap is blank and 3 pixels high; PNG is lossless, so the quality value of 100
            // has no effect.
            Bitmap.createBitmap(width, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Polls until the ImageView holds a bitmap of that width. A wrong or never-loaded thumbnail
     * fails as a timeout after ten seconds.
     */
    private static void assertThumbnailWidth(int width, ImageView image) {
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == width);
    }
}
