/*
 * Serves one fixed resource shape for test plans at shapes/testPlan, in XML, RDF/XML or JSON
 * depending on the requested media type. All three GET handlers get the shape from
 * getTestPlanShape, which builds it once into a static field and returns that cached object on
 * every later call. Building appends a fixed series of property descriptions. Each one is made by
 * a narrow createProperty overload that fills the unused attributes with null and hands off to the
 * full overload. The about URL and the Messages titles are fixed at first build, so later requests
 * reuse them unchanged.
 */
package com.ibm.oslc.qm.adapter.hpqc.services;

import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.AllowedValues;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.Person;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.Property;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.Resource;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ResourceShape;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServerException;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServiceException;
import com.ibm.oslc.qm.adapter.hpqc.services.qm.QMServiceProviderService;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBException;

@Path("/shapes")
public class ShapesService extends ServiceBase {

    /**
     * Shared by every instance and request. It stays null until the first successful build and is
     * assigned only inside the synchronized buildTestPlanShape.
     */
    private static ResourceShape TEST_PLAN_SHAPE = null;

    @GET
    @Path("testPlan")
    @Produces({
            MediaType.APPLICATION_XML, MediaType.TEXT_XML
    })
    public Response getTestPlanShapeXML(@Context HttpServletResponse httpResponse) throws ServiceException,
            JAXBException, IOException, URISyntaxException, ServerException {
        ResourceShape shape = getTestPlanShape();
        Resource<ResourceShape> resource = new Resource<ResourceShape>(shape);
        // The charset suffix is added here, so the media type passed on reads
        // "application/xml;charset=UTF-8".
        return handleGETXML(MediaType.APPLICATION_XML + ";charset=UTF-8", httpResponse, resource);
    }

    /**
     * The RDF variant goes through the same handleGETXML call as the XML one; only the content
     * type string passed differs.
     */
    @GET
    @Produces({
        "application/rdf+xml"
    })
    @Path("testPlan")
    public Response getTestPlanShapeRDF(@Context HttpServletResponse httpResponse) throws ServiceException,
            JAXBException, IOException, URISyntaxException, ServerException {
        ResourceShape shape = getTestPlanShape();
        Resource<ResourceShape> resource = new Resource<ResourceShape>(shape);
        return handleGETXML("application/rdf+xml" + ";charset=UTF-8", httpResponse, resource);
    }

    /**
     * The JSON variant passes no content type, unlike the two XML-based handlers.
     */
    @GET
    @Path("testPlan")
    @Produces({
            MediaType.APPLICATION_JSON, "text/json"
    })
    public Response getTestPlanShapeJSON(@Context HttpServletResponse httpResponse) throws ServiceException,
            JAXBException, IOException, URISyntaxException, ServerException {
        ResourceShape shape = getTestPlanShape();
        Resource<ResourceShape> resource = new Resource<ResourceShape>(shape);
        return handleGETJSON(httpResponse, resource);
    }

    /**
     * Returns the test plan shape, building it on first use.
     */
    public ResourceShape getTestPlanShape() throws ServiceException, ServerException {

        // This check runs without the lock, so a request that finds the shape already built skips
        // synchronization. The return value of buildTestPlanShape is ignored, and the field is
        // read again below.
        if (TEST_PLAN_SHAPE == null) {
            // The base URL comes from the current request, but only the thread that builds first
            // gets its URL into the shape's about value.
            buildTestPlanShape(getServicesBaseUrl());
        }

        return TEST_PLAN_SHAPE;
    }

    /**
     * Being static synchronized, it locks on the class. The second null check stops a rebuild when
     * two requests both saw null in getTestPlanShape and then queue on the lock.
     */
    private static synchronized ResourceShape buildTestPlanShape(String baseURL) {

        if (TEST_PLAN_SHAPE == null) {

            // The shape is assembled in a local variable and stored in the field only at the end.
            // If Messages or a builder throws, the field stays null and the next request tries the
            // build again.
            ResourceShape shape = new ResourceShape();

            // about
            shape.setAbout(baseURL + "shapes" + '/' + "testPlan");

            // title
            shape.setTitle("Test Plan");

            // properties
            shape.getDescribes().add(new Resource("http://open-services.net/ns/qm#TestPlan"));

            // Properties go onto the shape's property list in exactly this call order.
            addContributorProperty(shape);
            addCreatedProperty(shape);
            addCreatorProperty(shape);

            addDescriptionProperty(shape);
            addIdentifierProperty(shape);
            addModifiedProperty(shape);
            addTypeProperty(shape);
            addSubjectProperty(shape);
            addTitleProperty(shape);
            addInstanceShapeProperty(shape);
            addServiceProviderProperty(shape);
            addRelatedChangeRequestProperty(shape);
            addValidatesRequirementCollectionProperty(shape);

            TEST_PLAN_SHAPE = shape;
        }

        return TEST_PLAN_SHAPE;
    }

