/*
 * Holds the shared string and number constants for an adapter that exposes test-management data as
 * OSLC quality-management resources. These cover dialog sizes, a media type, RDF vocabulary terms,
 * JSP view paths and service names. Most vocabulary entries come in a set built from one local
 * term: the bare term, the namespace plus the term as a full URI, and sometimes the prefix, a
 * colon and the term as a prefixed name. Every field is a compile-time constant, so classes that
 * use them pick up the value when they are compiled and must be rebuilt after a change here.
 * Nothing holds state and no call order applies.
 */
package com.ibm.oslc.qm.adapter.hpqc.data;

import com.ibm.oslc.qm.adapter.hpqc.rio.data.IConstants;

/**
 * Fields declared in an interface are implicitly public, static and final, so the modifiers below
 * add nothing. Classes that implement or extend this interface can use both these names and those
 * inherited from IConstants without qualification.
 */
public interface IQmConstants extends IConstants {
    
    /**
     * A URI-shaped string kept as plain text; nothing in this interface builds another constant
     * from it.
     */
    public static final String PUBLISHER_IDENTIFIER = "http://www.ibm.com/rational/";
    
    // Default maximum number of results
    public static final int DEFAULT_MAX_RESULTS = 25;
    /**
     * Text twin of DEFAULT_MAX_RESULTS for places that need the limit as a string. Nothing links
     * the two, so changing the limit from 25 means editing both lines by hand.
     */
    public static final String DEFAULT_MAX_RESULT_STRING = "25";   
    
    /**
     * Unitless dialog sizes, paired with the "px" forms further down. For example, the selection
     * width is "650" here and "650px" in its px twin. Each pair has to change together or the two
     * forms will disagree.
     */
    public static final String DELEGATED_TEST_PLAN_SELECTION_WIDTH = "650";
    public static final String DELEGATED_TEST_PLAN_SELECTION_HEIGHT = "400";
    public static final String DELEGATED_TEST_PLAN_CREATION_WIDTH = "650";
    public static final String DELEGATED_TEST_PLAN_CREATION_HEIGHT = "400";
    /**
     * The same numbers with a CSS pixel unit appended, for use where a length with a unit is
     * expected rather than a bare number.
     */
    public static final String DELEGATED_TEST_PLAN_SELECTION_WIDTH_PX = "650px"; 
    public static final String DELEGATED_TEST_PLAN_SELECTION_HEIGHT_PX = "400px"; 
    public static final String DELEGATED_TEST_PLAN_CREATION_WIDTH_PX = "650px"; 
    public static final String DELEGATED_TEST_PLAN_CREATION_HEIGHT_PX = "400px"; 
    
    /**
     * Preview sizes are width by height: the small preview is 600 by 175 and the large one is 500
     * by 600. The large preview is therefore narrower but much taller than the small one.
     */
    public static final String DELEGATED_TEST_PLAN_SMALL_PREVIEW_WIDTH = "600"; 
    public static final String DELEGATED_TEST_PLAN_SMALL_PREVIEW_HEIGHT = "175";
    public static final String DELEGATED_TEST_PLAN_LARGE_PREVIEW_WIDTH = "500"; 
    public static final String DELEGATED_TEST_PLAN_LARGE_PREVIEW_HEIGHT = "600";
    
    /**
     * Must mirror the four unitless preview values above digit for digit.
     */
    public static final String DELEGATED_TEST_PLAN_SMALL_PREVIEW_WIDTH_PX = "600px"; 
    public static final String DELEGATED_TEST_PLAN_SMALL_PREVIEW_HEIGHT_PX = "175px";
    public static final String DELEGATED_TEST_PLAN_LARGE_PREVIEW_WIDTH_PX = "500px"; 
    public static final String DELEGATED_TEST_PLAN_LARGE_PREVIEW_HEIGHT_PX = "600px";
    
    /**
     * Test case dialogs are taller than test plan dialogs: 520 for selection and 530 for creation,
     * against 400 for both plan dialogs. The two test case heights also differ from each other, so
     * they should not be merged into one constant.
     */
    public static final String DELEGATED_TEST_CASE_SELECTION_WIDTH = "650";
    public static final String DELEGATED_TEST_CASE_SELECTION_HEIGHT = "520";
    public static final String DELEGATED_TEST_CASE_CREATION_WIDTH = "650";
    public static final String DELEGATED_TEST_CASE_CREATION_HEIGHT = "530";
    /**
     * Pixel forms of the test case dialog sizes; keep them equal to the unitless values above.
     */
    public static final String DELEGATED_TEST_CASE_SELECTION_WIDTH_PX = "650px"; 
    public static final String DELEGATED_TEST_CASE_SELECTION_HEIGHT_PX = "520px"; 
    public static final String DELEGATED_TEST_CASE_CREATION_WIDTH_PX = "650px"; 
    public static final String DELEGATED_TEST_CASE_CREATION_HEIGHT_PX = "530px";   
    
    /****************** CONFIGURATION CONSTANTS ********************/
    
    public static final String CT_OSLC_QM_TEST_PLAN = "application/x-oslc-qm-testplan-1.0+xml";
    
    /*************** POT Terms *********************/
    
