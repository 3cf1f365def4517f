package androidx.lifecycle.runtime;

/**
 * <p>The R class contains resources from the Resources package that can be used from code or other
 * resources to reference values (such as strings, or layouts) in the package resources.
 */
@SuppressWarnings("unused")
public final class R {
  private R() {}

  public static final class id {
    @SuppressWarnings("unused")
    private id() {}
    public static final int view_tree_lifecycle_owner;
    static {
      view_tree_lifecycle_owner = 2131429044;
    }
  }
}
