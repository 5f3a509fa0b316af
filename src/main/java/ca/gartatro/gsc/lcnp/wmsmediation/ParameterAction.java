/*
 * Base of the per-parameter rewrite rules read from mapping configuration; each subclass returns a
 * "name=value" query fragment, or null to emit nothing.
 */
package ca.gartatro.gsc.lcnp.wmsmediation;

import java.util.Map;

import org.w3c.dom.Element;

public abstract class ParameterAction {

	protected Element paramConfigElement;

	public static ParameterAction CreateParameterAction(Element e) {
		// DOM returns an empty string for an absent attribute; like any unrecognised value, it
		// ends in a null result.
		String action = e.getAttribute("action");
		if (action == null)
			return null;
		if (action.equalsIgnoreCase("replace")) {
			return new ReplaceParameterAction(e);
		} else if (action.equalsIgnoreCase("remove")) {
			return new RemoveParameterAction(e);
		} else if (action.equalsIgnoreCase("add-if-absent")) {
			return new AddIfAbsentParameterAction(e);
		}
		return null;
	}

	protected ParameterAction(Element e) {
		paramConfigElement = e;
	}

	public abstract String getAlteredParameter(IContext ctx,
			Map<String, String> currentParameters);

	public String getTargetParameter() {
		return paramConfigElement.getAttribute("name");
	}

}
