/*
 * Collects the shared string constants for one REST client: URL path segments and entity names,
 * display labels, MIME types, HTTP header names, cookie and realm tokens for sign-in, XML element
 * and field names, version-control and lock states, audit and resource-descriptor terms, and
 * defect statuses. As a field-only interface it holds no state and needs no call order; each field
 * is implicitly public static final. Every value is a compile-time constant String, so javac
 * copies it into each class that reads it, and changing a value here needs those classes
 * recompiled too. Many values repeat under different names ("Name" alone appears under five), so
 * editing one constant leaves its twins unchanged.
 */
package com.ibm.oslc.qm.adapter.hpqc.manager.data;

public interface IHPConstants {


	/**
	 * HP REST API
	 */

	final static String REST_CONTEXT = "rest";
	/**
	 * None of these segments holds a slash, so any URL is formed by joining them with separators.
	 * The plural values (tests, runs, defects) name collections, while the ENTITY_NAME constants
	 * below hold the singular forms.
	 */
	final static String DOMAINS_URL = "domains";
	final static String ATTACHMENTS = "attachments";
	final static String PROJECTS = "projects";
	final static String DEFECTS = "defects";
	/**
	 * DEFECT_LINKS and HP_TERM_DEFECT_LINKS hold the same text, as do REQUIREMENT and
	 * REQUIREMENT_ENTITY_NAME; they are separate constants, so changing one does not change the
	 * other.
	 */
	final static String DEFECT_LINKS = "defect-links";
	final static String REQUIREMENTS = "requirements";
	final static String REQUIREMENT = "requirement";
	final static String TEST_FOLDERS = "test-folders";
	final static String TEST_SETS = "test-sets";
	final static String TEST_SET_FOLDERS = "test-set-folders";
	final static String TEST_INSTANCES = "test-instances";
	/**
	 * The value is "runs", not "test-runs", so a search for where this segment is used should
	 * match on the value as well as the name.
	 */
	final static String TEST_RUNS = "runs";
	final static String RUN_STEPS = "run-steps";
	final static String ASSETS_RELATIONS = "assets-relations";
	final static String TESTS = "tests";
	final static String TEST_CONFIGS = "test-configs";
	final static String USERS = "users";

	final static String IS_AUTHENTICATED = "is-authenticated";
	// session
	final static String SITE_SESSION_URL = "site-session";
	final static String AUTHENTICATION_POINT = "authentication-point";
	final static String AUTHENTICATE = "authenticate";
	final static String LOCK = "lock";
	final static String CUSTOMIZATION = "customization";
	final static String FAVORITES = "favorites";
	/**
	 * ENTITIES is lower-case "entities" while HP_TERM_ENTITIES is "Entities"; String.equals is
	 * case-sensitive, so one cannot stand in for the other.
	 */
	final static String ENTITIES = "entities";
	/**
	 * Each ENTITY_NAME value is the singular of a collection segment above: "test" beside TESTS
	 * "tests", and "run" beside TEST_RUNS "runs". Several of them equal an HP_TERM_ATT_ value,
	 * such as "run-step" and "test-instance".
	 */
	final static String TEST_ENTITY_NAME = "test";
	final static String TEST_SET_ENTITY_NAME = "test-set";
	final static String TEST_INSTANCE_ENTITY_NAME = "test-instance";
	final static String TEST_RUN_ENTITY_NAME = "run";
	final static String REQUIREMENT_ENTITY_NAME = "requirement";
	final static String RUN_STEP_ENTITY_NAME = "run-step";
	final static String DEFECT_ENTITY_NAME = "defect";

	final static String FIELDS_COLLECTION = "fields";
	final static String LISTS_COLLECTION = "lists";
	final static String TYPES_COLLECTION = "types";
	final static String PERMISSIONS = "permissions";
	final static String LOGOUT = "logout";

	/**
	 * HP Labels
	 */

