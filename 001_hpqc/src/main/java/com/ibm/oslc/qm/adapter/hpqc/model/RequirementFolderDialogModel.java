/*
 * Dialog model that adds no state or behaviour to ViewModelBase.
 */
package com.ibm.oslc.qm.adapter.hpqc.model;

public class RequirementFolderDialogModel extends ViewModelBase
{
}