    // namespace
    public static final String OSLC_QM_NAMESPACE = "http://open-services.net/ns/qm#";
    /**
     * Short prefix used to build the prefixed-name constants. The prefixed form is the prefix, a
     * colon and the local term, so "TestCase" becomes "oslc_qm:TestCase".
     */
    public static final String OSLC_QM_PREFIX = "oslc_qm";
    
    // TestCase
    public static final String OSLC_QM_TERM_TEST_CASE = "TestCase";
    /**
     * The namespace string ends in '#', so appending the term gives a fragment URI whose fragment
     * is "TestCase". The full URI and the prefixed name identify the same term in two notations.
     */
    public static final String OSLC_QM_TEST_CASE = OSLC_QM_NAMESPACE + OSLC_QM_TERM_TEST_CASE;
    /**
     * Evaluates to "oslc_qm:TestCase". It is only meaningful where the prefix "oslc_qm" is bound
     * to the namespace above.
     */
    public static final String OSLC_QM_PTERM_TEST_CASE = OSLC_QM_PREFIX + ":" + OSLC_QM_TERM_TEST_CASE;
    
    // TestExecutionRecord
    public static final String OSLC_QM_TERM_TEST_EXECUTION_RECORD = "TestExecutionRecord";
    /**
     * Full URI for the execution-record type, built the same way: namespace followed by
     * "TestExecutionRecord".
     */
    public static final String OSLC_QM_TEST_EXECUTION_RECORD = OSLC_QM_NAMESPACE + OSLC_QM_TERM_TEST_EXECUTION_RECORD;
    /**
     * Evaluates to "oslc_qm:TestExecutionRecord".
     */
    public static final String OSLC_QM_PTERM_TEST_EXECUTION_RECORD = OSLC_QM_PREFIX + ":" + OSLC_QM_TERM_TEST_EXECUTION_RECORD;
 
    // TestPlan
    public static final String OSLC_QM_TERM_TEST_PLAN = "TestPlan";
    /**
     * Differs from OSLC_QM_ATT_TEST_PLAN further down only by the case of the first letter of the
     * term. URIs compare case-sensitively, so the two are distinct identifiers.
     */
    public static final String OSLC_QM_TEST_PLAN = OSLC_QM_NAMESPACE + OSLC_QM_TERM_TEST_PLAN;
    public static final String OSLC_QM_PTERM_TEST_PLAN = OSLC_QM_PREFIX + ":" + OSLC_QM_TERM_TEST_PLAN;
    
    // TestResult
    public static final String OSLC_QM_TERM_TEST_RESULT = "TestResult";
    public static final String OSLC_QM_TEST_RESULT = OSLC_QM_NAMESPACE + OSLC_QM_TERM_TEST_RESULT;
    /**
     * Evaluates to "oslc_qm:TestResult", even though the constant name leaves out "TEST".
     */
    public static final String OSLC_QM_PTERM_RESULT = OSLC_QM_PREFIX + ":" + OSLC_QM_TERM_TEST_RESULT;
    
    // TestScript
    public static final String OSLC_QM_TERM_TEST_SCRIPT = "TestScript";
    public static final String OSLC_QM_TEST_SCRIPT = OSLC_QM_NAMESPACE + OSLC_QM_TERM_TEST_SCRIPT;
    /**
     * Evaluates to "oslc_qm:TestScript".
     */
    public static final String OSLC_QM_PTERM_SCRIPT = OSLC_QM_PREFIX + ":" + OSLC_QM_TERM_TEST_SCRIPT;
    
    // relatedChangeRequest
    public static final String OSLC_QM_TERM_RELATED_CHANGE_REQUEST = "relatedChangeRequest";
    /**
     * From here on, the terms start with a lower-case letter, unlike the upper-case type terms
     * above. They still use the same three-constant pattern in the same namespace.
     */
    public static final String OSLC_QM_RELATED_CHANGE_REQUEST = OSLC_QM_NAMESPACE + OSLC_QM_TERM_RELATED_CHANGE_REQUEST;
    public static final String OSLC_QM_PTERM_RELATED_CHANGE_REQUEST = OSLC_QM_PREFIX + ":" + OSLC_QM_TERM_RELATED_CHANGE_REQUEST;
    
    // usesTestCase
    public static final String OSLC_QM_TERM_USES_TEST_CASE = "usesTestCase";
    /**
     * Full URI whose fragment is "usesTestCase".
     */
    public static final String OSLC_QM_USES_TEST_CASE = OSLC_QM_NAMESPACE + OSLC_QM_TERM_USES_TEST_CASE;
    public static final String OSLC_QM_PTERM_USES_TEST_CASE = OSLC_QM_PREFIX + ":" + OSLC_QM_TERM_USES_TEST_CASE;
   
    // validatesRequirementCollection
    public static final String OSLC_QM_TERM_VALIDATES_REQUIREMENT_COLLECTION = "validatesRequirementCollection";
    /**
     * The term "validatesRequirementCollection" starts with "validatesRequirement", the term
     * defined a few lines below. Any code that matches URIs by prefix would treat the two as
     * overlapping.
     */
    public static final String OSLC_QM_VALIDATES_REQUIREMENT_COLLECTION = OSLC_QM_NAMESPACE + OSLC_QM_TERM_VALIDATES_REQUIREMENT_COLLECTION;
    public static final String OSLC_QM_PTERM_VALIDATES_REQUIREMENT_COLLECTION = OSLC_QM_PREFIX + ":" + OSLC_QM_TERM_VALIDATES_REQUIREMENT_COLLECTION;
    
