/* Stand-in for deegree 2, which Maven Central does not serve: only the members this project calls. */
package org.deegree.model.spatialschema;

public interface Geometry {
	Envelope getEnvelope();
}
