/*
 * Pairs a component with a user as a value-equal key, which GameLibrary uses to count shortcuts
 * per activity and user.
 */
package app.common;

import android.content.ComponentName;
import android.os.UserHandle;

import java.util.Objects;

/**
 * A component of one user.
 */
public class ComponentUserKey {
    public final ComponentName component;
    public final UserHandle user;

    public ComponentUserKey(ComponentName component, UserHandle user) {
        this.component = component;
        this.user = user;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ComponentUserKey)) return false;
        ComponentUserKey other = (ComponentUserKey) obj;
        // Equal only when both component and user match; hashCode hashes the same fields, so equal
        // keys hash alike.
        return Objects.equals(component, other.component) && Objects.equals(user, other.user);
    }

    @Override
    public int hashCode() {
        return Objects.hash(component, user);
    }
}
