/* Stand-in for deegree 2, which Maven Central does not serve: only the members this project calls. */
package org.deegree.model.spatialschema;

public class Envelope {
	private final Position min;
	private final Position max;

	public Envelope(Position min, Position max) {
		this.min = min;
		this.max = max;
	}

	public Position getMin() {
		return min;
	}

	public Position getMax() {
		return max;
	}
}
