/*
 * Exercises the menu and resource endpoints against the tree and resources that StrongboxData
 * builds once per class, reading each result back through the same REST calls. Every test runs as
 * the administrator through call, which checks the status and returns the body. Tests that change
 * shared rows either put them back, as menuSort does, or make rows of their own, as menuDelete and
 * deleteByIds do. The two bases in BASES must answer alike, so the managed-list, mapping-list and
 * delete tests loop over both.
 */
package bap.pp.strongbox.resource.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import bap.pp.strongbox.resource.StrongboxData;
import bap.pp.strongbox.resource.domain.Resource;

/** Menus and resources: ResourceViewController, /rest/menu, /rest/resource and /rest/system/resource. */
public class ResourceJobsTest extends StrongboxData {

	/**
	 * Both bases serve the managed list, the mapping list and delete by ids, and the loops below
	 * expect the same answer from each.
	 */
	private static final String[] BASES = { "/rest/resource", "/rest/system/resource" };

	@Test
	public void views() throws Exception {
		// Each route must answer 200 and forward to a JSP file that exists under src/main/webapp,
		// as views checks.
		views("/system/resource/menu/list", "/system/resource/menu/aud", "/system/resource/menu/sort",
				"/system/resource/list", "/system/resource/aud");
	}

	@Test
	public void menuCreateAndRead() throws Exception {
		// child1 was posted with pid top, so its read-back must carry that parent, and res1 must
		// keep SERVED as its path.
		JSONObject c1 = new JSONObject(call(get("/rest/menu/" + child1), 200));
		assertEquals(U + "-c1", c1.getString("name"));
		assertEquals(top, c1.getString("pid"));
		assertEquals(SERVED, new JSONObject(call(get("/rest/menu/" + res1), 200)).getString("path"));
		// An id that does not exist answers 500, not 404.
		call(get("/rest/menu/nope" + U), 500);
	}

	@Test
	public void menuUpdate() throws Exception {
		// The update sends id, name and pid again along with the new description, and the
		// read-back shows that both the description and the parent are kept.
		String body = call(put("/rest/menu/" + child2), 200, "id", child2, "name", U + "-c2", "pid", top,
				"description", U + "-d");
		has(body, U + "-d");
		has(call(get("/rest/menu/" + child2), 200), U + "-d", top);
		// Updating an id that does not exist also answers 500.
		call(put("/rest/menu/nope" + U), 500, "id", "nope" + U, "name", "x");
	}

	@Test
	public void menuSort() throws Exception {
		// Sort takes the ids in the wanted order, so the children of top must then list child2
		// before child1.
		call(put("/rest/menu/sort"), 200, "ids", child2, "ids", child1);
		String kids = call(get("/rest/menu/children"), 200, "id", top);
		assertTrue(kids, kids.indexOf(child2) < kids.indexOf(child1));
		// Putting child1 back before child2 restores the order data() built; the indexOf > 0 check
		// also fails when child1 is missing, since indexOf then gives -1.
		call(put("/rest/menu/sort"), 200, "ids", child1, "ids", child2);
		kids = call(get("/rest/menu/children"), 200, "id", top);
		assertTrue(kids, kids.indexOf(child1) < kids.indexOf(child2) && kids.indexOf(child1) > 0);
		// A sort with no ids must still answer 200.
		call(put("/rest/menu/sort"), 200);
	}

	@Test
	public void menusUnderDifferentParentsCompareBothWays() {
		// root has no pid while a and b have different parents; in each pair the sign of one
		// comparison must be the negation of the other, as any sort needs.
		Resource root = new Resource(), a = new Resource(), b = new Resource();
		root.setId("r");
		a.setId("a");
		a.setPid("p1");
		b.setId("b");
		b.setPid("p2");
		assertEquals(-Integer.signum(a.compareTo(b)), Integer.signum(b.compareTo(a)));
		assertEquals(-Integer.signum(root.compareTo(a)), Integer.signum(a.compareTo(root)));
	}

