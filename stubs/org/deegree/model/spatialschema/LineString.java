/* Stand-in for deegree 2, which Maven Central does not serve: only the members this project calls. */
package org.deegree.model.spatialschema;

public class LineString {
	private final Position[] positions;

	public LineString(Position[] positions) {
		this.positions = positions;
	}

	public Position[] getPositions() {
		return positions;
	}
}
