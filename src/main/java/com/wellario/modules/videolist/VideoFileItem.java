/*
 * Contract for one list row: its view kind and how it fills a possibly recycled view.
 */
package com.wellario.modules.videolist;

import android.view.View;

public interface VideoFileItem {
    public int getViewType();
    
    public View getView(View view);
}