	@Test
	public void menuTypes() throws Exception {
		// Only checks that the body parses as a JSON array.
		new JSONArray(call(get("/rest/menu/type"), 200));
	}

	@Test
	public void topMenuPage() throws Exception {
		// The name filter U matches all six rows of this class, yet total is 1, so the page lists
		// only top-level menus, and top has children, so isParent is true.
		JSONObject page = new JSONObject(call(get("/rest/menu"), 200, "searchCondition",
				"[{\"searchPro\":\"name\",\"searchVal\":\"" + U + "\"}]"));
		assertEquals(1, page.getInt("total"));
		JSONObject row = page.getJSONArray("data").getJSONObject(0);
		assertEquals(top, row.getString("id"));
		assertTrue(row.getBoolean("isParent"));
	}

	@Test
	public void lazyTree() throws Exception {
		// With an id, lazyTree returns exactly the two direct children of top.
		JSONArray kids = new JSONArray(call(post("/rest/menu/lazyTree"), 200, "id", top));
		assertEquals(2, kids.length());
		has(kids.toString(), child1, child2);
		// With a name, it returns the matching menus with "open" set, and leaves out res1 even
		// though its name matches too.
		String found = call(post("/rest/menu/lazyTree"), 200, "name", U + "-");
		has(found, top, child1, child2, "\"open\":true");
		lacks(found, res1);
	}

	@Test
	public void menuDelete() throws Exception {
		// The new leaf gives child1 a child without touching the other shared nodes.
		String leaf = add("name", U + "-leaf", "type", "0", "pid", child1);
		// A menu that still has children answers 200 with code 1002 and stays. The leaf then goes
		// with 1000, and a second delete gives 404 with 1003.
		has(call(delete("/rest/menu/" + child1), 200), "1002");
		has(call(delete("/rest/menu/" + leaf), 200), "1000");
		call(get("/rest/menu/" + leaf), 500);
		has(call(delete("/rest/menu/" + leaf), 404), "1003");
		call(get("/rest/menu/" + child1), 200);
	}

	@Test
	public void managedMarksUnservedDisabled() throws Exception {
		// Of the three resources named U-r…, only res1 lies on a path a controller mapping serves,
		// so it alone has disable false.
		for (String base : BASES) {
			JSONObject page = new JSONObject(call(get(base + "/managed"), 200, "searchCondition",
					"[{\"searchPro\":\"name\",\"searchVal\":\"" + U + "-r\"}]"));
			assertEquals(base, 3, page.getInt("total"));
			JSONArray data = page.getJSONArray("data");
			for (int i = 0; i < 3; i++) {
				JSONObject row = data.getJSONObject(i);
				assertEquals(base + row, !row.getString("id").equals(res1), row.getBoolean("disable"));
			}
		}
	}

	@Test
	public void mappingsListStoredResource() throws Exception {
		for (String base : BASES) {
			// The search value matches SERVED and one client-staff mapping, so total is 2, and the
			// body joins res1 and its name to its mapping. With no filter, the list holds more
			// than 100 mappings.
			JSONObject page = new JSONObject(call(get(base), 200, "searchCondition",
					"[{\"searchVal\":\"/permission/ownerSrcTree/\"}]", "pageSize", "50"));
			assertEquals(base, 2, page.getInt("total"));
			has(page.toString(), res1, U + "-r1", "/rest/system/client/staff/permission/ownerSrcTree/");
			assertTrue(new JSONObject(call(get(base), 200)).getInt("total") > 100);
		}
	}

	@Test
	public void deleteByIds() throws Exception {
		for (String base : BASES) {
			// b has no path. An empty delete still answers 200, and the delete with both ids
			// removes them, so the reads give 500.
			String a = add("name", U + "-x", "type", "1", "path", "/x" + U), b = add("name", U + "-y", "type", "1");
			call(delete(base), 200);
			call(delete(base), 200, "ids", a, "ids", b);
			call(get("/rest/menu/" + a), 500);
			call(get("/rest/menu/" + b), 500);
		}
	}
}
