package adpopup;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.launcher3.r0_2;
import com.android.launcher3.r1_2;
import com.syvano.analytics.BGNAnalytics;
import com.syvano.core.BaseActivity;
import com.syvano.core.crosspromotions.CrossPromotionOpener;
import com.valsalor.BrowserActivity;
import com.valsalor.leftscreen.adapter.Data;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import mobi.bgn.launcher.R;

import app.leftscreen.EventPrefixes;

import app.util2.CollectionUtils;
import app.util2.ResultCallback2;

import com.valsalor.toast.ToastHelper;

/**
 * Fragment for the promotion popup of one Data item. The page count is fetched from the server,
 * and the horizontal image list is built once that count arrives.
 */
public class AdPopupFragment extends Fragment
{

	private ImageView iconView;
	private TextView titleView;
	private LinearLayout tabLayout;
	private RecyclerView recyclerView;
	private TextView downloadFreeView;

	private Data data;
	private boolean loadPending = false;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean pendingLoad = false;
	private int pageSize = 0;

	/**
	 * Views can only be touched while attached. Without an activity, the size is kept and
	 * pendingLoad makes onResume rebuild the list later.
	 */
	private void setPageSize(int newPageSize)
	{
		pageSize = newPageSize;
		if (getActivity() != null)
		{
			// A new adapter and layout manager are created on each call, so calling this again
			// replaces the list instead of appending to it.
			VerticalImageAdapter adapter = new VerticalImageAdapter(data.getPackageName(), newPageSize);
			recyclerView.setHasFixedSize(true);
			recyclerView.setAdapter(adapter);
			// The list starts at position 1000, offset by the pixel value r1_2.g returns for 15
			// and the screen metrics.
			recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
			((LinearLayoutManager) recyclerView.getLayoutManager())
					.scrollToPositionWithOffset(1000, r1_2.g(15.0F, getActivity().getResources().getDisplayMetrics()));
		}
		else
			pendingLoad = true;
	}

	public AdPopupFragment setData(Data data)
	{
		this.data = data;
		return this;
	}

	public AdPopupFragment self()
	{
		return this;
	}

	/**
	 * Creates a ColorStateList for different states with the given accent color.
	 *
	 * @param accentColor The base accent color
	 * @return A ColorStateList with different colors for various states
	 */
	public static ColorStateList createColorStateList(int accentColor)
	{
		// Define the states
		int[][] states = new int[][]{
				new int[]{android.R.attr.state_enabled}, // enabled
				new int[]{-android.R.attr.state_enabled}, // disabled
				new int[]{-android.R.attr.state_checked}, // unchecked
				new int[]{android.R.attr.state_pressed}  // pressed
		};

		// Define the colors corresponding to each state
		int[] colors = new int[]{
				accentColor, // enabled
				lightenColor(accentColor, 25), // disabled (lighter)
				lightenColor(accentColor, 25), // unchecked (lighter)
				accentColor  // pressed (normal accent color)
		};

		// Create and return the ColorStateList
		return new ColorStateList(states, colors);
	}

	/**
	 * Creates a button background Drawable for the specified accent color.
	 *
	 * @param accentColor The accent color to create the button background with
	 * @return A RippleDrawable background with rounded corners for enabled, disabled, and pressed states
	 */
	private Drawable createButtonBackground(int accentColor)
	{
		// A ColorStateList returns the first entry whose state matches, so the order of entries
		// decides which color is used.
		ColorStateList colorStateList = createColorStateList(accentColor);

		GradientDrawable backgroundDrawable = new GradientDrawable();
		backgroundDrawable.setCornerRadius(dpToPx(50)); // Set rounded corners with 50dp radius
		backgroundDrawable.setColor(colorStateList);

		// Ripple effect color with some transparency
		int rippleColor = 0x40FFFFFF; // Light ripple color with transparency

		// The ripple is limited to the rounded mask, so it does not spill past the 50dp corners.
		return new RippleDrawable(
				ColorStateList.valueOf(rippleColor),
				backgroundDrawable,
				createRoundedDrawable(colorStateList.getDefaultColor()) // Pass the default color from ColorStateList
		);
	}

	/**
	 * Creates a rounded drawable for the given color.
	 *
	 * @param color The color for the drawable
	 * @return A Drawable with rounded corners
	 */
	private Drawable createRoundedDrawable(int color)
	{
		// RoundRectShape takes an x and a y radius for each of the four corners, hence eight
		// values.
		float radius = dpToPx(50); // Convert 50dp to pixels
		float[] radii = new float[8];
		Arrays.fill(radii, radius); // Apply the radius to all corners

		RoundRectShape rectShape = new RoundRectShape(radii, null, null);
		ShapeDrawable drawable = new ShapeDrawable(rectShape);
		drawable.getPaint().setColor(color);

		return drawable;
	}