    //dc:identifier
    private static void addIdentifierProperty(ResourceShape shape) {

        // The Boolean in the seventh position selects the readOnly overload. No ranges are passed,
        // so the varargs array is empty (not null) and the range list ends up empty.
        Property<String> property = createProperty("identifier", OSLC_OCCURS_EXACTLY_ONE, new Resource<Object>(
                "http://purl.org/dc/terms/identifier"), OSLC_VALUE_TYPE_STRING, Messages
                .getString("Identifier.Title"),
                Messages.getString("Identifier.Description"), true, String.class);

        shape.getProperties().add(new Resource(property));
    }

    //dc:description
    private static void addDescriptionProperty(ResourceShape shape) {

        // Uses the overload without readOnly, so readOnly stays null rather than false. The value
        // type is an XML literal, while the Java type is String.
        Property<String> description = createProperty("description", OSLC_OCCURS_ZERO_OR_ONE, new Resource<Object>(
                "http://purl.org/dc/terms/description"), OSLC_VALUE_TYPE_XML_LITERAL, Messages
                .getString("Description.Title"), Messages.getString("Description.Description"), String.class);

        shape.getProperties().add(new Resource(description));
    }

    //dc:subject
    private static void addSubjectProperty(ResourceShape shape) {

        // A raw Class cast is needed because List.class cannot be typed as Class<List<String>>.
        Property<List<String>> description = createProperty("subject", OSLC_OCCURS_ZERO_OR_MANY, new Resource<Object>(
                "http://purl.org/dc/terms/subject"), OSLC_VALUE_TYPE_STRING, Messages
                .getString("Subject.Title"), Messages.getString("Subject.Description"), (Class)List.class);

        shape.getProperties().add(new Resource(description));
    }

    /**
     * Exactly one title is required, but readOnly is left null here, unlike identifier.
     */
    private static void addTitleProperty(ResourceShape shape) {

        Property<String> property = createProperty("title", OSLC_OCCURS_EXACTLY_ONE, new Resource<Object>(
                "http://purl.org/dc/terms/title"), OSLC_VALUE_TYPE_STRING, Messages
                .getString("Title.Title"),
                Messages.getString("Title.Description"), String.class);

        shape.getProperties().add(new Resource(property));
    }

    private static void addTypeProperty(ResourceShape shape) {
        // The seventh argument is a Resource, so the representation overload is chosen. Values are
        // sent as references, with no range restriction.
        Property<Resource<Object>> property = createProperty("type", OSLC_OCCURS_ZERO_OR_MANY, new Resource<Object>("http://www.w3.org/1999/02/22-rdf-syntax-ns#type"),
                OSLC_VALUE_TYPE_RESOURCE, Messages.getString("Type.Title"),
                Messages.getString("Type.Description"),
                OSLC_REPRESENTATION_REFERENCE,
                (Class)Resource.class);

        shape.getProperties().add(new Resource(property));
    }

    private static void addInstanceShapeProperty(ResourceShape shape) {

        // Uses the representation-and-readOnly overload, with one range limiting values to
        // ResourceShape resources.
        Property<Resource<ResourceShape>> property = createProperty("instanceShape", OSLC_OCCURS_ZERO_OR_ONE, new Resource<Object>(
                "http://open-services.net/ns/core#instanceShape"), OSLC_VALUE_TYPE_RESOURCE, Messages
                .getString("InstanceShape.Title"), Messages.getString("InstanceShape.Description"), OSLC_REPRESENTATION_REFERENCE, true,
                (Class)Resource.class, new Resource<Object>("http://open-services.net/ns/core#ResourceShape"));


        shape.getProperties().add(new Resource(property));
    }

