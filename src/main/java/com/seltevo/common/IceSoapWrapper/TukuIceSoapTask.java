package com.seltevo.common.IceSoapWrapper;

public abstract class TukuIceSoapTask<TResult> {

	public TukuIceSoapTask() {
	}

	protected final static String tukuXmlNamespace = "http://www.seltevo.com/";

	final TukuEnvelope GetEnvelope() {
		XmlBld xmlBuilder = new XmlBld(getSoapMethod(), tukuXmlNamespace);
		FillRequest(xmlBuilder);
		return new TukuEnvelope(xmlBuilder, tukuXmlNamespace);
	}

	protected abstract String getSoapMethod();

	protected abstract void FillRequest(XmlBld xmlBuilder);

	public final String getSoapAction() {
		return tukuXmlNamespace + getSoapMethod();
	}

	protected abstract Class<TResult> getResultClass();
}
