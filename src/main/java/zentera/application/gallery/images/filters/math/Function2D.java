package zentera.application.gallery.images.filters.math;

/**
 2D function.

 *
 */
public interface Function2D {
	/**
	 * Evaluate this function at x, y.
	 *
	 * @param x the x value.
	 * @param y the y value.
	 * @return the function value.
	 */
	public float evaluate(float x, float y);
}
