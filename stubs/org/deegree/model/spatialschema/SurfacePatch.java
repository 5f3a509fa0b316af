/* Stand-in for deegree 2, which Maven Central does not serve: only the members this project calls. */
package org.deegree.model.spatialschema;

public class SurfacePatch {
	private final Position[] exteriorRing;
	private final Position[][] interiorRings;

	public SurfacePatch(Position[] exteriorRing, Position[][] interiorRings) {
		this.exteriorRing = exteriorRing;
		this.interiorRings = interiorRings;
	}

	public Position[] getExteriorRing() {
		return exteriorRing;
	}

	public Position[][] getInteriorRings() {
		return interiorRings;
	}
}
