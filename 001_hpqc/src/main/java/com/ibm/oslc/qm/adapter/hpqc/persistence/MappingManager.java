package com.ibm.oslc.qm.adapter.hpqc.persistence;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;
import com.ibm.oslc.qm.adapter.hpqc.data.IQmConstants;
import com.ibm.oslc.qm.adapter.hpqc.data.Mapping;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.manager.ProjectContext;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.IHPConstants;
import com.ibm.oslc.qm.adapter.hpqc.persist.ModelPersistence;
import com.ibm.oslc.qm.adapter.hpqc.utils.JenaUtils;
import com.ibm.oslc.qm.adapter.hpqc.utils.UriUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.text.MessageFormat;

import org.apache.log4j.Logger;
import org.eclipse.lyo.oslc4j.provider.jena.JenaModelHelper;

/**
 * Manages the HPQC mappings kept in persistence.
 */
public class MappingManager implements IQmConstants, IHPConstants, PersistenceConstants {

  private static Logger LOGGER = Logger.getLogger(MappingManager.class);

  /**
   * Eager creation runs the constructor at class load, creating the mappings model on first start.
   */
  public static MappingManager INSTANCE = new MappingManager();

  private ModelPersistence persistence = PersistenceManager.getInstance().getPersistence();

  /**
   * Default constructor
   */
  private MappingManager() {
      try {
          // Only an absent model is created; existing mappings are left as they are. Errors are
          // only logged, so the instance is still built.
          if (!persistence.modelExists(MAPPINGS_MODEL_URI)){
              LOGGER.info("Mappings not found in persistence, creating a new mappings model");
              Model model;
              model = JenaUtils.createModel("HPQC Mappings");

              // An empty Mapping array adds no mapping resources to the new model.
              Model newModel = JenaModelHelper.createJenaModel(new Mapping[0]);
              model.add(newModel);

              persistence.createModel(MAPPINGS_MODEL_URI, model);
          }
      } catch (Exception e) {
          LOGGER.error(e.getMessage(), e);
      } 
  }

  
  /**
   * Return the mapping URL for the given project and resource name.
   * @param baseURL The base URL for the adapter
   * @param context project context in hpqc
   * @param resourceName 
   * @return the mapping URL
   */
  public String getMappingURL(String baseURL, ProjectContext context, String resourceName) {
    // The URL is built from the project context and resource name under the "mappings" path.
    return UriUtils.restURI(context, "mappings", resourceName).toString();
  }

  /**
   * Load the raw mapping data for the given mapping URL, if the mapping cannot
   * be found return null.
   * 
   * @param mappingURL
   * @return
   * @throws PersistenceException
   * @throws IOException
   * @throws URISyntaxException
   */
  public Mapping getMapping(String mappingURL) throws URISyntaxException, IOException, PersistenceException {
    
    LOGGER.debug("Retrieving mapping " + mappingURL);

    Model model = persistence.readModel(MAPPINGS_MODEL_URI);

    try {
      // Every stored mapping is converted and scanned, comparing its about URI as an exact string.
      Object[] resources = JenaModelHelper.fromJenaModel(model, Mapping.class);
      for (Object object : resources) {
        Mapping mapping = (Mapping) object;
        String url = mapping.getAbout().toString();
        if (mappingURL.equals(url)) {
          return mapping;
        }
      }
    } catch (Exception ex) {
      // Conversion failures are logged and reported as null, the same result as no match.
      LOGGER.error(MessageFormat.format(Messages.getString("MappingManager.CouldNotLoadMappingForURL"), //$NON-NLS-1$
                      mappingURL));
    }
    return null;
  }

  /**
   * Saves the mapping model into persistence, replaces any existing mappings 
   * @param resourceURI
   * @param mappingXML
   * @throws PersistenceException
   */
  public void saveMapping(String resourceURI, InputStream mappingXML) throws PersistenceException {
      // We need to delete existing mappings first
      Model model = persistence.readModel(MAPPINGS_MODEL_URI);
      // Jena's getResource returns a resource even when none is stored; removeProperties clears
      // its statements so old and new values do not mix.
      Resource existing = model.getResource(resourceURI);
      if (existing != null && existing.isResource()){
          existing.removeProperties();
      }
      // A null base leaves relative URIs unresolved; the stream is read as RDF/XML.
      model.read(mappingXML, null);
      persistence.updateModel(MAPPINGS_MODEL_URI, model);
  }
}
