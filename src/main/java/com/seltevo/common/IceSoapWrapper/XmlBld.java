/*
 * Describes an XML element lazily: each add call records an Action, and get replays the actions
 * onto a new IceSoap node, so one builder can be built more than once. Child builders added with
 * addNode or addList take the parent's namespace at build time if they have none of their own.
 * After setTextValue, the builder yields a single text element and its recorded actions are
 * ignored.
 */
package com.seltevo.common.IceSoapWrapper;

import android.util.Base64;

import com.alexgilleran.icesoap.xml.XMLNode;
import com.alexgilleran.icesoap.xml.XMLParentNode;
import com.alexgilleran.icesoap.xml.impl.XMLNodeBase;
import com.alexgilleran.icesoap.xml.impl.XMLParentNodeImpl;
import com.alexgilleran.icesoap.xml.impl.XMLTextNodeImpl;

import java.util.ArrayList;
import java.util.List;

public class XmlBld {
	private final String nodeName;

	private String namespace;
	ArrayList<Action> actions = new ArrayList<XmlBld.Action>();

	public XmlBld(String nodeName, String namespace) {
		this.nodeName = nodeName;
		this.namespace = namespace;
	}

	public XmlBld(String nodeName) {
		this(nodeName, null);
	}

	/**
	 * The value is kept by reference and converted only at build time, so a StringBuilder changed
	 * afterwards shows its later content; null becomes "null".
	 */
	public XmlBld addText(final String name, final CharSequence value) {
		actions.add(new Action() {
			@Override
			public void Execute(XMLParentNode onThis) {
				onThis.addTextNode(namespace, name, String.valueOf(value));
			}
		});
		return this;
	}

	public XmlBld addText(final String name, final boolean value) {
		actions.add(new Action() {
			@Override
			public void Execute(XMLParentNode onThis) {
				onThis.addTextNode(namespace, name, String.valueOf(value));
			}
		});
		return this;
	}

	/**
	 * Base64.DEFAULT inserts line breaks into long output. This method returns void, so it can't
	 * be chained.
	 */
	public void addBinary(final String name,final  byte[] fileData) {
		actions.add(new Action() {
			@Override
			public void Execute(XMLParentNode onThis) {
				onThis.addTextNode(namespace, name, Base64.encodeToString(fileData, Base64.DEFAULT));
			}
		});
	}

	public XmlBld addNode(final XmlBld node) {
		actions.add(new Action() {
			@Override
			public void Execute(XMLParentNode onThis) {
				onThis.addElement(node.get(namespace));
			}
		});
		return this;
	}

	public interface ItemAdapter<TItem> {
		XmlBld getXmlBuilder(TItem item);
	}

	/**
	 * Adds an element called name holding one child per item, built by the adapter; an empty list
	 * gives an empty element.
	 */
	public <TItem> XmlBld addList(final String name, final List<TItem> items, final ItemAdapter<TItem> adapter) {
		actions.add(new Action() {
			@Override
			public void Execute(XMLParentNode onThis) {
				XMLParentNode listRoot = onThis.addNode(namespace, name);
				for (TItem item : items) {
					listRoot.addElement(adapter.getXmlBuilder(item).get(namespace));
				}
			}
		});
		return this;
	}

	public <TItem> XmlBld addList(final String name, final TItem[] items, final ItemAdapter<TItem> adapter) {
		actions.add(new Action() {
			@Override
			public void Execute(XMLParentNode onThis) {
				XMLParentNode listRoot = onThis.addNode(namespace, name);
				for (TItem item : items) {
					listRoot.addElement(adapter.getXmlBuilder(item).get(namespace));
				}
			}
		});
		return this;
	}

	public abstract class Action {
		public abstract void Execute(XMLParentNode onThis);
	}

	private boolean isPrimitiveText;
	private String textValue;

	public XmlBld setTextValue(String string) {
		isPrimitiveText = true;
		textValue = string;
		return this;
	}

	/**
	 * The namespace is adopted only when this builder has none and then stays fixed. The node
	 * itself uses the argument, while the recorded text actions use the field, so a builder with
	 * its own namespace puts the element in the caller's namespace and its children in its own.
	 */
	public XMLNode get(String namespace) {
		if (this.namespace == null) {
			this.namespace = namespace;
		}

		XMLNodeBase base;
		if (isPrimitiveText) {
			base = new XMLTextNodeImpl(namespace, nodeName, textValue);
		} else {
			XMLParentNodeImpl impl = new XMLParentNodeImpl(namespace, nodeName);
			base = impl;
			for (Action a : actions) {
				a.Execute(impl);
			}
		}

		return base;
	}

	/**
	 * Builds with the builder's own namespace, which may be null for a builder made with the
	 * one-argument constructor.
	 */
	public XMLNode get() {
		return get(namespace);
	}
}