	final static String REQUIREMENT_LABEL = "Requirement";
	/**
	 * Labels hold spaces and capitals ("Test Case"), so they are display text and cannot be used
	 * as path segments or field names.
	 */
	final static String TEST_CASE_LABEL = "Test Case";
	final static String TEST_FOLDER_LABEL = "Test Folder";
	final static String TEST_SET_LABEL = "Test Set";
	final static String TEST_SET_FOLDER_LABEL = "Test Set Folder";
	final static String TEST_INSTANCE_LABEL = "Test Instance";
	final static String RUN_LABEL = "Run";
	final static String RUN_STEP_LABEL = "Run Step";
	final static String DEFECT_LABEL = "Defect";

	/**
	 * HTTP CONTENT-TYPE
	 */

	final static String OSLC_LINKS_FILE_NAME = "oslclinks.xml";
	/**
	 * CT_APP_XML_UTF_8 is CT_APP_XML with a charset parameter added. An exact equals test against
	 * a Content-Type value that carries the parameter matches only this constant, not CT_APP_XML.
	 */
	final static String CT_APP_XML_UTF_8 = "application/xml; charset=utf-8";
	final static String CT_APP_XML = "application/xml";
	final static String CT_APP_RDF_XML = "application/rdf+xml";
	/**
	 * OSLC_LINKS_FILE_NAME "oslclinks.xml" and HP_LINKS_ATTACHMENTS_FILENAME "oslcLinks.xml"
	 * differ only in the case of one letter, so case-sensitive comparisons treat them as two
	 * different names.
	 */
	final static String CT_APP_OCTET_STREAM = "application/octet-stream";

	/**
	 * HTTP HEADER
	 */

	final static String HEADER_KEY_WWW_AUTH = "WWW-Authenticate";
	/**
	 * HTTP header field names are case-insensitive, while String.equals is not. A lookup that
	 * compares names exactly depends on the peer using this same capitalization.
	 */
	final static String HEADER_AUTHORIZATION = "Authorization";
	final static String HEADER_KEY_SET_COOKIE = "Set-Cookie";
	/**
	 * Set-Cookie is the response header that carries cookies from the server; Cookie is the
	 * request header that sends them back.
	 */
	final static String HEADER_COOKIE = "Cookie";

	/**
	 * HP AUTHORIZATION
	 */

	// Authorization types
	final static String AUTHORIZATION_TYPE_OAUTH = "OAuth";

	// Authorization
	final static String LWSO_REALM_PREFIX = "LWSSO realm=\"";
	/**
	 * LWSSO_COOKIE_KEY_PREFIX is exactly this key followed by =" and so matches the start of a
	 * quoted cookie value. LWSO_REALM_PREFIX also ends in an opening quote, which leaves the
	 * closing quote as part of the text that follows.
	 */
	final static String HP_TERM_LWSSO_COOKIE_KEY = "LWSSO_COOKIE_KEY";
	final static String LWSSO_COOKIE_KEY_PREFIX = "LWSSO_COOKIE_KEY=\"";
	final static String HP_TERM_QCSession = "QCSession";
	final static String JSESSIONID_COOKIE = "JSESSIONID";
	/**
	 * LOCATION is lower-case "location"; since HTTP header names ignore case, an exact string
	 * match against a header written "Location" would fail.
	 */
	final static String LOCATION = "location";

	/**
	 * HP_NS
	 */

	final static String HP_NS_XMLSCHEMA_INSTANCE = "http://www.w3.org/2001/XMLSchema-instance";
	/**
	 * These are the W3C XML Schema namespace URIs. The instance namespace is the one that carries
	 * attributes such as xsi:type and xsi:nil.
	 */
	final static String HP_NS_XMLSCHEMA = "http://www.w3.org/2001/XMLSchema";

	/**
	 * HP links files
	 */

	final static String HP_LINKS_ATTACHMENTS_FILENAME = "oslcLinks.xml";

	final static String HP_LINKS_URL_ATTACHMENT = "urlAttachment";
	/**
	 * Exception CODE
	 */
	final static String HP_EXCEPTION_CODE_NOT_FOUND = "qccore.entity-not-found";
	/**
	 * Each is a full code string, so an equals test matches exactly one code; all three share the
	 * "qccore." prefix.
	 */
	final static String HP_EXCEPTION_FORBIDDEN = "qccore.operation-forbidden";
	final static String HP_EXCEPTION_GENERAL_ERROR = "qccore.general-error";

