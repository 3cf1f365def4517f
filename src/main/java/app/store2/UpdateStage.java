/*
 * Three stages, START, UPDATE and END; ordinal() follows this declaration order.
 */
package app.store2;

public enum UpdateStage {
    START,
    UPDATE,
    END;
}
