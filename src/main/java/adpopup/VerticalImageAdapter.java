/*
 * Supplies a vertical list of remote images that seems endless and repeats every cycleLength
 * items. getItemCount reports Integer.MAX_VALUE, and each row loads image number (position modulo
 * cycleLength) + 1 for the landing page through Glide. The image is loaded when a row is attached
 * to the window, not in onBindViewHolder.
 */
package adpopup;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import mobi.bgn.launcher.R;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class VerticalImageAdapter extends RecyclerView.Adapter<VerticalImageAdapter.ImageViewHolder> {

    private String landingPage;
    private int cycleLength;
    private RecyclerView recyclerView;
    /**
     * Synchronized bitmap map; when the adapter is detached from its RecyclerView, every bitmap in
     * it is recycled.
     */
    private Map<String, Bitmap> bitmapCache = Collections.synchronizedMap(new HashMap<>());

    public VerticalImageAdapter(String landingPage, int cycleLength) {
        super();
        this.landingPage = landingPage;
        this.cycleLength = cycleLength;
        setHasStableIds(true);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull ImageViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Positions wrap: with cycleLength 5, position 12 gives index 2 and loads image 3. A
        // cycleLength of 0 throws ArithmeticException here.
        holder.bindImage(holder.getAdapterPosition() % cycleLength);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // With nested scrolling off, this list's scrolling is not passed on to a scrolling parent.
        recyclerView.setNestedScrollingEnabled(false);
        this.recyclerView = recyclerView;

    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        for (Bitmap bitmap : bitmapCache.values()) {
            bitmap.recycle();
        }
    }

    private String buildImageUrl(String landingId, int index) {
        // Image numbers start at 1; landing id "abc" with index 3 ends in "landing/abc/3.jpg"
        // after the base address from PopupHost.
        return PopupHost.baseUrl("https://images.example/") + "landing/" + landingId + "/" + index + ".jpg";
    }

    @Override
    public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
    }

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ImageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_popup_vertical_image, parent, false));
    }

    // Effectively endless list; the images repeat every cycleLength items.
    @Override
    public int getItemCount() {
        return Integer.MAX_VALUE;
    }

    class ImageViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;

        ImageViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.adPopupVerticalImage);
        }

        void bindImage(int index) {
            final String url = buildImageUrl(landingPage, index + 1);
            // Glide.with(itemView) ties the request to the lifecycle of the view's host, and
            // AUTOMATIC lets Glide choose the disk-cache strategy for each source.
            Glide.with(itemView)
                    .applyDefaultRequestOptions(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))
                    .load(url)
                    .into(imageView);
        }
    }
}