	/**
	 * HP_TERM
	 */
	final static String HP_TERM_AUTHENTICATION_INFO = "AuthenticationInfo";
	/**
	 * HP_TERM_CREATION_TIME duplicates HP_TERM_ATT_CREATION_TIME, and HP_TERM_OWNER duplicates
	 * HP_TERM_ATT_OWNER. Both pairs hold lower-case hyphenated text, unlike the capitalized terms
	 * around them.
	 */
	final static String HP_TERM_CREATION_TIME = "creation-time";
	final static String HP_TERM_DOMAINS = "Domains";
	final static String HP_TERM_DOMAIN = "Domain";
	final static String HP_TERM_DEFECT_LINK = "defect-link";
	final static String HP_TERM_DEFECT_LINKS = "defect-links";
	final static String HP_TERM_COMMENT = "comment";
	final static String HP_TERM_FIRST_ENDPOINT_ID = "first-endpoint-id";
	final static String HP_TERM_ID = "Id";
	final static String HP_TERM_LINK = "Link";
	final static String HP_TERM_LINKS = "Links";
	final static String HP_TERM_CHILDREN = "children";
	final static String HP_TERM_CHILD = "Child";
	final static String HP_TERM_EXCEPTION_PROPERTIES = "ExceptionProperties";
	final static String HP_TERM_OWNER = "owner";
	final static String HP_TERM_PROJECTS = "Projects";
	final static String HP_TERM_PROJECT = "Project";
	final static String HP_TERM_QC_REST_EXCEPTION = "QCRestException";
	final static String HP_TERM_NAME = "Name";
	final static String HP_TERM_ENTITIES = "Entities";
	final static String HP_TERM_TOTAL_RESULTS = "TotalResults";
	final static String HP_TERM_ENTITY = "Entity";
	final static String HP_TERM_TITLE = "Title";
	/**
	 * HP_TERM_TYPE "Type" and HP_TERM_TYPE_CUSTOMIZATION_PROPERTY "type" differ only in case, and
	 * the lower-case one equals HP_TERM_ATT_TYPE.
	 */
	final static String HP_TERM_TYPE = "Type";
	final static String HP_TERM_TYPE_CUSTOMIZATION_PROPERTY = "type";