    // testsChangeRequest
    public static final String OSLC_QM_TERM_TESTS_CHANGE_REQUEST = "testsChangeRequest";
    public static final String OSLC_QM_TESTS_CHANGE_REQUEST = OSLC_QM_NAMESPACE + OSLC_QM_TERM_TESTS_CHANGE_REQUEST;
    public static final String OSLC_QM_PTERM_TESTS_CHANGE_REQUEST = OSLC_QM_PREFIX + ":" + OSLC_QM_TERM_TESTS_CHANGE_REQUEST;
           
    // usesTestScript
    public static final String OSLC_QM_TERM_USES_TEST_SCRIPT = "usesTestScript";
    /**
     * Full URI whose fragment is "usesTestScript". Compare OSLC_QM_EXECUTES_TEST_SCRIPT, which
     * names a different term.
     */
    public static final String OSLC_QM_USES_TEST_SCRIPT = OSLC_QM_NAMESPACE + OSLC_QM_TERM_USES_TEST_SCRIPT;
    public static final String OSLC_QM_PTERM_USES_TEST_SCRIPT = OSLC_QM_PREFIX + ":" + OSLC_QM_TERM_USES_TEST_SCRIPT;
       
    // validatesRequirement
    public static final String OSLC_QM_TERM_VALIDATES_REQUIREMENT = "validatesRequirement";
    public static final String OSLC_QM_VALIDATES_REQUIREMENT = OSLC_QM_NAMESPACE + OSLC_QM_TERM_VALIDATES_REQUIREMENT;
    public static final String OSLC_QM_PTERM_VALIDATES_REQUIREMENT = OSLC_QM_PREFIX + ":" + OSLC_QM_TERM_VALIDATES_REQUIREMENT;
    
    // executionInstructions
    public static final String OSLC_QM_TERM_EXECUTION_INSTRUCTIONS = "executionInstructions";
    /**
     * Full URI whose fragment is "executionInstructions".
     */
    public static final String OSLC_QM_EXECUTION_INSTRUCTIONS = OSLC_QM_NAMESPACE + OSLC_QM_TERM_EXECUTION_INSTRUCTIONS;
    public static final String OSLC_QM_PTERM_EXECUTION_INSTRUCTIONS = OSLC_QM_PREFIX + ":" + OSLC_QM_TERM_EXECUTION_INSTRUCTIONS;
           
    // blockedByChangeRequest
    public static final String OSLC_QM_TERM_BLOCKED_BY_CHANGE_REQUEST = "blockedByChangeRequest";
    public static final String OSLC_QM_BLOCKED_BY_CHANGE_REQUEST = OSLC_QM_NAMESPACE + OSLC_QM_TERM_BLOCKED_BY_CHANGE_REQUEST;
    public static final String OSLC_QM_PTERM_BLOCKED_BY_CHANGE_REQUEST = OSLC_QM_PREFIX + ":" + OSLC_QM_TERM_BLOCKED_BY_CHANGE_REQUEST;
          
    // runsOnTestEnvironment
    public static final String OSLC_QM_TERM_RUNS_ON_TEST_ENVIRONMENT = "runsOnTestEnvironment";
    /**
     * Full URI whose fragment is "runsOnTestEnvironment".
     */
    public static final String OSLC_QM_RUNS_ON_TEST_ENVIRONMENT = OSLC_QM_NAMESPACE + OSLC_QM_TERM_RUNS_ON_TEST_ENVIRONMENT;
    public static final String OSLC_QM_PTERM_RUNS_ON_TEST_ENVIRONMENT = OSLC_QM_PREFIX + ":" + OSLC_QM_TERM_RUNS_ON_TEST_ENVIRONMENT;
           
    // reportsOnTestPlan
    public static final String OSLC_QM_TERM_REPORTS_ON_TEST_PLAN = "reportsOnTestPlan";
    /**
     * Full URI whose fragment is "reportsOnTestPlan". Its sibling OSLC_QM_REPORTS_ON_TEST_CASE
     * below follows the same pattern.
     */
    public static final String OSLC_QM_REPORTS_ON_TEST_PLAN = OSLC_QM_NAMESPACE + OSLC_QM_TERM_REPORTS_ON_TEST_PLAN;
    public static final String OSLC_QM_PTERM_REPORTS_ON_TEST_PLAN = OSLC_QM_PREFIX + ":" + OSLC_QM_TERM_REPORTS_ON_TEST_PLAN;
    
     // runsTestCase
    public static final String OSLC_QM_TERM_RUNS_TEST_CASE = "runsTestCase";
    public static final String OSLC_QM_RUNS_TEST_CASE =  OSLC_QM_NAMESPACE + OSLC_QM_TERM_RUNS_TEST_CASE;
    public static final String OSLC_QM_PTERM_RUNS_TEST_CASE = OSLC_QM_PREFIX + ":" + OSLC_QM_TERM_RUNS_TEST_CASE;
      