	/**
	 * Creates a zigzag zoom animation for pulsing effect.
	 *
	 * @return A ScaleAnimation configured for a zigzag zoom effect
	 */
	private Animation createPulseAnimation()
	{
		float fromScaleX = 1.0f; // Initial scale (100%)
		float toScaleX = 0.87f; // Zigzag scale (87%)
		float fromScaleY = 1.0f; // Initial scale (100%)
		float toScaleY = 0.87f; // Zigzag scale (87%)

		ScaleAnimation scaleAnimation = new ScaleAnimation(
				fromScaleX, toScaleX, // horizontal scale range
				fromScaleY, toScaleY, // vertical scale range
				Animation.RELATIVE_TO_SELF, 0.5f, // pivot X
				Animation.RELATIVE_TO_SELF, 0.5f // pivot Y
		);

		// REVERSE with INFINITE makes each shrink and grow take 300 ms, so one full pulse takes
		// 600 ms and never stops.
		scaleAnimation.setDuration(300); // Duration for a single zigzag cycle (0.3 seconds)
		scaleAnimation.setInterpolator(new AccelerateDecelerateInterpolator()); // Smooth interpolation for zigzag effect
		scaleAnimation.setRepeatMode(Animation.REVERSE); // Make it the reverse
		scaleAnimation.setRepeatCount(Animation.INFINITE); // Repeat infinitely for continuous pulsing effect

		return scaleAnimation;
	}

	/**
	 * Lightens the given color by the specified percentage.
	 *
	 * @param color      The original color
	 * @param lightnessPercentage The percentage to lighten the color (0 to 100)
	 * @return The lightened color
	 */
	public static int lightenColor(int color, float lightnessPercentage)
	{
		// Extract the RGB components of the color
		int red = Color.red(color);
		// Alpha is dropped: Color.rgb always returns an opaque color.
		int green = Color.green(color);
		int blue = Color.blue(color);

		// Convert the lightness percentage to a value between 0.0 and 1.0
		float factor = lightnessPercentage / 100.0f;

		// Calculate the lightened RGB components
		red = Math.min(Math.round(red + (255 - red) * factor), 255);
		// Each channel moves toward 255 by the factor. For example, red 55 at 25% becomes 55 + 200
		// * 0.25 = 105.
		green = Math.min(Math.round(green + (255 - green) * factor), 255);
		blue = Math.min(Math.round(blue + (255 - blue) * factor), 255);

		// Return the lightened color
		return Color.rgb(red, green, blue);
	}

