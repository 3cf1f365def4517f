/*
 * Shows an endless pager of rounded, elevated images that Glide loads from landing-page URLs built
 * from the landing id and the page position. instantiateItem creates and attaches each page, and
 * destroyItem removes it. The page view itself is the key object, so isViewFromObject compares by
 * identity.
 */
package adpopup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.valsalor.views.ElevationRoundedImageView;

import mobi.bgn.launcher.R;

public class ImagePagerAdapter extends PagerAdapter
{
	private String landingId;

	public ImagePagerAdapter(String landingId)
	{
		this.landingId = landingId;
	}

	@NonNull
	@Override
	public Object instantiateItem(@NonNull ViewGroup container, int position)
	{
		// Set up the ImageView with rounded corners
		ElevationRoundedImageView imageView = new ElevationRoundedImageView(container.getContext());
		imageView.setElevation(container.getContext().getResources().getDimension(R.dimen.left_screen_icon_elevation));
		imageView.setCornerRadius(dpToPx(container.getContext(), 16));
		container.addView(imageView);
		// Image numbers repeat through 1, 2 and 3 as the position grows; for example, position 4
		// gives 4 % 3 + 1 = 2, which loads "2.jpg".
		Glide.with(imageView).load(buildImageUrl(landingId, position % 3 + 1)).into(imageView);
		return imageView;
	}

	private int dpToPx(Context context, float dp)
	{
		float density = context.getResources().getDisplayMetrics().density;
		// The cast truncates; for example, 16dp at density 2.625 gives 42.0, so 42 px.
		return (int) (dp * density);
	}

	private String buildImageUrl(String mainPageId, int imageId)
	{
		return PopupHost.baseUrl("https://www.publisher.example/") + "landing/" + mainPageId + "/" + imageId + ".jpg";
	}

	@Override
	public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object)
	{
		container.removeView((View) object);
	}

	/**
	 * Integer.MAX_VALUE makes the pager effectively unbounded, while the modulo in instantiateItem
	 * keeps it to three images.
	 */
	@Override
	public int getCount()
	{
		// Return a large number to simulate infinite scrolling
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean isViewFromObject(@NonNull View view, @NonNull Object object)
	{
		return view == object;
	}
}