    // status
    public static final String OSLC_QM_TERM_STATUS = "status";
    /**
     * Shares the local term "status" with OSLC_HPQC_STATUS further down. Because the namespaces
     * differ, the two full URIs are different, so lookups must use the full URI and not the bare
     * term.
     */
    public static final String OSLC_QM_STATUS = OSLC_QM_NAMESPACE + OSLC_QM_TERM_STATUS;
    public static final String OSLC_QM_PTERM_STATUS = OSLC_QM_PREFIX + ":" + OSLC_QM_TERM_STATUS;
    
    // affectedByChangeRequest
    public static final String OSLC_QM_TERM_AFFECTED_BY_CHANGE_REQUEST = "affectedByChangeRequest";
    public static final String OSLC_QM_AFFECTED_BY_CHANGE_REQUEST = OSLC_QM_NAMESPACE + OSLC_QM_TERM_AFFECTED_BY_CHANGE_REQUEST;
    public static final String OSLC_QM_PTERM_AFFECTED_BY_CHANGE_REQUEST = OSLC_QM_PREFIX + ":" + OSLC_QM_TERM_AFFECTED_BY_CHANGE_REQUEST;
      
    // executesTestScript
    public static final String OSLC_QM_TERM_EXECUTES_TEST_SCRIPT = "executesTestScript";
    /**
     * Full URI whose fragment is "executesTestScript".
     */
    public static final String OSLC_QM_EXECUTES_TEST_SCRIPT =    OSLC_QM_NAMESPACE + OSLC_QM_TERM_EXECUTES_TEST_SCRIPT;
    public static final String OSLC_QM_PTERM_EXECUTES_TEST_SCRIPT = OSLC_QM_PREFIX + ":" + OSLC_QM_TERM_EXECUTES_TEST_SCRIPT;
      
    // producedByTestExecutionRecord
    public static final String OSLC_QM_TERM_PRODUCED_BY_TEST_EXECUTION_RECORD = "producedByTestExecutionRecord";
    /**
     * Full URI whose fragment is "producedByTestExecutionRecord".
     */
    public static final String OSLC_QM_PRODUCED_BY_TEST_EXECUTION_RECORD =  OSLC_QM_NAMESPACE + OSLC_QM_TERM_PRODUCED_BY_TEST_EXECUTION_RECORD;
    public static final String OSLC_QM_PTERM_PRODUCED_BY_TEST_EXECUTION_RECORD =  OSLC_QM_PREFIX + ":" + OSLC_QM_TERM_PRODUCED_BY_TEST_EXECUTION_RECORD;
        
    // reportsOnTestCase
    public static final String OSLC_QM_TERM_REPORTS_ON_TEST_CASE = "reportsOnTestCase";
    public static final String OSLC_QM_REPORTS_ON_TEST_CASE = OSLC_QM_NAMESPACE + OSLC_QM_TERM_REPORTS_ON_TEST_CASE;
    public static final String OSLC_QM_PTERM_REPORTS_ON_TEST_CASE = OSLC_QM_PREFIX + ":" + OSLC_QM_TERM_REPORTS_ON_TEST_CASE;
    
   // testPlan
    public static final String OSLC_QM_TERM_ATT_TEST_PLAN = "testPlan";
    /**
     * Lower-case "testPlan", as opposed to the upper-case "TestPlan" in OSLC_QM_TEST_PLAN. The
     * prefixed form is "oslc_qm:testPlan".
     */
    public static final String OSLC_QM_ATT_TEST_PLAN = OSLC_QM_NAMESPACE + OSLC_QM_TERM_ATT_TEST_PLAN;
    public static final String OSLC_QM_PTERM_ATT_TEST_PLAN = OSLC_QM_PREFIX + ":" + OSLC_QM_TERM_ATT_TEST_PLAN;
    
    /**
     * Human-readable titles, not URIs. Nothing in this interface builds on them.
     */
    public static final String OSLC_QM_SHAPE_TITLE_TEST_PLAN = "Test Plan";
    public static final String OSLC_QM_SHAPE_TITLE_TEST_CASE = "Test Case";
    public static final String OSLC_QM_SHAPE_TITLE_TEST_EXECUTION_RECORD = "Test Execution Record";
    public static final String OSLC_QM_SHAPE_TITLE_TEST_RESULT = "Test Result";
    
    /*************** Proprietary Terms *********************/
    
    // namespaces
    public static final String OSLC_HPQC_NAMESPACE = "https://jazz.net/ns/hpqm#";
    /**
     * Prefix for the second, adapter-specific namespace. It gives prefixed names such as
     * "oslc_hpqm:Domain".
     */
    public static final String OSLC_HPQC_PREFIX = "oslc_hpqm";
    
    /**
     * An older namespace with its own prefix. No term in this interface is built on it; every
     * OSLC_HPQC term below uses OSLC_HPQC_NAMESPACE.
     */
    public static final String OSLC_HPQC_V1_NAMESPACE = "http://com.ibm/qm/hpqc#";
    public static final String OSLC_HPQC_V1_PREFIX = "oslc_hpqm_v1";
    
    // domain
    public static final String OSLC_HPQC_TERM_DOMAIN = "Domain";
    /**
     * Full URI whose fragment is "Domain". The prefixed twin on the next line evaluates to
     * "oslc_hpqm:Domain".
     */
    public static final  String OSLC_HPQC_DOMAIN = OSLC_HPQC_NAMESPACE + OSLC_HPQC_TERM_DOMAIN;
    public static final  String OSLC_HPQC_PTERM_DOMAIN = OSLC_HPQC_PREFIX + ":" + OSLC_HPQC_TERM_DOMAIN;
    
