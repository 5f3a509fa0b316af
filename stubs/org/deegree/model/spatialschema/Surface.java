/* Stand-in for deegree 2, which Maven Central does not serve: only the members this project calls. */
package org.deegree.model.spatialschema;

public interface Surface extends Geometry {
	SurfacePatch getSurfacePatchAt(int index) throws GeometryException;
}
