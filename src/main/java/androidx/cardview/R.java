package androidx.cardview;

/**
 * <p>The R class contains resources from the Resources package that can be used from code or other
 * resources to reference values (such as strings, or layouts) in the package resources.
 */
@SuppressWarnings("unused")
public final class R {
  private R() {}

  public static final class attr {
    @SuppressWarnings("unused")
    private attr() {}
    public static final int cardBackgroundColor = 2130968773;

    public static final int cardCornerRadius = 2130968774;

    public static final int cardElevation = 2130968775;

    public static final int cardMaxElevation = 2130968777;

    public static final int cardPreventCornerOverlap = 2130968778;

    public static final int cardUseCompatPadding = 2130968779;

    public static final int cardViewStyle = 2130968780;

    public static final int contentPadding = 2130968955;

    public static final int contentPaddingBottom = 2130968956;

    public static final int contentPaddingLeft = 2130968958;

    public static final int contentPaddingRight = 2130968959;

    public static final int contentPaddingTop = 2130968961;
  }

  public static final class color {
    @SuppressWarnings("unused")
    private color() {}
    public static final int cardview_dark_background = 2131099752;

    public static final int cardview_light_background = 2131099753;

    public static final int cardview_shadow_end_color = 2131099754;

    public static final int cardview_shadow_start_color = 2131099755;
  }

  public static final class dimen {
    @SuppressWarnings("unused")
    private dimen() {}
    public static final int cardview_compat_inset_shadow;

    public static final int cardview_default_elevation = 2131166551;

    public static final int cardview_default_radius = 2131166552;

    static {
      cardview_compat_inset_shadow = 2131166550;
    }
  }

  public static final class style {
    @SuppressWarnings("unused")
    private style() {}
    public static final int Base_CardView = 2132017207;

    public static final int CardView;

    public static final int CardView_Dark = 2132017473;

    public static final int CardView_Light = 2132017474;

    static {
      CardView = 2132017472;
    }
  }

  public static final class styleable {
    @SuppressWarnings("unused")
    private styleable() {}
    public static final int[] CardView = { android.R.attr.minWidth, android.R.attr.minHeight, 
    R.attr.cardBackgroundColor, R.attr.cardCornerRadius, R.attr.cardElevation, 
    R.attr.cardMaxElevation, R.attr.cardPreventCornerOverlap, 
    R.attr.cardUseCompatPadding, R.attr.contentPadding, 
    R.attr.contentPaddingBottom, R.attr.contentPaddingLeft, 
    R.attr.contentPaddingRight, R.attr.contentPaddingTop };

    public static final int CardView_android_minHeight = 1;

    public static final int CardView_android_minWidth = 0;

    public static final int CardView_cardBackgroundColor = 2;

    public static final int CardView_cardCornerRadius = 3;

    public static final int CardView_cardElevation = 4;

    public static final int CardView_cardMaxElevation = 5;

    public static final int CardView_cardPreventCornerOverlap = 6;

    public static final int CardView_cardUseCompatPadding = 7;

    public static final int CardView_contentPadding = 8;

    public static final int CardView_contentPaddingBottom = 9;

    public static final int CardView_contentPaddingLeft = 10;

    public static final int CardView_contentPaddingRight = 11;

    public static final int CardView_contentPaddingTop = 12;
  }
}
