package com.ibm.oslc.qm.adapter.hpqc.persistence;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.Statement;
import org.apache.jena.rdf.model.StmtIterator;
import org.apache.jena.vocabulary.DC;
import org.apache.jena.vocabulary.DCTerms;
import com.ibm.oslc.qm.adapter.hpqc.data.IQmConstants;
import com.ibm.oslc.qm.adapter.hpqc.data.jazz.suspect.SuspectProfile;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.manager.ProjectContext;
import com.ibm.oslc.qm.adapter.hpqc.persist.ModelPersistence;
import com.ibm.oslc.qm.adapter.hpqc.persist.ModelPersistenceException;
import com.ibm.oslc.qm.adapter.hpqc.utils.JenaUtils;
import com.ibm.oslc.qm.adapter.hpqc.utils.UriUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class SuspectProfileManager implements IQmConstants, PersistenceConstants {

	private static Logger LOGGER = Logger.getLogger( SuspectProfileManager.class );
	
	private static SuspectProfileManager instance = new SuspectProfileManager();

	public static SuspectProfileManager getInstance() {
		return instance;
	}
	
	private ModelPersistence persistence;
	/**
	 * Built once in the constructor and reused with later models, because a Jena Property is
	 * identified only by its URI. It stays null if the constructor fails.
	 */
	private Property suspectProfile;

	private SuspectProfileManager() {
		persistence = PersistenceManager.getInstance().getPersistence();

		try {
			Model model = null;
			// The first run creates an empty model, and later runs read the existing one. Either
			// way the model is only used here to make the property.
			if ( ! persistence.modelExists( "https://jazz.net/ns/hpqm#mappings" ) ) {
				LOGGER.info( "Suspect profiles not found in persistence, creating a new suspect profiles model" );
				model = JenaUtils.createModel( "Suspect Profiles" );
				persistence.createModel( "https://jazz.net/ns/hpqm#mappings", model );
			} else {
				model = persistence.readModel( "https://jazz.net/ns/hpqm#mappings" );
			}
			suspectProfile = model.createProperty( "https://jazz.net/ns/hpqm#suspectProfile" );

		} catch ( PersistenceException e ) {
			LOGGER.error( Messages.getString("Common.DatabaseError"), e );
		}
	}
	
	/**
	 * The project's resource is identified by this URI. Adding and removing must use the same
	 * ProjectContext for their links to line up.
	 */
	public String getProjectSuspectProfilesURL( ProjectContext context ) {
		return UriUtils.restURI( context, "profiles" ).toString();
	}

	public List<SuspectProfile> getSuspectProfiles( ProjectContext context ) throws PersistenceException, URISyntaxException {
		Model model = persistence.readModel( "https://jazz.net/ns/hpqm#mappings" );
		ArrayList<SuspectProfile> profiles = new ArrayList<>();
		Resource projectResource = model.getResource( getProjectSuspectProfilesURL( context ) );
		StmtIterator i = projectResource.listProperties( suspectProfile );
		while ( i.hasNext() ) {
			Resource r = i.next().getResource();
			SuspectProfile p = new SuspectProfile();
			// profiles are stored with DC.title; fall back to DCTerms.title
			Statement titleStmt = r.getProperty( DC.title );
			if ( titleStmt == null ) {
				titleStmt = r.getProperty( DCTerms.title );
			}
			p.setTitle( titleStmt.getString() );
			// Profiles are read back by URI, so a profile stored as a blank node or under a
			// malformed URI cannot be rebuilt here.
			p.setAbout( new URI( r.getURI() ) );
			Resource provider = r.getPropertyResourceValue( model.createProperty( "http://www.ibm.com/xmlns/suspect#suspectServiceProvider" ) );
			// The service provider is optional when reading, even though addSuspectProfile always
			// writes one.
			if ( provider != null ) {
				p.setServiceProvider( new URI( provider.getURI() ) );
			}
			profiles.add( p );
		}
		return profiles;
	}
	
	public void addSuspectProfile( ProjectContext context, SuspectProfile profile ) throws PersistenceException {
		addSuspectProfile( getProjectSuspectProfilesURL( context ), profile );
	}

	/**
	 * Both the profile's about URI and its service provider must be set, because both are
	 * dereferenced. Adding again replaces the title and provider, and the project link is not
	 * doubled because RDF statements form a set.
	 */
	public void addSuspectProfile( String projectSuspectURI, SuspectProfile profile ) throws ModelPersistenceException {
		Model model = persistence.readModel( "https://jazz.net/ns/hpqm#mappings" );
		Resource projectResource = model.getResource( projectSuspectURI );
		Resource profileResource = model.getResource( profile.getAbout().toString() );
		// Clearing all DC titles first leaves exactly one title. Without that, a renamed profile
		// would keep its old title next to the new one.
		profileResource.removeAll( DC.title ).addProperty( DC.title, profile.getTitle() );
		projectResource.addProperty( suspectProfile, profileResource );
		Property providerProperty = model.createProperty( "http://www.ibm.com/xmlns/suspect#suspectServiceProvider" );
		profileResource.removeAll( providerProperty );
		profileResource.addProperty( providerProperty, model.getResource( profile.getServiceProvider().toString() ) );
		persistence.updateModel( "https://jazz.net/ns/hpqm#mappings", model );
	}

	public void removeSuspectProfile( ProjectContext context, String profileURI ) throws PersistenceException {
		Model model = persistence.readModel( "https://jazz.net/ns/hpqm#mappings" );
		Resource projectResource = model.getResource( getProjectSuspectProfilesURL( context ) );
		// Only the link from this project to this profile matches. The same profile linked from
		// another project keeps that link, but it loses its title and provider statements below.
		StmtIterator i = model.listStatements( projectResource, suspectProfile, model.getResource( profileURI ) );
		List<Statement> toRemove = new ArrayList<>();
		while ( i.hasNext() ) {
			Statement s = i.next();
			// Clears every statement about the profile itself, such as its title and provider, so
			// no orphan data is left.
			s.getResource().removeProperties();
			toRemove.add( s );
		}
		// The project-to-profile links are gathered and removed after the iterator has finished.
		// If the profile URI matches nothing, nothing is removed, but the model is still written
		// back.
		model.remove( toRemove );
		persistence.updateModel( "https://jazz.net/ns/hpqm#mappings", model );
	}

}
