/*
 * Material button whose tint, ripple colour, corner radius and font come from theme attributes,
 * each falling back to app resources when the theme leaves it unset. Both constructors apply these
 * after the superclass has styled the button, so they replace its own values.
 */
package com.syvano.common.ads;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.button.MaterialButton;

import app.util2.ViewUtils;

public class CTAButton extends MaterialButton {
  public CTAButton(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    applyAttributes(context);
  }

  private void applyAttributes(@NonNull Context context) {
    int tintColor = resolveColor(
      context,
      R.attr.a,
      ContextCompat.getColor(context, R.color.a)
    );
    int rippleColor = resolveColor(
      context,
      R.attr.e,
      ContextCompat.getColor(context, R.color.b)
    );
    // A theme value of 0 counts as unset here and in resolveColor, so the dimension resource then
    // supplies the radius in pixels.
    int cornerRadius = resolveColor(
      context,
      R.attr.b,
      context.getResources().getDimensionPixelSize(R.dimen.a)
    );
    boolean isCornerFull = resolveBoolean(
      context,
      R.attr.d,
      context.getResources().getBoolean(R.bool.a)
    );

    int fontId = ViewUtils.getThemeResourceId(context, R.attr.c);
    if(fontId == 0)
      fontId = resolveFontResId(context);

    Typeface font = null;
    // A font id of 0 means neither lookup found a font, so the button keeps its existing typeface.
    if(fontId != 0)
      font = ResourcesCompat.getFont(context, fontId);

    ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(tintColor));
    setRippleColor(ColorStateList.valueOf(rippleColor));

    // Full corners use a 100dp radius converted to pixels and ignore cornerRadius.
    if(isCornerFull)
      setCornerRadius(ViewUtils.dpToPx(context, 100.0F));
    else
      setCornerRadius(cornerRadius);

    if(font != null)
      setTypeface(font);
  }

  public CTAButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    applyAttributes(context);
  }

  private int resolveFontResId(@NonNull Context context) {
    return ViewUtils.getThemeResourceId(context, R.attr.c);
  }

  private int resolveColor(@NonNull Context context, @AttrRes int id, int def) {
    int color = ViewUtils.getThemeValue(context, id);
    if(color == 0)
      return def;

    return color;
  }

  /**
   * Any nonzero theme value gives true and 0 gives def, so the result is false only when the theme
   * value is 0 and def is false.
   */
  private boolean resolveBoolean(@NonNull Context context, @AttrRes int id, boolean def) {
    int value = ViewUtils.getThemeValue(context, id);
    if(value == 0)
      return def;

    return true;
  }
}
