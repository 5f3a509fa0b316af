package ca.gartatro.gsc.lcnp.wmsmediation;

import java.util.Map;

import org.w3c.dom.Element;

public class AddIfAbsentParameterAction extends ParameterAction {
	public AddIfAbsentParameterAction(Element e) {
		super(e);
	}

	public String getAlteredParameter(IContext ctx,
			Map<String, String> currentParameters) {
		String nName = getTargetParameter();
		// check for existence
		// if param is absent, add it.
		if (!currentParameters.containsKey(nName.toUpperCase())) {
			return nName + "=" + this.paramConfigElement.getTextContent();
		}
		// else ignore
		return null;
	}
}
