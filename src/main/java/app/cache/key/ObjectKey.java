package app.cache.key;

import androidx.annotation.NonNull;

import java.security.MessageDigest;

import com.bumptech.glide.util.Preconditions;

import com.bumptech.glide.load.Key;

/**
 * A key that wraps an object that has overridden {@link Object#equals(Object)}, {@link
 * Object#hashCode()} and {@link Object#toString()}.
 */
public final class ObjectKey implements Key {
  private final Object object;

  /**
   * Constructs a new {@link ObjectKey} key using the given non-null {@code object}.
   *
   * @param object The object to use to identify this key. The value is required to override {@link
   *               Object#equals(Object)}, {@link Object#hashCode()} and {@link Object#toString()}.
   */
  public ObjectKey(@NonNull Object object) {
    // Null is rejected here, so later calls on object need no null check.
    this.object = Preconditions.checkNotNull(object);
  }

  @Override
  public boolean equals(Object o) {
    // Equality and hash delegate to the wrapped object and stay consistent only as far as its own
    // methods do.
    if (o instanceof ObjectKey) {
      ObjectKey other = (ObjectKey) o;
      return object.equals(other.object);
    }
    return false;
  }

  @Override
  public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
    // The disk key comes from toString, not equals. Objects that are equal but print differently
    // get different disk keys.
    messageDigest.update(object.toString().getBytes(CHARSET));
  }

  @Override
  public int hashCode() {
    return object.hashCode();
  }

  @Override
  public String toString() {
    return "ObjectKey{" + "object=" + object + '}';
  }
}