    private static void addRelatedChangeRequestProperty(ResourceShape shape) {
        // Any number of referenced resources is allowed; no range is given, so the target type is
        // not constrained.
        Property<List<Resource<Object>>> property = createProperty("relatedChangeRequest", OSLC_OCCURS_ZERO_OR_MANY, new Resource<Object>(
                "http://open-services.net/ns/qm#relatedChangeRequest"), OSLC_VALUE_TYPE_RESOURCE,
                Messages.getString("ReleatedChangeRequest.Title"),
                Messages.getString("ReleatedChangeRequest.Description"),
                OSLC_REPRESENTATION_REFERENCE,
                (Class)List.class);

        shape.getProperties().add(new Resource(property));
    }

    private static void addValidatesRequirementCollectionProperty(ResourceShape shape) {
        Property<List<Resource<Object>>> property = createProperty("validatesRequirementCollection", OSLC_OCCURS_ZERO_OR_MANY, new Resource<Object>(
                "http://open-services.net/ns/qm#validatesRequirementCollection"), OSLC_VALUE_TYPE_RESOURCE,
                Messages.getString("ValidatesRequirementsCollection.Title"),
                Messages.getString("ValidatesRequirementsCollection.Description"),
                OSLC_REPRESENTATION_REFERENCE,
                (Class)List.class);

        shape.getProperties().add(new Resource(property));
    }

    private static void addServiceProviderProperty(ResourceShape shape) {
        // Marked read-only, with a range of ServiceProvider. The Java type is a raw List, although
        // each value is a single reference.
        Property<List<Resource<QMServiceProviderService>>> property = createProperty("serviceProvider", OSLC_OCCURS_ZERO_OR_MANY, new Resource<Object>(
                "http://open-services.net/ns/core#serviceProvider"), OSLC_VALUE_TYPE_RESOURCE, Messages
                .getString("ServiceProvider.Title"), Messages.getString("ServiceProvider.Description"), OSLC_REPRESENTATION_REFERENCE, true,
                (Class)List.class, new Resource<Object>("http://open-services.net/ns/core#ServiceProvider"));

        shape.getProperties().add(new Resource(property));
    }

    //dc:creator
    private static void addCreatorProperty(ResourceShape shape) {

        // The EITHER representation allows the person to be inlined or referenced; the range is
        // foaf Person and the value type allows any resource.
        Property<Resource<Person>> creator = createProperty("creator", OSLC_OCCURS_ZERO_OR_MANY, new Resource<Object>("http://purl.org/dc/terms/"
                + "creator"), OSLC_VALUE_TYPE_RESOURCE_ANY, Messages.getString("Contributor.Title"), Messages
                .getString("Contributor.Description"),
                OSLC_REPRESENTATION_EITHER, (Class)Resource.class, new Resource<Object>("http://xmlns.com/foaf/0.1/Person"));

        shape.getProperties().add(new Resource(creator));
    }

    private static void addCreatedProperty(ResourceShape shape) {

        // Read-only date-time values, held in Java as java.util.Date.
        Property<Date> created = createProperty("created", OSLC_OCCURS_ZERO_OR_ONE, new Resource<Object>("http://purl.org/dc/terms/created"),
                OSLC_VALUE_TYPE_DATE_TIME, Messages.getString("Created.Title"), Messages.getString("Created.Description"),
                true, Date.class);

        shape.getProperties().add(new Resource(created));
    }

    private static void addModifiedProperty(ResourceShape shape) {

        Property<Date> created = createProperty("modified", OSLC_OCCURS_ZERO_OR_ONE, new Resource<Object>("http://purl.org/dc/terms/modified"),
                OSLC_VALUE_TYPE_DATE_TIME, Messages.getString("Modified.Title"), Messages.getString("Modified.Description"),
                true, Date.class);

        shape.getProperties().add(new Resource(created));
    }

    //dc:contributor
    private static void addContributorProperty(ResourceShape shape) {

        // Same settings as the creator property apart from its name and predicate URI.
        Property<Resource<Person>> contributor = createProperty("contributor", OSLC_OCCURS_ZERO_OR_MANY, new Resource<Object>("http://purl.org/dc/terms/"
                + "contributor"), OSLC_VALUE_TYPE_RESOURCE_ANY, Messages.getString("Contributor.Title"), Messages
                .getString("Contributor.Description"),
                OSLC_REPRESENTATION_EITHER, (Class)Resource.class, new Resource<Object>("http://xmlns.com/foaf/0.1/Person"));

        shape.getProperties().add(new Resource(contributor));
    }

