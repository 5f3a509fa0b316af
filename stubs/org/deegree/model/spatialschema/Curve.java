/* Stand-in for deegree 2, which Maven Central does not serve: only the members this project calls. */
package org.deegree.model.spatialschema;

public class Curve implements Geometry {
	private final LineString line;
	private final Envelope envelope;

	public Curve(LineString line, Envelope envelope) {
		this.line = line;
		this.envelope = envelope;
	}

	public LineString getAsLineString() throws GeometryException {
		return line;
	}

	public Envelope getEnvelope() {
		return envelope;
	}
}
