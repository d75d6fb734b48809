/*
 * Wraps the request element built by an XmlBld in a SOAP 1.1 envelope body, binding the prefix
 * "tuk" to the given namespace.
 */
package com.seltevo.common.IceSoapWrapper;

import com.alexgilleran.icesoap.envelope.impl.BaseSOAP11Envelope;

public class TukuEnvelope extends BaseSOAP11Envelope {

	public TukuEnvelope(XmlBld desc, String tukuNamespace) {
		this.declarePrefix("tuk", tukuNamespace);
		this.getBody().addElement(desc.get());
	}

}
