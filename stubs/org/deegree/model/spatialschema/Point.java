/* Stand-in for deegree 2, which Maven Central does not serve: only the members this project calls. */
package org.deegree.model.spatialschema;

public class Point implements Geometry {
	private final Position position;

	public Point(Position position) {
		this.position = position;
	}

	public Position getPosition() {
		return position;
	}

	public Envelope getEnvelope() {
		return new Envelope(position, position);
	}
}