	/**
	 * HP_ATTRIBUTE
	 */
	final static String HP_TERM_FIELDS = "Fields";
	/**
	 * Many terms come in plural and singular pairs (Fields/Field, Lists/List, Items/Item,
	 * Favorites/Favorite, Actions/Action), the plural naming a container and the singular its
	 * repeated child.
	 */
	final static String HP_TERM_FIELD = "Field";
	final static String HP_TERM_WHERE_FIELD = "WhereField";
	final static String HP_TERM_STACK_TRACE = "StackTrace";
	final static String HP_TERM_SECOND_ENDPOINT_ID = "second-endpoint-id";
	final static String HP_TERM_SECOND_ENDPOINT_NAME = "second-endpoint-name";
	final static String HP_TERM_SECOND_ENDPOINT_STATUS = "second-endpoint-status";
	final static String HP_TERM_SECOND_ENDPOINT_TYPE = "second-endpoint-type";
	final static String HP_TERM_LINKED_DEFECT_LINK = "linked-defect-link";
	final static String HP_TERM_CONNECTED_TO_REQUIREMENT = "connected-to-requirement";
	final static String HP_TERM_VALUE = "Value";
	/**
	 * HP_TERM_VALUE "Value" and HP_ATTRIBUTE_VALUE "value" differ only in case, so each must be
	 * chosen by exact spelling.
	 */
	final static String HP_ATTRIBUTE_VALUE = "value";
	final static String HP_ATTRIBUTE_LOGICAL_NAME = "logicalName";
	final static String HP_TERM_FAVORITES = "Favorites";
	final static String HP_TERM_FAVORITE = "Favorite";
	final static String HP_TERM_REFERENCE_VALUE = "ReferenceValue";
	final static String HP_TERM_FILTER = "Filter";
	final static String HP_TERM_USERNAME = "Username";
	final static String HP_TERM_WHERE = "Where";
	final static String HP_TERM_LISTS = "Lists";
	final static String HP_TERM_LIST = "List";
	final static String HP_TERM_ITEMS = "Items";
	final static String HP_TERM_ITEM = "Item";
	final static String HP_TERM_PERMISSIONS = "Permissions";
	final static String HP_TERM_CREATE = "Create";
	final static String HP_TERM_MODIFY = "Modify";
	final static String HP_TERM_DELETE = "Delete";
	final static String HP_TERM_ACTIONS = "Actions";
	final static String HP_TERM_ACTION = "Action";
	final static String HP_TERM_OPERATION = "Operation";
	/**
	 * HP_TERM_YES and HP_TERM_NO are mixed-case "Yes" and "No", while VC_YES and VC_NO below are
	 * upper-case "YES" and "NO". An equals check with one pair never matches text written in the
	 * other.
	 */
	final static String HP_TERM_YES = "Yes";
	final static String HP_TERM_NO = "No";
	final static String HP_TERM_OWNER_ONLY = "OwnerOnly";
	final static String HP_TERM_SORT = "Sort";
	final static String HP_TERM_DIRECTION = "Direction";
	/**
	 * Sort directions are the upper-case words ASC and DESC.
	 */
	final static String HP_TERM_DIRECTION_ASC = "ASC";
	final static String HP_TERM_DIRECTION_DESC = "DESC";
	final static String HP_TERM_ATT_TEST = "test";
	final static String HP_TERM_ATT_TEST_FOLDER = "test-folder";
	final static String HP_TERM_ATT_TEST_ID = "test-id";
	final static String HP_TERM_ATT_TEST_INSTANCE = "test-instance";
	final static String HP_TERM_ATT_RUN = "run";
	final static String HP_TERM_ATT_RUN_STEP = "run-step";