	@SuppressLint("ClickableViewAccessibility")
	private void bindData(@Nullable Bundle savedState)
	{
		// Saved state takes priority over setData. Without either, data is null and the next line
		// throws.
		if (savedState != null)
		{
			data = savedState.getParcelable("mobi.bgn.lacunher.INSTANCE_DATA");
		}

		iconView.setImageResource(data.getActiveIconResId());
		titleView.setText(data.getAppNameResId());
		downloadFreeView.setBackground(createButtonBackground(data.getAccentColor()));
		downloadFreeView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The promotion only opens from a BaseActivity. Other hosts ignore the click.
				if (getActivity() instanceof BaseActivity)
				{
					BaseActivity baseActivity = (BaseActivity) getActivity();
					CrossPromotionOpener.setProgressTint(0xFFFFFF00);
					CrossPromotionOpener.openPromotion(baseActivity, "https://promo.example/game_launcher", new ResultCallback2<Void>()
					{
						private boolean finished = false;

						private static void showNoConnectionToast(@NonNull View view)
						{
							ToastHelper.makeText(view.getContext(),
									R.string.com_valsalor_analyticsmodule_no_connection, Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onComplete()
						{
							// The toast is posted to the main thread because this callback may
							// arrive on another thread.
							CollectionUtils.runOnMainThread(() -> showNoConnectionToast(v));
						}

						// The popup closes at most once, even if both onFailure and onSuccess are
						// called. The back press waits until the activity is resumed.
						private void finishOnce()
						{
							if (!finished)
							{
								baseActivity.runWhenResumed(baseActivity::onBackPressed);
								finished = true;
							}
						}

						@Override
						public void onFailure(@NonNull String message, @Nullable Exception e)
						{
							finishOnce();
						}

						@Override
						public void onSuccess(@Nullable Void r) {
							finishOnce();
						}
					});

					BGNAnalytics.event(v.getContext(), EventPrefixes.getPrefix() + "_DFF_click").send();
				}
			}
		});
		downloadFreeView.startAnimation(createPulseAnimation());
		// The fetch must come after data is set, because the URL is built from its package name.
		fetchPageSize();
	}

	private void findViews(View v)
	{
		iconView = v.findViewById(R.id.iconImageView);
		titleView = v.findViewById(R.id.titleTextView);
		tabLayout = v.findViewById(R.id.tabLayout);
		recyclerView = v.findViewById(R.id.recyclerView);
		downloadFreeView = v.findViewById(R.id.downloadFreeTextView);
		v.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (getActivity() != null)
				{
					getActivity().onBackPressed();
				}
			}
		});
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		// Inside BrowserActivity the popup is shown without its layout background.
		if (inflater.getContext() instanceof BrowserActivity)
		{
			View result = inflater.inflate(R.layout.ad_popup_activity_vertical, container, false);
			result.setBackground(null);
			return result;
		}
		return inflater.inflate(R.layout.ad_popup_activity_vertical, container, false);
	}

	@Override
	public void onDestroyView()
	{
		// Detaching the adapter lets the list let go of its views before the view hierarchy is
		// destroyed.
		recyclerView.setAdapter(null);
		if (getContext() != null)
		{
			com.bumptech.glide.Glide glide = com.bumptech.glide.Glide.get(getContext());
			glide.clearMemory();
			r0_2.K(glide::clearDiskCache);
		}

		// Prefixes are kept across a configuration change, so the recreated fragment's events
		// still use the same prefix.
		if (getActivity() == null || !getActivity().isChangingConfigurations())
		{
			EventPrefixes.reset();
			EventPrefixes.release();
		}

		super.onDestroyView();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Applies a page size that arrived while the fragment had no activity.
		if (pendingLoad)
		{
			setPageSize(pageSize);
			pendingLoad = false;
		}
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState)
	{
		// Uses the same key that bindData reads back.
		outState.putParcelable("mobi.bgn.lacunher.INSTANCE_DATA", data);
		outState.putInt("mobi.bgn.lacunher.PAGE_SIZE", pageSize);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		findViews(view);
		bindData(savedInstanceState);

		if (savedInstanceState == null)
		{
			// The view event is sent only on first creation, not when the fragment is recreated.
			BGNAnalytics.event(view.getContext(), EventPrefixes.getPrefix() + "_view").send();
		}
	}

	private int dpToPx(float dp)
	{
		float density = getResources().getDisplayMetrics().density;
		// The result is truncated. For example, 50dp at density 2.625 gives 131 px.
		return (int) (dp * density);
	}

	/**
	 * Runs the network read in the background. Any failure is logged and leaves the list unbuilt.
	 * Connecting and reading each have a 5-second timeout.
	 */
	private void fetchPageSize()
	{
		CollectionUtils.runAsync(new Runnable()
		{
			@Override
			public void run()
			{
				HttpURLConnection urlConnection = null;
				try
				{
					urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(getPageSizeUrl()).openConnection());
					urlConnection.setReadTimeout(5_000);
					urlConnection.setConnectTimeout(5_000);
				}
				catch (IOException e)
				{
					Log.e("AdPopupFragment", "Error while opening connection to landing page.", e);
					return;
				}

				try
				{
					urlConnection.connect();
					int status = urlConnection.getResponseCode();
					// Only 200 is accepted. Any other status ends the fetch without touching the
					// list.
					if (status != HttpURLConnection.HTTP_OK)
					{
						Log.e("AdPopupFragment", "Error response returned, code: " + status);
						return;
					}

					StringBuilder result = new StringBuilder();
					try (BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));)
					{
						String line;
						while ((line = reader.readLine()) != null)
						{
							result.append(line).append("\n");
						}
					}
					catch (Exception e)
					{
						Log.e("AdPopupFragment", "Error while reading input stream.", e);
						return;
					}

					// Removes the newline added after the last line. trim also strips any other
					// surrounding whitespace before parsing.
					if (result.length() > 1)
						result.deleteCharAt(result.length() - 1);
					String trim = result.toString().trim();
					final int pageSize;
					try
					{
						// Text that is not a plain integer, including an empty body, throws and is
						// logged below.
						pageSize = Integer.valueOf(trim);
					}
					catch (NumberFormatException e)
					{
						Log.e("AdPopupFragment", "Error while parsing content from server: " + trim);
						return;
					}
					// setPageSize touches views, so it must run on the main thread.
					CollectionUtils.postToMain(new Runnable()
					{
						@Override
						public void run()
						{
							setPageSize(pageSize);
						}
					});
				}
				catch (Exception e)
				{
					Log.e("AdPopupFragment", "Error while connecting landing page.", e);
				}
				finally
				{
					// Disconnect failures are ignored so cleanup never throws out of the
					// background task.
					try
					{
						urlConnection.disconnect();
					}
					catch (Exception e)
					{

					}
				}
			}
		});
	}

	private String getPageSizeUrl()
	{
		return PopupHost.baseUrl("https://www.publisher.example/") + "landing/" + data.getPackageName() + "/pagesize.txt";
	}
}
