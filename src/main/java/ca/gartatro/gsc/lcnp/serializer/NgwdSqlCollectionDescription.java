/*
 * Object type for the sqlcollection table that asks the database to refresh a collection, via
 * ngwd_refresh_sqlcollection with the object id, before the object is fetched and written.
 */
package ca.gartatro.gsc.lcnp.serializer;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Types;

public class NgwdSqlCollectionDescription extends NgwdObjectDescription {

	public NgwdSqlCollectionDescription(int id, int p_id, String tbl_name, NgwdTypeCatalog pCatalog,
			IContext context) {
		super(id, p_id, tbl_name, pCatalog, context);
		
	}

	@Override
	protected void executeBeforeSerialize(int id) {
		// SQL errors are swallowed, so serialization goes on with whatever the view holds; the
		// statement is closed on every path.
		try (CallableStatement proc = conn.prepareCall("{? = call ngwd_refresh_sqlcollection(?) }")) {
			proc.registerOutParameter(1,Types.BOOLEAN);
			proc.setInt(2,id);
			proc.execute();
			proc.close();
			
		}
		catch (SQLException ex) {
		}
		
	}

}
