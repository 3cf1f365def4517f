/*
 * One shared percent formatter in the default locale, built at class load with whole percents and
 * two to three integer digits: in an English locale, 0.05 prints as 05% and 0.5 as 50%.
 */
package app.leftscreen;

import java.text.NumberFormat;
import java.util.Locale;

public class PercentFormat {
   private static final NumberFormat format;

   public static NumberFormat getFormat() {
      return format;
   }

   static {
      NumberFormat numberFormat = NumberFormat.getPercentInstance(Locale.getDefault());
      numberFormat.setMaximumIntegerDigits(3);
      numberFormat.setMinimumIntegerDigits(2);
      numberFormat.setMaximumFractionDigits(0);
      numberFormat.setMinimumFractionDigits(0);
      format = numberFormat;
   }
}
