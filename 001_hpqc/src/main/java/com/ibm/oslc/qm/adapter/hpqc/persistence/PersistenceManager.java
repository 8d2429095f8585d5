package com.ibm.oslc.qm.adapter.hpqc.persistence;

import com.ibm.oslc.qm.adapter.hpqc.persist.ModelPersistence;
import com.ibm.oslc.qm.adapter.hpqc.persist.TDBPersistence;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper class to manage multiple models encapsulated in TDB default
 * implementation
 * 
 */
public class PersistenceManager {

  private static PersistenceManager self;

  /**
   * Static map filled by the constructor, holding the two default stores by location name.
   */
  private static Map<String, ModelPersistence> defaultPersistence;

  /**
   *Constructor, adds hpqm-config and hpqm-trs
   */
  private PersistenceManager() {
    defaultPersistence = new HashMap<>();
    defaultPersistence.put(PersistenceConstants.TDB_DATASET_LOCATION, new TDBPersistence(PersistenceConstants.TDB_DATASET_LOCATION));
    defaultPersistence.put("hpqm-trs", new TDBPersistence("hpqm-trs"));
  }

  /**
   * Created lazily; both default stores are opened on the first call.
   */
  public static PersistenceManager getInstance() {
    if (self == null) {
      self = new PersistenceManager();
    }
    return self;
  }

  /**
   * Returns the default persistence type
   * 
   * @return
   */
  public ModelPersistence getPersistence() {
    return defaultPersistence.get(PersistenceConstants.TDB_DATASET_LOCATION);
  }
  
  public ModelPersistence getTRSPersistence() {
    // This key must match the "hpqm-trs" entry put in the constructor.
    return defaultPersistence.get("hpqm-trs");
  }

  /**
   * Returns a persistence object by name
   * 
   * @return
   */
  public ModelPersistence getPersistence(String location) {
    // Unknown locations get a new TDBPersistence on every call; it is not added to the map.
    ModelPersistence p = defaultPersistence.get(location);
    if (p != null) {
      return p;
    } else {
      return new TDBPersistence(location);
    }
  }

}
