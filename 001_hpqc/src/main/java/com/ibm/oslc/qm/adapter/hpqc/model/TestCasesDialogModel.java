/*
 * Holds the custom field mappings for the test cases dialog. There is no setter, so callers fill
 * the live list that getCustomFields returns.
 */
package com.ibm.oslc.qm.adapter.hpqc.model;

import com.ibm.oslc.qm.adapter.hpqc.data.PropertyMapping;

import java.util.ArrayList;
import java.util.List;

public class TestCasesDialogModel extends ProjectViewModel {

	public List<PropertyMapping> getCustomFields() {
		return this.customFields;
	}

	private List<PropertyMapping> customFields = new ArrayList<PropertyMapping>();
}