    // project
    public static final String OSLC_HPQC_TERM_PROJECT = "Project";
    /**
     * Full URI whose fragment is "Project". The prefixed twin evaluates to "oslc_hpqm:Project".
     */
    public static final  String OSLC_HPQC_PROJECT = OSLC_HPQC_NAMESPACE + OSLC_HPQC_TERM_PROJECT;
    public static final  String OSLC_HPQC_PTERM_PROJECT = OSLC_HPQC_PREFIX + ":" + OSLC_HPQC_TERM_PROJECT;
    
    
// property mapping
    
    // mapping (abstract)
    public static final String OSLC_HPQC_TERM_MAPPING = "Mapping";
    /**
     * Unlike the QM terms, this and most of the adapter terms below have no prefixed-name
     * constant. Only a full URI is built.
     */
    public static final String OSLC_HPQC_MAPPING = OSLC_HPQC_NAMESPACE + OSLC_HPQC_TERM_MAPPING;
    
    // PropertyMapping
    public static final String OSLC_HPQC_TERM_PROPERTY_MAPPING = "PropertyMapping";
    public static final String OSLC_HPQC_PROPERTY_MAPPING = OSLC_HPQC_NAMESPACE + OSLC_HPQC_TERM_PROPERTY_MAPPING;
     
//  resource types
    
    // test-set
    public static final String OSLC_HPQC_TERM_TEST_SET = "test-set";
    /**
     * The term contains a hyphen, which a URI fragment allows. It differs from OSLC_HPQC_TESTSET
     * ("testSet") further down, so the two full URIs are distinct.
     */
    public static final String  OSLC_HPQC_TEST_SET = OSLC_HPQC_NAMESPACE + OSLC_HPQC_TERM_TEST_SET;
    
    // test
    public static final String OSLC_HPQC_TERM_TEST = "test";
    /**
     * Full URI whose fragment is "test".
     */
    public static final String OSLC_HPQC_TEST = OSLC_HPQC_NAMESPACE + OSLC_HPQC_TERM_TEST;
    
    // run 
    public static final String OSLC_HPQC_TERM_RUN = "run";
    /**
     * Full URI whose fragment is "run". Compare OSLC_HPQC_RUN_STEP, whose fragment is "run-step".
     */
    public static final String OSLC_HPQC_RUN = OSLC_HPQC_NAMESPACE + OSLC_HPQC_TERM_RUN;
    
    // test-folder
    public static final String OSLC_HPQC_TERM_TEST_FOLDER = "test-folder";
    public static final String OSLC_HPQC_TEST_FOLDER = OSLC_HPQC_NAMESPACE + OSLC_HPQC_TERM_TEST_FOLDER;
    
    // test-instance
    public static final String OSLC_HPQC_TERM_TEST_INSTANCE = "test-instance";
    /**
     * Full URI whose fragment is "test-instance".
     */
    public static final String OSLC_HPQC_TEST_INSTANCE = OSLC_HPQC_NAMESPACE + OSLC_HPQC_TERM_TEST_INSTANCE;
    
    // test-set (prefixed)
    public static final String OSLC_HPQC_PTERM_TEST_SET = OSLC_HPQC_PREFIX + ":" + OSLC_HPQC_TERM_TEST_SET;
    
//  resource types
 
    // users 
    public static final String OSLC_HPQC_TERM_USERS = "users";
   
    // user 
    public static final String OSLC_HPQC_TERM_USER = "user";
    /**
     * The term "user" gets a full URI here. The plural "users" term just above is kept only as a
     * bare term.
     */
    public static final String OSLC_HPQC_USER = OSLC_HPQC_NAMESPACE + OSLC_HPQC_TERM_USER;
    
    // run-step 
    public static final String OSLC_HPQC_TERM_RUN_STEP = "run-step";
    /**
     * Full URI whose fragment is "run-step".
     */
    public static final String OSLC_HPQC_RUN_STEP = OSLC_HPQC_NAMESPACE + OSLC_HPQC_TERM_RUN_STEP;
    
    /**
     * Display titles for adapter-specific shapes, matching the QM shape titles above.
     */
    public static final String OSLC_HPQC_SHAPE_TITLE_TEST_SET = "Test Set";
    public static final String OSLC_HPQC_SHAPE_TITLE_RUN_STEP = "Run Step";
    public static final String OSLC_HPQC_SHAPE_TITLE_MAPPING = "Mapping";
    public static final String OSLC_HPQC_SHAPE_TITLE_PROPERTY_MAPPING = "Property Mapping";
     
    // resource type/domain/project
    public static final String OSLC_HPQC_TERM_ATT_RESOURCE_TYPE = "resourceType";
    /**
     * Lower-case adapter terms from here on follow the same pattern: bare term plus full URI in
     * the adapter namespace.
     */
    public static final String OSLC_HPQC_ATT_RESOURCE_TYPE = OSLC_HPQC_NAMESPACE + OSLC_HPQC_TERM_ATT_RESOURCE_TYPE;
    
