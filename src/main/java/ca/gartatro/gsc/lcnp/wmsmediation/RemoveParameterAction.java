/*
 * Rewrite rule that always yields null, so the mediator leaves the named parameter out of the
 * forwarded query.
 */
package ca.gartatro.gsc.lcnp.wmsmediation;

import java.util.Map;

import org.w3c.dom.Element;

public class RemoveParameterAction extends ParameterAction {

	public RemoveParameterAction(Element e) {
		super(e);
	}

	public String getAlteredParameter(IContext ctx,
			Map<String, String> currentParameters) {
		return null;
	}
}