	/**
	 * From here the HP_TERM_ATT_ values are lower-case hyphenated field names. Some repeat
	 * constants elsewhere: HP_TERM_ATT_ID and HP_FIELD_ID are both "id", and
	 * HP_TERM_ATT_LAST_MODIFIED and HP_FIELD_LAST_MODIFIED are both "last-modified".
	 */
	final static String HP_TERM_ATT_NAME = "name";
	final static String HP_TERM_ATT_REQ_COMMENT = "req-comment";
	final static String HP_TERM_ATT_ID = "id";
	final static String HP_TERM_ATT_LABEL = "label";
	final static String HP_TERM_ATT_TYPE = "type";
	final static String HP_TERM_ATT_TYPE_ID = "type-id";
	final static String HP_TERM_ATT_DESCRIPTION = "description";
	final static String HP_TERM_ATT_CREATION_TIME = "creation-time";
	final static String HP_TERM_ATT_CLOSING_DATE = "closing-date";
	final static String HP_TERM_ATT_STATUS = "status";
	final static String HP_TERM_ATT_OWNER = "owner";
	final static String HP_TERM_ATT_LAST_MODIFIED = "last-modified";
	final static String HP_TERM_ATT_COMMENTS = "comments";
	final static String HP_TERM_ATT_LINK = "link";
	final static String HP_TERM_ATT_PARENT_ID = "parent-id";
	final static String HP_TERM_ATT_RESOURCE = "resource";
	final static String HP_TERM_ATT_SUBTYPE_ID = "subtype-id";
	final static String HP_TERM_ATT_DETECTED_BY = "detected-by";
	final static String HP_TERM_ATT_SEVERITY = "severity";
	final static String HP_TERM_ATT_PRIORITY = "priority";
	final static String HP_TERM_ATT_ACTUAL_TESTER = "actual-tester";
	final static String HP_TERM_ATT_TEST_ORDER = "test-order";
	final static String HP_TERM_ATT_STEP_ORDER = "step-order";
	final static String HP_TERM_ATT_EXPECTED = "expected";
	final static String HP_TERM_ATT_ACTUAL = "actual";
	final static String HP_TERM_ATT_DEV_COMMENTS = "dev-comments";
	final static String HP_TERM_ATT_DRAFT = "draft";
	final static String HP_TERM_ATT_DURATION = "duration";
	final static String HP_TERM_ATT_HOST = "host";
	final static String HP_TERM_ATT_TEST_CONFIG_ID = "test-config-id";
	final static String HP_TERM_ATT_PINNED_BASELINE = "pinned-baseline";
	final static String HP_TERM_ATT_STATE = "state";
	final static String HP_TERM_ATT_RUN_VER_STAMP = "run-ver-stamp";
	final static String HP_TERM_ATT_OS_NAME = "os-name";
	/**
	 * The value is the short form "os-sp", so the constant's name is longer than the field text it
	 * holds.
	 */
	final static String HP_TERM_ATT_OS_SERVICE_PACK = "os-sp";
	final static String HP_TERM_ATT_OS_CONFIG = "os-config";
	final static String HP_TERM_ATT_OS_BUILD = "os-build";
	final static String HP_TERM_ATT_CYCLE_ID = "cycle-id";
	/**
	 * HP_TERM_ATT_CYCLE_ID "cycle-id" and this "testcycl-id" are different fields; this value has
	 * no hyphen between "test" and "cycl".
	 */
	final static String HP_TERM_ATT_TEST_CYCLE_ID = "testcycl-id";
	final static String HP_TERM_ATT_CYCLE_NAME = "cycle-name";
	final static String HP_TERM_ATT_ASSIGN_RCYC = "assign-rcyc";
	final static String HP_TERM_ATT_REQ_PRIORITY = "req-priority";
	final static String HP_TERM_ATT_REQ_RICH_CONTENT = "req-rich-content";
	final static String HP_TERM_ATT_TARGET_REL = "target-rel";
	final static String HP_TERM_ATT_TARGET_CYCLE = "target-rcyc";
	/**
	 * "KeepHierarchical" is the only capitalized value in this run of lower-case field names.
	 */
	final static String HP_TERM_ATT_KEEP_HIERARCHICAL = "KeepHierarchical";
	final static String HP_TERM_ATT_HIERARCHICAL_PATH = "hierarchical-path";
	final static String HP_TERM_ATT_DEFECT = "defect";
	final static String HP_TERM_ATT_EXEC_DATE = "exec-date";
	final static String HP_TERM_ATT_EXEC_TIME = "exec-time";
	/**
	 * exec-date/exec-time and execution-date/execution-time are two separate pairs of field names,
	 * not aliases of each other.
	 */
	final static String HP_TERM_ATT_EXECUTION_DATE = "execution-date";
	final static String HP_TERM_ATT_EXECUTION_TIME = "execution-time";

	/**
	 * "Label" and "Name" here equal HP_TERM_RESOURCE_LABEL, HP_ATT_AUDIT_LABEL,
	 * HP_TERM_RESOURCE_NAME and others, so a change to one must be repeated on each twin that
	 * should follow it.
	 */
	final static String HP_TERM_ATT_FIELD_DEFINITION_LABEL = "Label";
	final static String HP_TERM_ATT_FIELD_DEFINITION_NAME = "Name";
	final static String HP_TERM_ATT_PHYSICAL_NAME = "PhysicalName";
	final static String HP_TERM_ACTIVE = "Active";
	final static String HP_TERM_EDITABLE = "Editable";
	final static String HP_TERM_SIZE = "Size";
	final static String HP_TERM_FILTERABLE = "Filterable";
	final static String HP_TERM_GROUPABLE = "Groupable";
	final static String HP_TERM_HISTORY = "History";
	final static String HP_TERM_SUPPORTS_MULTIVALUE = "SupportsMultivalue";
	final static String HP_TERM_REQUIRED = "Required";
	final static String HP_TERM_SYSTEM = "System";
	final static String HP_TERM_VERIFY = "Verify";
	/**
	 * The value is lower-case "true", the same text Boolean.toString(true) returns.
	 * Boolean.parseBoolean ignores case, so parsing also accepts "True".
	 */
	final static String HP_VALUE_TRUE = "true";
	final static String HP_TERM_VIRTUAL = "Virtual";

