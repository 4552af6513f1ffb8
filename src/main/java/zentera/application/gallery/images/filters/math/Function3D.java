package zentera.application.gallery.images.filters.math;

/**
 3D function.

 *
 */
public interface Function3D {
	/**
	 * Evaluate this function at x,y,z.
	 *
	 * @param x the x value.
	 * @param y the y value.
	 * @param z the z value.
	 * @return the function value.
	 */
	public float evaluate(float x, float y, float z);
}
