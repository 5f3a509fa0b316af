/*
 * Rewrite rule that emits the configured name with the element's text as value, unencoded,
 * whatever the client sent.
 */
package ca.gartatro.gsc.lcnp.wmsmediation;

import java.util.Map;

import org.w3c.dom.Element;

public class ReplaceParameterAction extends ParameterAction {

	public ReplaceParameterAction(Element e) {
		super(e);
	}

	public String getAlteredParameter(IContext ctx,
			Map<String, String> currentParameters) {
		return this.getTargetParameter() + "=" + this.paramConfigElement.getTextContent();
	}
}