    // entity type
    public static final String OSLC_HPQC_TERM_ATT_ENTITY_TYPE = "entityType";
    /**
     * Full URI whose fragment is "entityType". The sibling constants for "propertyType" and
     * "fieldType" follow it.
     */
    public static final String OSLC_HPQC_ATT_ENTITY_TYPE = OSLC_HPQC_NAMESPACE + OSLC_HPQC_TERM_ATT_ENTITY_TYPE;
    
    // property type
    public static final String OSLC_HPQC_TERM_ATT_PROPERTY_TYPE = "propertyType";
    public static final String OSLC_HPQC_ATT_PROPERTY_TYPE = OSLC_HPQC_NAMESPACE + OSLC_HPQC_TERM_ATT_PROPERTY_TYPE;
    
    // field type
    public static final String OSLC_HPQC_TERM_ATT_FIELD_TYPE = "fieldType";
    public static final String OSLC_HPQC_ATT_FIELD_TYPE = OSLC_HPQC_NAMESPACE + OSLC_HPQC_TERM_ATT_FIELD_TYPE;
    
    // property mapping
    public static final String OSLC_HPQC_TERM_ATT_PROPERTY_MAPPING = "propertyMapping";
    /**
     * The term "propertyMapping" differs only in case from "PropertyMapping" in
     * OSLC_HPQC_PROPERTY_MAPPING, so the full URIs are distinct.
     */
    public static final String OSLC_HPQC_ATT_PROPERTY_MAPPING = OSLC_HPQC_NAMESPACE + OSLC_HPQC_TERM_ATT_PROPERTY_MAPPING;
      
    //parent 
    public static final String OSLC_HPQC_TERM_ATT_PARENT = "parent";
    /**
     * Full URI whose fragment is "parent". The next constant, with fragment "parentId", is a
     * separate term.
     */
    public static final String OSLC_HPQC_ATT_PARENT = OSLC_HPQC_NAMESPACE + OSLC_HPQC_TERM_ATT_PARENT;
    
    // parentId
    public static final String OSLC_HPQC_TERM_ATT_PARENT_ID = "parentId";
    public static final String OSLC_HPQC_ATT_PARENT_ID = OSLC_HPQC_NAMESPACE + OSLC_HPQC_TERM_ATT_PARENT_ID;

    // displayForCreate
    public static final String OSLC_HPQC_TERM_ATT_DISPLAY_FOR_CREATE = "displayForCreate";
    /**
     * Full URI whose fragment is "displayForCreate".
     */
    public static final String OSLC_HPQC_ATT_DISPLAY_FOR_CREATE = OSLC_HPQC_NAMESPACE + OSLC_HPQC_TERM_ATT_DISPLAY_FOR_CREATE;

    // required
    public static final String OSLC_HPQC_TERM_ATT_REQUIRED = "required";
    /**
     * Full URI whose fragment is "required".
     */
    public static final String OSLC_HPQC_ATT_REQUIRED = OSLC_HPQC_NAMESPACE + OSLC_HPQC_TERM_ATT_REQUIRED;
    
    // default
    public static final String OSLC_HPQC_TERM_ATT_DEFAULT = "default";
    /**
     * "default" is a Java keyword, but here it is only the text of a string, so it is allowed.
     */
    public static final String OSLC_HPQC_ATT_DEFAULT = OSLC_HPQC_NAMESPACE + OSLC_HPQC_TERM_ATT_DEFAULT;
   
    
    // start of runtime dashboard
    
    
    // Dashboard
    public static final String OSLC_HPQC_TERM_DASHBOARD = "Dashboard";
    /**
     * Full URI whose fragment is "Dashboard". The next constant uses the lower-case term
     * "dashboard" and is a different URI.
     */
    public static final String OSLC_HPQC_DASHBOARD = OSLC_HPQC_NAMESPACE + OSLC_HPQC_TERM_DASHBOARD;
    
    // Dashboard attribute
    public static final String OSLC_HPQC_TERM_ATT_DASHBOARD = "dashboard";
    public static final String OSLC_HPQC_ATT_DASHBOARD = OSLC_HPQC_NAMESPACE + OSLC_HPQC_TERM_ATT_DASHBOARD;
    
    // testOrder
    public static final String OSLC_HPQC_TERM_TEST_ORDER = "testOrder";
    /**
     * Full URI whose fragment is "testOrder". OSLC_HPQC_STEP_ORDER below has the fragment
     * "stepOrder".
     */
    public static final String OSLC_HPQC_TEST_ORDER = OSLC_HPQC_NAMESPACE + OSLC_HPQC_TERM_TEST_ORDER;
    
    // actualTester
    public static final String OSLC_HPQC_TERM_ACTUAL_TESTER = "actualTester";
    public static final String OSLC_HPQC_ACTUAL_TESTER = OSLC_HPQC_NAMESPACE + OSLC_HPQC_TERM_ACTUAL_TESTER;
    
    // status
    public static final String OSLC_HPQC_TERM_STATUS = "status";
    /**
     * Same local term as OSLC_QM_STATUS but in the adapter namespace, so the two full URIs differ.
     */
    public static final String OSLC_HPQC_STATUS = OSLC_HPQC_NAMESPACE + OSLC_HPQC_TERM_STATUS;
    
