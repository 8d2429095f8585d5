/*
 * A deprecated servlet context listener that opens RDF models by URL through a ModelMaker shared
 * by all instances. Every access goes through a lock on Store.class.
 */
package com.ibm.oslc.qm.adapter.hpqc.persistence;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelMaker;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

@Deprecated
public class Store implements ServletContextListener {

	private static ModelMaker modelMaker = null;

	/**
	 * Calls createModel on the static modelMaker under the class lock, so concurrent callers take
	 * turns.
	 */
	public Model openModel(String url) throws ClassNotFoundException {

		synchronized (Store.class) {
			Model model = null;
			
			model = modelMaker.createModel(url);
			
			return model;
		}
	}

	private void init(ServletContextEvent event) {

		synchronized (Store.class) {

		}
	}
	
	public void contextDestroyed(ServletContextEvent event) {

		synchronized (Store.class) {

		}
	}

	public void contextInitialized(ServletContextEvent event) {

		init(event);
	}

}
