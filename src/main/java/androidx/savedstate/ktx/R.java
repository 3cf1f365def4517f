package androidx.savedstate.ktx;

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
    public static final int view_tree_saved_state_registry_owner = 2131429045;
  }
}
