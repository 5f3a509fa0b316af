/* Stand-in for deegree 2, which Maven Central does not serve: only the members this project calls. */
package org.deegree.model.spatialschema;

public class SurfaceImpl implements Surface {
	private final SurfacePatch patch;
	private final Envelope envelope;

	public SurfaceImpl(SurfacePatch patch, Envelope envelope) {
		this.patch = patch;
		this.envelope = envelope;
	}

	public SurfacePatch getSurfacePatchAt(int index) throws GeometryException {
		if (index != 0)
			throw new GeometryException("no surface patch at " + index);
		return patch;
	}

	public Envelope getEnvelope() {
		return envelope;
	}
}
