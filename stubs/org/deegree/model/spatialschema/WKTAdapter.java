/* Stand-in for deegree 2, which Maven Central does not serve: only the members this project calls. */
package org.deegree.model.spatialschema;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;

/**
 * Parses WKT with JTS. Points, line strings, polygons and multipolygons become their own types;
 * any other geometry is returned with its envelope only.
 */
public class WKTAdapter {

	/** crs is not used: coordinates are taken as they stand. */
	public static Geometry wrap(String wkt, Object crs) throws GeometryException {
		org.locationtech.jts.geom.Geometry g;
		try {
			g = new WKTReader().read(wkt);
		} catch (ParseException ex) {
			throw new GeometryException(ex.getMessage());
		}
		Envelope env = envelope(g);
		if (g instanceof org.locationtech.jts.geom.Point)
			return new Point(env.getMin());
		if (g instanceof LineString)
			return new Curve(new org.deegree.model.spatialschema.LineString(positions(g.getCoordinates())), env);
		if (g instanceof Polygon)
			return surface((Polygon) g);
		if (g instanceof MultiPolygon) {
			Surface[] surfaces = new Surface[g.getNumGeometries()];
			for (int i = 0; i < surfaces.length; i++)
				surfaces[i] = surface((Polygon) g.getGeometryN(i));
			return new MultiSurface(surfaces, env);
		}
		return () -> env;
	}

	private static Envelope envelope(org.locationtech.jts.geom.Geometry g) {
		org.locationtech.jts.geom.Envelope e = g.getEnvelopeInternal();
		return new Envelope(new Position(e.getMinX(), e.getMinY()), new Position(e.getMaxX(), e.getMaxY()));
	}

	private static SurfaceImpl surface(Polygon p) {
		Position[][] holes = new Position[p.getNumInteriorRing()][];
		for (int i = 0; i < holes.length; i++)
			holes[i] = positions(p.getInteriorRingN(i).getCoordinates());
		return new SurfaceImpl(new SurfacePatch(positions(p.getExteriorRing().getCoordinates()), holes), envelope(p));
	}

	private static Position[] positions(Coordinate[] coords) {
		Position[] pos = new Position[coords.length];
		for (int i = 0; i < coords.length; i++)
			pos[i] = new Position(coords[i].x, coords[i].y);
		return pos;
	}
}
