/*
 * Converts a toolkit ResponseWrapper into a JAX-RS ResponseBuilder that carries the same status,
 * headers, content type and body. This lets a response produced by the SSO toolkit be returned
 * from a REST resource method.
 */
package com.ibm.oslc.qm.adapter.hpqc.auth;

import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.ResponseWrapper;

import java.util.Iterator;
import java.util.List;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

public class SSOUtils {

    public static ResponseBuilder getResponseBuilderFromGeneric(ResponseWrapper genericResponse) {
        ResponseBuilder responseBuilder = Response.status(genericResponse.getStatusCode());

        // header() adds a value rather than replacing earlier ones. A header with three values
        // therefore ends up as three separate header entries on the builder.
        Iterator<String> headerIterator = genericResponse.getHeaderNames().iterator();
        while (headerIterator.hasNext()) {
            String headerName = headerIterator.next();

            List<String> headerValues = genericResponse.getHeaders(headerName);
            Iterator<String> headerValuesIterator = headerValues.iterator();
            while (headerValuesIterator.hasNext()) {
                String headerValue = headerValuesIterator.next();
                responseBuilder = responseBuilder.header(headerName,
                        headerValue);
            }
        }
        responseBuilder = responseBuilder.type(genericResponse.getContentType());
        responseBuilder = responseBuilder.entity(genericResponse.getContent());
        return responseBuilder;
    }

}
