-- The ngwd catalog schema, in its plainest working form: what the catalog query, the loader and
SET client_min_messages = warning;
-- the sqlcollection refresh read. Loading it again drops schema ngwd and everything in it.
DROP SCHEMA IF EXISTS ngwd CASCADE;
CREATE SCHEMA ngwd;
SET search_path = ngwd, public;

-- types: table_name is t_ + type name; p_tbl_id is the parent type (0 for the root)
CREATE TABLE s_class (tbl_id integer PRIMARY KEY, p_tbl_id integer NOT NULL, table_name text NOT NULL UNIQUE);
INSERT INTO s_class VALUES (1, 0, 't_resource'), (2, 1, 't_feature'), (3, 2, 't_borehole'), (4, 1, 't_sqlcollection');

CREATE TABLE s_assoc (assoc_id integer PRIMARY KEY, assoc_name text NOT NULL UNIQUE);
INSERT INTO s_assoc VALUES (1, 'member'), (2, 'partOf'), (3, 'relatedTo');

CREATE TYPE name_t AS (en text, fr text);

CREATE TABLE t_object (id serial PRIMARY KEY, guid text NOT NULL UNIQUE, obj_type integer NOT NULL REFERENCES s_class);
CREATE TABLE t_resource (id integer PRIMARY KEY REFERENCES t_object ON DELETE CASCADE, name name_t);
CREATE TABLE t_feature (id integer PRIMARY KEY REFERENCES t_resource ON DELETE CASCADE,
  geom geometry(Geometry, 4326), depth integer, observed timestamp, keywords text[]);
CREATE TABLE t_borehole (id integer PRIMARY KEY REFERENCES t_feature ON DELETE CASCADE, driller text);
CREATE TABLE t_sqlcollection (id integer PRIMARY KEY REFERENCES t_resource ON DELETE CASCADE, member_query text);

CREATE TABLE t_assoc (s_id integer NOT NULL REFERENCES t_object ON DELETE CASCADE,
  d_id integer NOT NULL REFERENCES t_object ON DELETE CASCADE, assoc_id integer NOT NULL REFERENCES s_assoc);

-- one relation per type over its objects and its subtypes' objects
CREATE VIEW resource AS SELECT o.id, o.obj_type FROM t_object o JOIN t_resource t ON t.id = o.id;
CREATE VIEW feature AS SELECT o.id, o.obj_type FROM t_object o JOIN t_feature t ON t.id = o.id;
CREATE VIEW borehole AS SELECT o.id, o.obj_type FROM t_object o JOIN t_borehole t ON t.id = o.id;
CREATE VIEW sqlcollection AS SELECT o.id, o.obj_type FROM t_object o JOIN t_sqlcollection t ON t.id = o.id;

-- one view per type and language: id, guid and the literal columns
CREATE VIEW resource_en AS SELECT o.id, o.guid, (r.name).en AS name FROM t_object o JOIN t_resource r ON r.id = o.id;
CREATE VIEW resource_fr AS SELECT o.id, o.guid, (r.name).fr AS name FROM t_object o JOIN t_resource r ON r.id = o.id;
CREATE VIEW feature_en AS SELECT r.*, f.geom, f.depth, f.observed, f.keywords FROM resource_en r JOIN t_feature f ON f.id = r.id;
CREATE VIEW feature_fr AS SELECT r.*, f.geom, f.depth, f.observed, f.keywords FROM resource_fr r JOIN t_feature f ON f.id = r.id;
CREATE VIEW borehole_en AS SELECT f.*, b.driller FROM feature_en f JOIN t_borehole b ON b.id = f.id;
CREATE VIEW borehole_fr AS SELECT f.*, b.driller FROM feature_fr f JOIN t_borehole b ON b.id = f.id;
CREATE VIEW sqlcollection_en AS SELECT r.* FROM resource_en r JOIN t_sqlcollection c ON c.id = r.id;
CREATE VIEW sqlcollection_fr AS SELECT r.* FROM resource_fr r JOIN t_sqlcollection c ON c.id = r.id;

CREATE VIEW vw_assoc_link AS SELECT a.s_id, a.d_id, s.assoc_name, o.obj_type
  FROM t_assoc a JOIN s_assoc s ON s.assoc_id = a.assoc_id JOIN t_object o ON o.id = a.d_id;
CREATE VIEW vw_all_assoc AS SELECT s_id, d_id, assoc_id AS s_assoc_id FROM t_assoc;

-- buffered catalog query results
CREATE SEQUENCE s_assoc_const_assoc_cont_id_seq;
CREATE TABLE q_catalog_query (query_id integer PRIMARY KEY, query_filter text, query_hashcode text,
  create_date timestamp NOT NULL DEFAULT now());
CREATE TABLE q_query_result (query_id integer NOT NULL REFERENCES q_catalog_query ON DELETE CASCADE,
  object_id integer NOT NULL, obj_type integer NOT NULL);

-- the names the catalog's SQL uses for PostGIS's ST_AsText and ST_AsSVG
CREATE FUNCTION astext(geometry) RETURNS text AS 'SELECT public.ST_AsText($1)' LANGUAGE sql IMMUTABLE;
CREATE FUNCTION assvg(geometry) RETURNS text AS 'SELECT public.ST_AsSVG($1)' LANGUAGE sql IMMUTABLE;

-- re-fills a sqlcollection's member associations from the ids its stored member query selects
CREATE FUNCTION ngwd_refresh_sqlcollection(integer) RETURNS boolean AS $$
DECLARE
  q text;
  m integer;
BEGIN
  SELECT member_query INTO q FROM ngwd.t_sqlcollection WHERE id = $1;
  IF q IS NULL THEN
    RETURN false;
  END IF;
  SELECT assoc_id INTO m FROM ngwd.s_assoc WHERE assoc_name = 'member';
  DELETE FROM ngwd.t_assoc WHERE s_id = $1 AND assoc_id = m;
  EXECUTE 'INSERT INTO ngwd.t_assoc (s_id, d_id, assoc_id) SELECT $1, id, $2 FROM (' || q || ') q' USING $1, m;
  RETURN true;
END
$$ LANGUAGE plpgsql;
