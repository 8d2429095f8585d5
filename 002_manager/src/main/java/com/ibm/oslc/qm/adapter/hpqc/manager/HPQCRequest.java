/*
 * Holds one HTTP call's method, URI, headers and entity for HPQCClient to send, and renders the
 * call as text for debug logs. Every request starts with Accept: application/xml, and setHeader,
 * accept and contentType each overwrite a single header entry.
 */
package com.ibm.oslc.qm.adapter.hpqc.manager;

import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntity;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.log4j.Logger;

public class HPQCRequest {
	private final static Logger LOGGER = Logger.getLogger(HPQCRequest.class);

	public enum Method {
		GET, DELETE, POST, PUT
	}

	private Method method;
	private String uri;
	/**
	 * This is a Hashtable, so setHeader with a null name or value throws NullPointerException. Its
	 * key order, and so the header order in toString, is not fixed.
	 */
	private Hashtable<String, String> headers;
	private Object entity;

	/**
	 * The constructor is protected, so code outside the package builds requests through
	 * HPQCClient's factory methods.
	 */
	protected HPQCRequest(Method method, String uri) {
		this.method = method;
		this.uri = uri;
		this.headers = new Hashtable<String, String>();

		headers.put("Accept", "application/xml"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String getUri() {
		return uri;
	}

	public Method getMethod() {
		return method;
	}

	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	/**
	 * Returns the live table, so any change made through it is sent with the request.
	 */
	public Map<String, String> getHeaders() {
		return headers;
	}

	public void setEntity(Object entity) {
		this.entity = entity;
	}

	public Object getEntity() {
		return entity;
	}

	public void accept(String contentType) {
		headers.put("Accept", contentType); //$NON-NLS-1$
	}

	public void contentType(String contentType) {
		headers.put("Content-Type", contentType); //$NON-NLS-1$
	}

	@Override
	public String toString() {
		StringBuffer b = new StringBuffer();
		b.append(method.name() + " " + uri); //$NON-NLS-1$

		for (String header : headers.keySet()) {
			String headerValue = headers.get(header);
			b.append("\n" + header + ": " + headerValue); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		if (entity != null) {
			// An HPEntity is marshalled as formatted UTF-8 XML, with a JAXB context built anew on
			// each call from the data package. If marshalling fails, the error is logged and the
			// entity's toString is used instead.
			if (entity instanceof HPEntity) {
				try {
					HPEntity hpEntity = (HPEntity) entity;
					JAXBContext jc = JAXBContext.newInstance("com.ibm.oslc.qm.adapter.hpqc.manager.data"); //$NON-NLS-1$
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					Marshaller m = jc.createMarshaller();
					m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

					m.setProperty(Marshaller.JAXB_ENCODING, "UTF-8"); //$NON-NLS-1$

					m.marshal(hpEntity, baos);
					b.append("\n" + baos.toString()); //$NON-NLS-1$
				} catch (JAXBException e) {
					LOGGER.error(e);
					b.append("\n" + entity.toString()); //$NON-NLS-1$
				}
			} else {
				b.append("\n" + entity.toString()); //$NON-NLS-1$
			}
		}

		return b.toString();
	}
}