	/**
	 * HP_TYPE_USER_LIST and HP_TYPE_STRING are type names, not field names.
	 */
	final static String HP_TYPE_USER_LIST = "UsersList";
	final static String HP_TYPE_STRING = "String";
	final static String HP_TERM_LIST_ID = "List-Id";
	final static String HP_TERM_USERS = "Users";
	final static String HP_TERM_USER = "User";
	/**
	 * HP_TERM_ATT_USER_NAME is "Name", the same as HP_TERM_NAME, while HP_TERM_ATT_NAME is
	 * lower-case "name".
	 */
	final static String HP_TERM_ATT_USER_NAME = "Name";
	final static String HP_TERM_ATT_USER_FULL_NAME = "FullName";
	final static String HP_TERM_EMAIL = "email";
	final static String HP_TERM_PHONE = "phone";
	final static String HP_TERM_DESCRIPTION = "description";
	final static String HP_TERM_USER_AVATAR_CACHE = "userAvatarCache";
	final static String HP_TERM_USER_ACTIVE = "UserActive";

	/**
	 * Read as a java.text.SimpleDateFormat or DateTimeFormatter pattern, MM is month and mm is
	 * minutes, and HH is the hour from 00 to 23. Swapping MM and mm, or HH and hh, changes the
	 * parsed value without any error.
	 */
	final static String DATE_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/**
	 * HP REQ FOLDER ID
	 */
	final static String HP_TERM_DEFAULT_REQ_TYPE_ID = "0"; // default requirement
															// type-id in qc
	final static String HP_TERM_REQ_FOLDER_TYPE_ID = "1"; // Requirement-Folder

	/**
	 * VERSION CONTROL
	 */

	final static String VC_ISCHECKEDOUT = "ISCHECKEDOUT";
	final static String VC_ISLOCKED = "ISLOCKED";
	final static String VC_EXISTINVCS = "EXISTINVCS";
	/**
	 * VC_VERSIONNUM holds "VC_VERSION_NUMBER", while the constant named VC_VERSION_NUMBER holds
	 * "vc-version-number". The two are unrelated values, so pick by value, not by name.
	 */
	final static String VC_VERSIONNUM = "VC_VERSION_NUMBER";
	final static String VC_USER = "VC_USER_NAME";
	final static String VC_YES = "YES";
	final static String VC_NO = "NO";
	final static String VC_TEST_VCS_INFO = "test-vcs-info";
	final static String VC_CHECKOUT_USER_NAME = "check-out-user-name";
	/**
	 * This value is a full XML fragment: a VersionParameters root around a Comment element. Any
	 * edit to the comment text must keep it well-formed, with characters such as < and & escaped.
	 */
	final static String VC_DEFAULT_CHECKOUT_COMMENT = "<VersionParameters><Comment>IBM Rational OSLC adapter for HPALM checking out resource</Comment></VersionParameters>";
	final static String CHECKOUT = "check-out";
	final static String CHECKIN = "check-in";
	final static String UNDO_CHECKOUT = "undo-check-out";
	final static String VERSIONS = "versions";
	final static String VC_VERSION_NUMBER = "vc-version-number";
	final static String VC_STATUS = "vc-status";
	final static String VC_COMMENT = "vc-comment";
	/**
	 * Version statuses use underscores and mixed case (Checked_In), while the lock statuses below
	 * are all upper-case (LOCKED_BY_ME). These are separate vocabularies.
	 */
	final static String VC_STATUS_CHECKEDIN = "Checked_In";
	final static String VC_STATUS_CHECKEDOUT = "Checked_Out";
	final static String VC_STATUS_READONLY = "Read_Only";
	final static String VC_LOCK_STATUS_ENTITY = "LockStatusEntity";
	final static String VC_LOCK_STATUS = "LockStatus";
	final static String VC_LOCKED_BY_ME = "LockedByMe";
	final static String VC_LOCK_USER = "LockUser";
	final static String VC_LOCK_STATUS_UNLOCKED = "UNLOCKED";
	final static String VC_LOCK_STATUS_LOCKED_BY_ME = "LOCKED_BY_ME";
	final static String VC_LOCK_STATUS_LOCKED_BY_OTHER = "LOCKED_BY_OTHER";