    // executionDate
    public static final String OSLC_HPQC_TERM_EXECUTION_DATE = "executionDate";
    public static final String OSLC_HPQC_EXECUTION_DATE = OSLC_HPQC_NAMESPACE + OSLC_HPQC_TERM_EXECUTION_DATE;
    
    // subType
    public static final String OSLC_HPQC_TERM_SUB_TYPE = "subType";
    /**
     * Full URI whose fragment is "subType".
     */
    public static final String OSLC_HPQC_SUB_TYPE = OSLC_HPQC_NAMESPACE + OSLC_HPQC_TERM_SUB_TYPE;
    
    // cycle
    public static final String OSLC_HPQC_TERM_CYCLE = "cycle";
    /**
     * Full URI whose fragment is "cycle".
     */
    public static final String OSLC_HPQC_CYCLE = OSLC_HPQC_NAMESPACE + OSLC_HPQC_TERM_CYCLE;
    
    // testSet
    public static final String OSLC_HPQC_TERM_TESTSET = "testSet";
    /**
     * Camel-case "testSet", distinct from the hyphenated "test-set" term above.
     */
    public static final String OSLC_HPQC_TESTSET = OSLC_HPQC_NAMESPACE + OSLC_HPQC_TERM_TESTSET;
        
    // stepOrder
    public static final String OSLC_HPQC_TERM_STEP_ORDER = "stepOrder";
    /**
     * Full URI whose fragment is "stepOrder".
     */
    public static final String OSLC_HPQC_STEP_ORDER = OSLC_HPQC_NAMESPACE + OSLC_HPQC_TERM_STEP_ORDER;
    
    // expected
    public static final String OSLC_HPQC_TERM_EXPECTED = "expected";
    /**
     * The "expected" and "actual" terms are a pair, each with a full URI in the adapter namespace.
     */
    public static final String OSLC_HPQC_EXPECTED = OSLC_HPQC_NAMESPACE + OSLC_HPQC_TERM_EXPECTED;
    
    // actual
    public static final String OSLC_HPQC_TERM_ACTUAL = "actual";
    public static final String OSLC_HPQC_ACTUAL = OSLC_HPQC_NAMESPACE + OSLC_HPQC_TERM_ACTUAL;
    
    /**
     * A display title only. It has the same text as the bare term OSLC_HPQC_TERM_DOMAIN, but it is
     * a separate constant.
     */
    public static final String OSLC_HPQC_SHAPE_TITLE_DOMAIN = "Domain";
    
    // start of view constants
    
    // view urls 
    public static final String VIEW_URL_CM_DIALOG = "/cm/dialog.jsp";
    /**
     * Holds the same path as VIEW_URL_DEFECTS_DETAILS below. Both names lead to one page, so
     * moving that page means editing both.
     */
    public static final String VIEW_URL_DEFECT_DETAILS = "/defects/defect.jsp";
        
    /**
     * Two separate not-found pages. Which one is shown is decided by the code that uses these
     * constants.
     */
    public static final String VIEW_URL_NOT_FOUND = "/notFound.jsp";
    public static final String VIEW_URL_NON_PROJ_NOT_FOUND = "/nonProjNotFound.jsp";
    
    /**
     * View paths all start with "/" and end in ".jsp", and each folder groups the pages for one
     * kind of resource.
     */
    public static final String VIEW_URL_DOMAINS = "/domains/index.jsp";
    public static final String VIEW_URL_DOMAIN = "/domains/details.jsp";
    public static final String VIEW_URL_DOMAINS_CONFIG = "/domains/config.jsp";
    public static final String VIEW_URL_REQUIREMENTS_DASHBOARD = "/requirements/dashboard.jsp";
    /**
     * Requirement pages and requirement-collection pages below live in different folders.
     */
    public static final String VIEW_URL_REQUIREMENT_DETAILS= "/requirements/details.jsp";
    
    /**
     * Selector, creator and reconcile pages for collections follow this one, in the same folder
     * layout as the test plan pages.
     */
    public static final String VIEW_URL_REQUIREMENT_SELECTOR= "/requirements/selector.jsp";
    public static final String VIEW_URL_REQUIREMENT_FOLDER_DETAILS= "/requirementCollections/details.jsp";
    public static final String VIEW_URL_REQUIREMENT_FOLDER_SELECTOR= "/requirementCollections/selector.jsp";
    public static final String VIEW_URL_REQUIREMENT_FOLDER_CREATOR= "/requirementCollections/creator.jsp";
    public static final String VIEW_URL_REQUIREMENT_FOLDER_RECONCILE= "/requirementCollections/reconcile.jsp";
    
    /**
     * Test plan pages: details, small and large previews, then creator, selector and reconcile
     * pages, with the dashboard path further down.
     */
    public static final String VIEW_URL_TEST_PLAN_DETAILS = "/testPlans/testPlan.jsp";
    public static final String VIEW_URL_TEST_PLAN_SMALL_PREVIEW= "/testPlans/smallPreview.jsp";
    public static final String VIEW_URL_TEST_PLAN_LARGE_PREVIEW = "/testPlans/largePreview.jsp";
    
