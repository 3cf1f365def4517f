/*
 * fromValue maps the attribute's int to a constant: 1 gives WIDTH, 2 gives HEIGHT, and anything
 * else, including 0, gives NONE.
 */
package com.valsalor.views;

/**
 * Which measure spec a square view takes its side from: none (measured as given), the width or
 * the height. The int values are those of the squareType attribute.
 */
public enum SquareType {
    NONE,
    WIDTH,
    HEIGHT;

    /**
     * Unknown values give NONE, so the views' switches always have a case to take.
     */
    public static SquareType fromValue(int value) {
        switch (value) {
            case 1:
                return WIDTH;
            case 2:
                return HEIGHT;
            default:
                return NONE;
        }
    }
}
