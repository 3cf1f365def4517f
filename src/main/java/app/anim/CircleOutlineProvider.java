/*
 * Animates a circular outline around a fixed center between two radii; ElevationOutlineProvider
 * draws the square bounds with corner radius equal to half the side, which gives a circle.
 */
package app.anim;

public class CircleOutlineProvider extends ElevationOutlineProvider {

    private float endRadius;
    private float startRadius;
    private int centerX;
    private int centerY;

    public CircleOutlineProvider(int centerX, int centerY, float startRadius, float endRadius) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.startRadius = startRadius;
        this.endRadius = endRadius;
    }

    @Override
    public boolean usesTranslationZ() {
        return true;
    }

    @Override
    public void applyProgress(float progress) {
        // Linear blend of the radii, e.g. 10 to 50 at progress 0.5 gives 30, so the bounds span
        // the center ±30.
        radius = startRadius * (1-progress) + endRadius * progress;
        bounds.left = (int) (centerX - radius);
        bounds.top = (int) (centerY - radius);
        bounds.right = (int) (centerX + radius);
        bounds.bottom = (int) (centerY + radius);
    }


}
