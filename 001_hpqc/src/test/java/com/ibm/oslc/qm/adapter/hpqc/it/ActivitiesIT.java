/*
 * Tests the adapter's activity stream at /rest/activities against a running HP ALM server. Each
 * test first changes or creates an item in HP ALM, then reads the stream as JSON through a
 * logged-in Browser and looks for that item among its "items". A change to ALM test 3 is expected
 * under the adapter's testCases/3 URL. One admin browser, logged in once before any test, is
 * shared by all tests.
 */
package com.ibm.oslc.qm.adapter.hpqc.it;

import static com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.PROJECT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.time.LocalDate;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.oslc.qm.adapter.hpqc.it.ITSupport.Browser;

/**
 * The activity stream of the HP ALM changes to the items of the current user.
 */
public class ActivitiesIT {

	private static Browser admin;

	@BeforeClass
	public static void setUp() throws Exception {
		admin = ITSupport.loggedIn("admin");
	}

	/** Changes a field of an entity in HP ALM itself, as the given user. */
	static void changeInAlm(String user, String entity, String field, String value) throws Exception {
		// The value goes into the XML body as it is, so callers must pass text that is already
		// valid XML content.
		String body = "<Entity Type=\"test\"><Fields><Field Name=\"" + field + "\"><Value>" + value + "</Value></Field></Fields></Entity>";
		assertEquals(200, ITSupport.alm(user, "PUT", entity, body, "Content-Type", "application/xml").statusCode());
	}

	@Test
	public void streamListsAChangeToTheUsersSeededTest() throws Exception {
		// The current time makes the comment unique, so only the change made by this run can match
		// it.
		String comment = "Activity " + System.currentTimeMillis();
		changeInAlm("admin", "tests/3", "dev-comments", comment);
		HttpResponse<String> response = admin.get("/rest/activities?project=DEFAULT/demo", "application/json");
		assertEquals(200, response.statusCode());
		JSONArray items = new JSONObject(response.body()).getJSONArray("items");
		boolean found = false;
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			// The flags are ORed across the loop, so one matching item is enough. It must point to
			// testCases/3, carry the verb "update" and include the new comment.
			found |= item.getJSONObject("object").getString("url").equals(PROJECT + "/testCases/3") && item.getString("verb").equals("update")
					&& item.getString("content").contains(comment);
		}
		assertTrue(response.body(), found);
		// The stream definition must point back at the activities resource.
		assertEquals("rest/activities", new JSONObject(admin.get("/rest/activityStreamDefinition", "application/json").body()).getString("url"));
	}

	@Test
	public void defectDetectedByAndOwnedByTheUserIsListedOnceWithItsTitleAsText() throws Exception {
		// The "<" in the title is sent as &lt; inside the XML body. The title check then expects
		// that escaped form, so the title shows as text, not as markup.
		String title = "Total < 0 " + System.currentTimeMillis(), escaped = title.replace("<", "&lt;");
		String defect = TestLabIT.created("defects", "<Field Name=\"name\"><Value>" + escaped + "</Value></Field>"
				+ "<Field Name=\"detected-by\"><Value>alice</Value></Field><Field Name=\"owner\"><Value>alice</Value></Field>"
				+ "<Field Name=\"severity\"><Value>2-Medium</Value></Field><Field Name=\"creation-time\"><Value>" + LocalDate.now() + "</Value></Field>");
		// Alice is both the detector and the owner, so the defect matches her on two counts but
		// must still be listed only once.
		String stream = ITSupport.loggedIn("alice").get("/rest/activities?project=DEFAULT/demo", "application/json").body();
		JSONArray items = new JSONObject(stream).getJSONArray("items");
		int listed = 0;
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			if (item.getJSONObject("object").getString("url").equals(PROJECT + "/defects/" + defect)) {
				listed++;
				assertTrue(item.getString("title"), item.getString("title").contains(escaped));
			}
		}
		assertEquals(stream, 1, listed);
	}

	@Test
	public void noActivitiesAfterTheGivenTime() throws Exception {
		// last-modified is given in seconds since the epoch. One hour ahead means no change can be
		// newer, so the adapter answers 204 with no content.
		long inAnHour = System.currentTimeMillis() / 1000 + 3600;
		assertEquals(204, admin.get("/rest/activities?project=DEFAULT/demo&last-modified=" + inAnHour, "application/json").statusCode());
	}
}