	/**
	 * HP AUDIT
	 */
	final static String HP_TERM_AUDIT_AUDITS = "Audits";
	final static String HP_TERM_AUDIT_AUDIT = "Audit";
	/**
	 * HP_TERM_AUDIT_ID "Id" equals HP_TERM_ID, HP_TERM_AUDIT_USER equals HP_TERM_USER, and
	 * HP_ATT_AUDIT_TOTAL_RESULTS equals HP_TERM_TOTAL_RESULTS.
	 */
	final static String HP_TERM_AUDIT_ID = "Id";
	final static String HP_TERM_AUDIT_ACTION = "Action";
	final static String HP_TERM_AUDIT_PARENT_ID = "ParentId";
	final static String HP_TERM_AUDIT_PARENT_TYPE = "ParentType";
	final static String HP_TERM_AUDIT_TIME = "Time";
	final static String HP_TERM_AUDIT_USER = "User";
	final static String HP_TERM_AUDIT_PROPERTIES = "Properties";
	final static String HP_TERM_AUDIT_PROPERTY = "Property";
	final static String HP_TERM_AUDIT_NEW_VALUE = "NewValue";
	final static String HP_TERM_AUDIT_OLD_VALUE = "OldValue";
	final static String HP_ATT_AUDIT_TOTAL_RESULTS = "TotalResults";

	final static String HP_ATT_AUDIT_LABEL = "Label";
	final static String HP_ATT_AUDIT_NAME = "Name";

	/**
	 * HP ENTITY RESOURCE DESCRIPTORS
	 */
	final static String HP_TERM_ENTITY_DESCRIPTORS = "EntityDescriptors";
	final static String HP_TERM_ENTITY_DESCRIPTOR = "EntityDescriptor";
	/**
	 * The value "EntityResourceDescriptors" includes "Entity", which the constant's name leaves
	 * out.
	 */
	final static String HP_TERM_RESOURCE_DESCRIPTORS = "EntityResourceDescriptors";
	final static String HP_TERM_RESOURCE_DESCRIPTOR = "EntityResourceDescriptor";
	final static String HP_TERM_RESOURCE_TABLE = "Table";

	final static String HP_TERM_RESOURCE_NAME = "Name";
	final static String HP_TERM_RESOURCE_LABEL = "Label";
	final static String HP_TERM_RESOURCE_SUPPORTS_HISTORY = "SupportsHistory";
	final static String HP_TERM_RESOURCE_SUPPORTS_ATTACHMENT = "SupportsAttachment";
	final static String HP_TERM_RESOURCE_SUPPORTS_LOCK = "SupportsLock";
	final static String HP_TERM_RESOURCE_SUPPORTS_GROUPING = "SupportsGrouping";
	final static String HP_TERM_RESOURCE_SUPPORTS_MAILING = "SupportsMailing";
	final static String HP_TERM_RESOURCE_SUPPORTS_MULTIVALUE = "SupportsMultiValue";
	final static String HP_TERM_RESOURCE_SUPPORTS_WORKFLOW = "SupportsWorkflow";
	final static String HP_TERM_RESOURCE_SUPPORTS_DATAFILTER = "SupportsDataHidingFilter";
	final static String HP_TERM_RESOURCE_SUPPORTS_VC = "SupportsVC";
	final static String HP_TERM_RESOURCE_SUPPORTS_SUBTYPES = "SupportsSubtypes";
	final static String HP_TERM_RESOURCE_SUPPORTS_COPYING = "SupportsCopying";
	final static String HP_TERM_RESOURCE_SUPPORTS_STORAGE = "SupportsStorage";
	final static String HP_TERM_RESOURCE_IS_SITE_ENTITY = "IsSiteEntity";
	final static String HP_TERM_RESOURCE_IS_FIRST_LEVEL_RESOURCE = "IsFirstLevelResource";
	final static String HP_TERM_RESOURCE_IS_SECOND_LEVEL_RESOURCE = "IsSecondLevelResource";
	/**
	 * HP_TERM_RESOURCE_SECOND_LEVEL_RESOURCES and HP_ATT_RESOURCE_SECOND_LEVEL_RESOURCES hold the
	 * identical text "SecondLevelResources".
	 */
	final static String HP_TERM_RESOURCE_SECOND_LEVEL_RESOURCES = "SecondLevelResources";
	final static String HP_TERM_RESOURCE_EXTENSION_NAME = "ExtensionName";
	final static String HP_TERM_RESOURCE_HIERARCHICAL_ROOT_ID = "HierarchicalRootId";
	final static String HP_TERM_RESOURCE_ATTRIBUTES = "Attributes";
	final static String HP_TERM_RESOURCE_ATTRIBUTE = "Attribute";

