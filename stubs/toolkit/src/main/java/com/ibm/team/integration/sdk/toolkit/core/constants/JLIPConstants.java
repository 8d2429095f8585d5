// Stands in for IBM's Jazz integration toolkit (com.ibm.team.integration.sdk.toolkit), which cannot be had.
package com.ibm.team.integration.sdk.toolkit.core.constants;

/**
 * Constants of the Jazz Lifecycle Integration Platform; the adapter defines the ones it uses in its own sub-interface.
 */
public interface JLIPConstants {
}
