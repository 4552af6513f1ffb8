package zentera.application.gallery.images.filters.math;

/**
 1D function.

 *
 */
public interface Function1D {
	/**
	 * Evaluate this function at x.
	 *
	 * @param x the value to evaluate at.
	 * @return the function value.
	 */
	public float evaluate(float x);
}
