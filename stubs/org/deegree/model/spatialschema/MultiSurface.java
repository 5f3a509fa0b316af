/* Stand-in for deegree 2, which Maven Central does not serve: only the members this project calls. */
package org.deegree.model.spatialschema;

public class MultiSurface implements Geometry {
	private final Surface[] surfaces;
	private final Envelope envelope;

	public MultiSurface(Surface[] surfaces, Envelope envelope) {
		this.surfaces = surfaces;
		this.envelope = envelope;
	}

	public Surface[] getAllSurfaces() {
		return surfaces;
	}

	public Envelope getEnvelope() {
		return envelope;
	}
}