    /**
     * This is the first of four convenience overloads; each converts the varargs ranges to a list
     * and fills the remaining attributes with null. The null check only matters if a caller passes
     * an explicit null array. Arrays.asList gives a fixed-size view, which is only read later by
     * addAll.
     */
    private static <T> Property<T> createProperty(String name, Resource<Object> occurs, Resource<Object> propDef, Resource<Object> valueType, String title, String description, Class<T> javaType, Resource<Object>... ranges) {
        List<Resource<Object>> rangeList = new ArrayList<Resource<Object>>();
        if (ranges != null) {
            rangeList = Arrays.asList(ranges);
        }
        // Positionally this passes representation, valueShape, readOnly, hidden, memberProperty,
        // maxSize, defaultValue and allowedValues as null. No inline values are passed, so the
        // full overload receives an empty varargs array.
        return createProperty(name, occurs, propDef, valueType, title, description, null, null, rangeList, null, null, null, null, javaType, null, null);
    }

    /**
     * Java picks among the overloads by argument types: a Boolean after the description selects
     * this one, and a Resource selects the representation overload.
     */
    private static <T> Property<T> createProperty(String name, Resource<Object> occurs, Resource<Object> propDef, Resource<Object> valueType, String title, String description, Boolean readOnly, Class<T> javaType, Resource<Object>... ranges) {
        List<Resource<Object>> rangeList = new ArrayList<Resource<Object>>();
        if (ranges != null) {
            rangeList = Arrays.asList(ranges);
        }
        return createProperty(name, occurs, propDef, valueType, title, description, null, null, rangeList, readOnly, null, null, null, javaType, null, null);
    }

    private static <T> Property<T> createProperty(String name, Resource<Object> occurs, Resource<Object> propDef, Resource<Object> valueType, String title, String description, Resource<Object> representation, Class<T> javaType, Resource<Object>... ranges) {
        List<Resource<Object>> rangeList = new ArrayList<Resource<Object>>();
        if (ranges != null) {
            rangeList = Arrays.asList(ranges);
        }
        return createProperty(name, occurs, propDef, valueType, title, description, representation, null, rangeList, null, null, null, null, javaType, null, null);
    }

    /**
     * Sets both representation and readOnly; instanceShape and serviceProvider use this overload.
     */
    private static <T> Property<T> createProperty(String name, Resource<Object> occurs, Resource<Object> propDef, Resource<Object> valueType, String title, String description, Resource<Object> representation, Boolean readOnly, Class<T> javaType, Resource<Object>... ranges) {
        List<Resource<Object>> rangeList = new ArrayList<Resource<Object>>();
        if (ranges != null) {
            rangeList = Arrays.asList(ranges);
        }
        return createProperty(name, occurs, propDef, valueType, title, description, representation, null, rangeList, readOnly, null, null, null, javaType, null, null);
    }

    /**
     * Copies every argument onto a new Property as given, so a null argument leaves that attribute
     * unset. Only ranges and inline allowed values are null-checked, because they are appended to
     * lists the Property owns instead of being set.
     */
    private static <T> Property<T> createProperty(String name, Resource<Object> occurs, Resource<Object> propDef, Resource<Object> valueType, String title, String description, Resource<Object> representation, Resource<ResourceShape> valueShape, List<Resource<Object>> ranges, Boolean readOnly, Boolean hidden, Boolean memberProperty, Integer maxSize, Class<T> javaType, T defaultValue, AllowedValues<T> allowedValues, T... inlineAllowedValues) {
        Property<T> property = new Property<T>();
        property.setName(name);
        property.setOccurs(occurs);
        property.setValueType(valueType);
        property.setPropertyDefinition(propDef);
        property.setDescription(description);
        property.setTitle(title);
        property.setRepresentation(representation);
        property.setValueShape(valueShape);

        if (ranges != null) {
            property.getRanges().addAll(ranges);
        }

        property.setReadOnly(readOnly);
        property.setHidden(hidden);
        property.setMemberProperty(memberProperty);
        property.setMaxSize(maxSize);

        property.setJavaType(javaType);

        property.setDefaultValue(defaultValue);
        property.setAllowedValues(allowedValues);

        // With the convenience overloads this array is empty rather than null, so nothing is
        // added.
        if (inlineAllowedValues != null) {
            property.getInlinedAllowedValues().addAll(Arrays.asList(inlineAllowedValues));
        }

        return property;
    }

}