    /**
     * Creator and selector pages, the plan counterparts of the test case creator and selector
     * below.
     */
    public static final String VIEW_URL_TEST_PLAN_CREATOR= "/testPlans/creator.jsp";
    public static final String VIEW_URL_TEST_PLAN_SELECTOR= "/testPlans/selector.jsp";
    public static final String VIEW_URL_TEST_PLAN_RECONCILE= "/testPlans/reconcile.jsp";
    
    /**
     * Test case creator, selector and details pages.
     */
    public static final String VIEW_URL_TEST_CASE_CREATOR = "/testCases/creator.jsp";
    public static final String VIEW_URL_TEST_CASE_SELECTOR = "/testCases/selector.jsp";
    public static final String VIEW_URL_TEST_CASE_DETAILS = "/testCases/testCase.jsp";
    
    /**
     * Search pages.
     */
    public static final String VIEW_URL_SEARCH_RESULTS = "/search/searchResults.jsp";
    public static final String VIEW_URL_SEARCH_DIALOG = "/search/dialog.jsp";
    
    /**
     * Test-set pages.
     */
    public static final String VIEW_URL_TEST_LAB_DASHBOARD= "/testSets/dashboard.jsp";
    public static final String VIEW_URL_TEST_SET_DETAILS = "/testSets/details.jsp";
    
    /**
     * Test-instance details and preview pages.
     */
    public static final String VIEW_URL_TEST_INSTANCE_DETAILS= "/testInstances/testInstance.jsp";
    public static final String VIEW_URL_TEST_INSTANCE_SMALL_PREVIEW= "/testInstances/smallPreview.jsp";
       
    /**
     * Test-run details and preview pages.
     */
    public static final String VIEW_URL_TEST_RUN_DETAILS= "/testRuns/testRun.jsp";
    public static final String VIEW_URL_TEST_RUN_SMALL_PREVIEW= "/testRuns/smallPreview.jsp";
   
    /**
     * Run-step details and preview pages.
     */
    public static final String VIEW_URL_RUN_STEP_DETAILS= "/runSteps/runStep.jsp";
    public static final String VIEW_URL_RUN_STEP_SMALL_PREVIEW= "/runSteps/smallPreview.jsp";
    
    /**
     * Test plan dashboard and project configuration pages.
     */
    public static final String VIEW_URL_TEST_PLANS_DASHBOARD= "/testPlans/dashboard.jsp";
    public static final String VIEW_URL_PROJECT_CONFIG= "/projects/config.jsp";
    
    /**
     * Requirement dialog page.
     */
    public static final String VIEW_URL_REQUIREMENT_DIALOG= "/rm/requirementDialog.jsp";
    
    /**
     * Dashboard pages for the requirement and change-management areas, the latter on the
     * next-but-one line.
     */
    public static final String VIEW_URL_RM_DASHBOARDS= "/rm/dashboards.jsp";
    
    public static final String VIEW_URL_CM_DASHBOARDS= "/cm/dashboards.jsp";
            
    /**
     * Same path as VIEW_URL_DEFECT_DETAILS.
     */
    public static final String VIEW_URL_DEFECTS_DETAILS= "/defects/defect.jsp";
        
    // start of service urls
    

    
    public static final String SERVICE_REQUIREMENTS_FROM_COLLECTION= "requirementsFromCollection";
    /**
     * Service names are bare identifiers with no slash or extension, unlike the view paths above.
     */
    public static final String SERVICE_TEST_SET_LINKS= "testSetLinks";
    public static final String SERVICE_RECENT_TEST_SETS= "recentTestSets";
    /**
     * Requirement links service name.
     */
    public static final String SERVICE_REQUIREMENT_LINKS= "requirementLinks";
    public static final String SERVICE_RECENT_TEST_FOLDERS= "recentTestFolders";
    public static final String SERVICE_RECENT_REQUIREMENT_COLLECTIONS= "recentRequirementCollections";
    /**
     * Requirement-related service names.
     */
    public static final String SERVICE_RECENT_REQUIREMENTS= "recentRequirements";
    public static final String SERVICE_MY_REQUIREMENTS= "myRequirements";
    /**
     * Child-folder service names.
     */
    public static final String SERVICE_CHILD_TEST_FOLDERS= "childTestFolders";
    public static final String SERVICE_CHILD_REQUIREMENT_FOLDERS= "childRequirementFolders";
    public static final String SERVICE_RECENT_TEST_CASES= "recentTestCases";
    /**
     * Run and test case service names.
     */
    public static final String SERVICE_RECENT_RUNS= "recentRuns";
    public static final String SERVICE_MY_RUNS= "myRuns";
    public static final String SERVICE_MY_TEST_CASES= "myTestCases";
    
    /**
     * The text sent or matched is "predefinedFilter". Any comparison uses this value, not the
     * constant's name.
     */
    public static final String SERVICE_REDEFINED_FILTER = "predefinedFilter";
    /**
     * Defect service names.
     */
    public static final String SERVICE_MY_DEFECTS= "myDefects";
    public static final String SERVICE_RECENT_DEFECTS= "recentDefects";
    public static final String SERVICE_UNASSIGNED_DEFECTS = "unassignedDefects";
        
    /**
     * "dashboards" and "dashboard" differ by one trailing character. Code that compares service
     * names has to match them exactly.
     */
    public static final String SERVICE_DASHBOARDS= "dashboards";
    public static final String SERVICE_DASHBOARD= "dashboard";



}
