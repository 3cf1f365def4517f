/*
 * Holds the left screen's views, found by id when bindMain and bindBoostResult receive their
 * layouts, plus a root view that is set directly. Each getter returns null until its bind method
 * or setter has run, or when the layout lacks that id.
 */
package app.leftscreen;

import android.view.View;
import android.view.ViewGroup;

import com.valsalor.views.LeftScreenScrollView;

import mobi.bgn.launcher.R;

public class LeftScreenViewHolder {
   private ViewGroup boostResultContainer;
   private ViewGroup childContainer;
   private LeftScreenScrollView scrollView;
   private ViewGroup progressTextContainer;
   private View mainView;
   private View boostResultView;
   private ViewGroup progressLayout;
   private View rootView;

   public void bindBoostResult(View view) {
      this.boostResultView = view;
      this.boostResultContainer = view.findViewById(R.id.leftScreenBoostResultItemChildContainer);
   }

   /**
    * Calling bindMain again replaces all five references together.
    */
   public void bindMain(View view) {
      this.mainView = view;
      this.childContainer = view.findViewById(R.id.leftScreenChildContainer);
      this.scrollView = view.findViewById(R.id.leftScreenContainer);
      this.progressTextContainer = view.findViewById(R.id.leftScreenMainProgressTextViewContainer);
      this.progressLayout = view.findViewById(R.id.progressLayout);
   }

   public ViewGroup getBoostResultContainer() {
      return this.boostResultContainer;
   }

   public ViewGroup getChildContainer() {
      return this.childContainer;
   }

   public LeftScreenScrollView getScrollView() {
      return this.scrollView;
   }

   public ViewGroup getProgressTextContainer() {
      return this.progressTextContainer;
   }

   /**
    * The view passed to bindMain must be a ViewGroup, or this cast throws ClassCastException; the
    * same holds for setRootView and getRootView.
    */
   public ViewGroup getMainView() {
      return (ViewGroup)this.mainView;
   }

   public ViewGroup getProgressLayout() {
      return this.progressLayout;
   }

   public ViewGroup getRootView() {
      return (ViewGroup)this.rootView;
   }

   public void setRootView(View view) {
      this.rootView = view;
   }
}