	final static String HP_ATT_RESOURCE_SUBTYPE_FIELD_NAME = "subTypeFieldName";
	final static String HP_ATT_RESOURCE_COLLECTION_NAME = "collectionName";
	final static String HP_ATT_RESOURCE_SECOND_LEVEL_RESOURCES = "SecondLevelResources";
	final static String HP_ATT_RESOURCE_BASE_URL = "baseUrl";
	final static String HP_ATT_RESOURCE_PARENT_ENTITY = "parentEntity";
	/**
	 * These four values pair a lower-case "supports" with an upper-case HTTP method name (DELETE,
	 * PUT, GET, POST), so they match only that exact mixed casing.
	 */
	final static String HP_ATT_RESOURCE_SUPPORTS_DELETE = "supportsDELETE";
	final static String HP_ATT_RESOURCE_SUPPORTS_PUT = "supportsPUT";
	final static String HP_ATT_RESOURCE_SUPPORTS_GET = "supportsGET";
	final static String HP_ATT_RESOURCE_SUPPORTS_POST = "supportsPOST";
	final static String HP_ATT_RESOURCE_URL = "url";
	final static String HP_ATT_RESOURCE_NAME = "name";
	final static String HP_ATT_RESOURCE_REPORTABLE_ROOT = "reportableRoot";
	final static String HP_ATT_RESOURCE_REPORTABLE = "reportable";
	/**
	 * FIELD NAMES
	 */
	final static String HP_FIELD_ID = "id";
	final static String HP_FIELD_LAST_MODIFIED = "last-modified";

	/**
	 * DEFECT STATUS
	 */

	final static String HP_DEFECT_STATUS_CLOSED = "Closed";
	/**
	 * Defect statuses are capitalized single words, and an equals test matches only that exact
	 * capitalization ("Closed", not "closed").
	 */
	final static String HP_DEFECT_STATUS_FIXED = "Fixed";
	final static String HP_DEFECT_STATUS_NEW = "New";
	final static String HP_DEFECT_STATUS_OPEN = "Open";
	final static String HP_DEFECT_STATUS_REJECTED = "Rejected";
	final static String HP_DEFECT_STATUS_REOPEN = "Reopen";

	/**
	 * Version information
	 */

	final static String HP_TERM_SERVER_PROPERTIES = "ServerProperties";
	/**
	 * ProductEditionName and ProductEditionDisplayName are sibling terms of ServerProperties, and
	 * neither is a prefix of the other.
	 */
	final static String HP_TERM_PRODUCT_EDITION_NAME = "ProductEditionName";
	final static String HP_TERM_PRODUCT_EDITION_DISPLAY_NAME = "ProductEditionDisplayName";

	/**
	 * HttpSession attribute
	 */
	final static String HP_SESSION_SSO_ATTRIBUTE = "com.ibm.oslc.qc.client.session.sso";

}
