/*
 * Reuses CatalogService unchanged and declares no members of its own.
 */
package com.ibm.oslc.qm.adapter.hpqc.services.qm;

import com.ibm.oslc.qm.adapter.hpqc.services.discovery.CatalogService;

public class QMCatalogService extends CatalogService {
}
