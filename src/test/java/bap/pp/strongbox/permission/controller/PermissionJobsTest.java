/*
 * Checks the menu, resource and department permission routes against StrongboxData with people
 * enabled. The grants are made once in @Before, and the static me guards against repeating them,
 * because JUnit builds a new instance for each test. All tests share the session held in me. MENUS
 * and RESOURCES each hold two route prefixes that must behave alike, so most tests loop over them.
 * Tests that change grants put them back before they end.
 */
package bap.pp.strongbox.permission.controller;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import bap.pp.strongbox.resource.StrongboxData;

/**
 * Permissions: PermissionController views and the grant routes. Menus: staff holds child1, the role child2, the
 * department top. Resources: staff holds res1, the role res2, the department res3.
 */
public class PermissionJobsTest extends StrongboxData {

	/**
	 * Four base routes: two for menu grants and two for resource grants.
	 */
	private static final String SYS = "/rest/system/menu/permission", MENU = "/rest/menu/permission",
			RES = "/rest/resource/permission", CLIENT = "/rest/system/client/staff/permission";
	private static final String[] MENUS = { SYS, MENU }, RESOURCES = { RES, CLIENT };
	private static MockHttpSession me;

	@Override
	protected boolean withPeople() {
		return true;
	}

	@Before
	public void grants() throws Exception {
		if (me != null)
			return;
		// ownerType selects the owner kind: 0 for the staff, 1 for the role, 2 for the department,
		// matching the pairs in the class comment.
		has(call(post(SYS), 200, "ownerId", staff, "ownerType", "0", "menuIds", child1), "1000");
		has(call(post(MENU), 200, "ownerId", role, "ownerType", "1", "menuIds", child2), "1000");
		has(call(post(SYS), 200, "ownerId", dept, "ownerType", "2", "menuIds", top), "1000");
		has(call(post(RES), 200, "ownerId", staff, "ownerType", "0", "resourceIds", res1), "1000");
		has(call(post(CLIENT), 200, "ownerId", role, "ownerType", "1", "resourceIds", res2), "1000");
		// An unknown resource id sent beside res3 does not stop the grant from reporting 1000.
		has(call(post(RES), 200, "ownerId", dept, "ownerType", "2", "resourceIds", res3, "resourceIds", "no" + U),
				"1000");
		me = login(U, "pw" + U);
	}

	@Test
	public void views() throws Exception {
		String p = "/system/permission/";
		views(p + "menu/main", p + "menu/view", p + "menu/reverseView", p + "resource/add", p + "resource/delete",
				p + "resource/view", p + "resource/reverseView", p + "department/main", p + "client/main",
				p + "client/view");
	}

	@Test
	public void checkedTreeOfEachOwner() throws Exception {
		for (String b : MENUS) {
			String mine = call(get(b + "/checkedLazyTree/" + staff + "/0"), 200);
			has(mine, child1);
			// A staff's own checked tree shows only its direct grant, not menus that reach it
			// through the role or the department.
			lacks(mine, child2, "\"id\":\"" + top);
			has(call(get(b + "/checkedLazyTree/" + role + "/1"), 200), child2);
			has(call(get(b + "/checkedLazyTree/" + dept + "/2"), 200), top);
			// An unknown owner yields an empty array rather than an error.
			assertEquals("[]", call(get(b + "/checkedLazyTree/no" + U + "/0"), 200));
		}
	}

	@Test
	public void saveAndRevokeMenus() throws Exception {
		for (String b : MENUS) {
			// A post without menuIds clears the role's menus. child2 then drops out of the staff's
			// merged tree, because it reached the staff only through the role.
			call(post(b), 200, "ownerId", role, "ownerType", "1");
			assertEquals("[]", call(get(b + "/checkedLazyTree/" + role + "/1"), 200));
			lacks(call(get(b + "/permissionTree/" + staff), 200), child2);
			call(post(b), 200, "ownerId", role, "ownerType", "1", "menuIds", child2);
			has(call(get(b + "/permissionTree/" + staff), 200), child2);
		}
	}

	@Test
	public void staffPermissionTree() throws Exception {
		for (String b : MENUS) {
			// permissionTree merges the direct, role and department grants; an unknown staff gives
			// 500.
			has(call(get(b + "/permissionTree/" + staff), 200), top, child1, child2);
			call(get(b + "/permissionTree/no" + U), 500);
		}
	}

	@Test
	public void loggedInPermissionTree() throws Exception {
		for (String b : MENUS) {
			has(as(me, post(b + "/permissionTree"), 200), top, child1, child2);
			// menuName narrows the tree to matching menus, so child1 stays and child2 goes.
			String named = as(me, post(b + "/permissionTree"), 200, "menuName", U + "-c1");
			has(named, child1);
			lacks(named, child2);
		}
	}

	@Test
	public void loggedInLazyTree() throws Exception {
		// The lazy tree first returns only the top level; the children appear when id names their
		// parent.
		String tops = as(me, get(SYS + "/permissionLazyTree"), 200);
		has(tops, "\"id\":\"" + top);
		lacks(tops, child1, child2);
		has(as(me, get(SYS + "/permissionLazyTree"), 200, "id", top), child1, child2);
	}

	@Test
	public void ownersOfLoggedInStaff() throws Exception {
		for (String b : MENUS) {
			has(as(me, get(b + "/owner/" + child1), 200), staff, "\"ownerType\":0");
			has(as(me, get(b + "/owner/" + child2), 200), role, U + "-role");
			has(as(me, get(b + "/owner/" + top), 200), dept, U + "-dept");
			// The owner list depends on the session; called through call instead of me, the same
			// route returns an empty array.
			assertEquals("[]", call(get(b + "/owner/" + child2), 200));
		}
	}

	@Test
	public void ownersOfAStaff() throws Exception {
		for (String b : MENUS) {
			// The path /staff/{staff}/{menu} tells through which owner, and with which ownerType,
			// the staff holds the menu.
			has(call(get(b + "/staff/" + staff + "/" + child2), 200), role, "\"ownerType\":1");
			has(call(get(b + "/staff/" + staff + "/" + top), 200), dept, "\"ownerType\":2");
		}
	}

	@Test
	public void staffHoldingAResource() throws Exception {
		for (String b : new String[] { SYS, MENU, CLIENT }) {
			// Each of these reaches the staff through one of its owners; a staffName filter that
			// matches nobody removes the staff from the result.
			for (String r : new String[] { child1, child2, top, res3 })
				has(call(get(b + "/staff/" + r), 200), staff);
			lacks(call(get(b + "/staff/" + child2), 200, "staffName", "zz" + U), staff);
			assertEquals("[]", call(get(b + "/staff/no" + U), 200));
		}
	}

	@Test
	public void noStaffHoldsAResourceGrantedOnlyToAnEmptyRole() throws Exception {
		// A role created with no members, in the same department.
		String empty = id(call(post("/rest/system/role"), 201, "name", U + "-empty", "departmentId", dept));
		String r4 = add("name", U + "-r4", "type", "1", "path", "/rest/" + U + "/4", "requestType", "GET");
		try {
			has(call(post(RES), 200, "ownerId", empty, "ownerType", "1", "resourceIds", r4), "1000");
			// A resource granted only to a memberless role reaches no staff; finally deletes it
			// through the menu route.
			assertEquals("[]", call(get(CLIENT + "/staff/" + r4), 200));
		} finally {
			call(delete("/rest/menu/" + r4), 200);
		}
	}

	@Test
	public void grantWithoutResourcesRefused() throws Exception {
		// A missing resourceIds gives code 1001 on both routes, with status 200 on RES but 500 on
		// CLIENT; a missing ownerId also gives 1001.
		has(call(post(RES), 200, "ownerId", staff, "ownerType", "0"), "1001");
		has(call(post(CLIENT), 500, "ownerId", staff, "ownerType", "0"), "1001");
		has(call(post(RES), 200, "ownerType", "0", "resourceIds", res1), "1001");
	}

	@Test
	public void ownerResources() throws Exception {
		for (String b : RESOURCES) {
			String mine = call(get(b + "/" + staff + "/0"), 200);
			// Owner labels read as the name followed by the owner type in parentheses.
			has(mine, res1, U + "-staff(用户)");
			lacks(mine, res2);
			// An unknown owner yields an empty object here, unlike the empty arrays of the tree
			// routes.
			assertEquals("{}", call(get(b + "/no" + U + "/0"), 200));
		}
	}

	@Test
	public void ownerResourcePage() throws Exception {
		for (String b : RESOURCES) {
			has(call(get(b + "/owner/" + role + "/1"), 200), res2, U + "-role(用户组)");
		}
	}

	@Test
	public void resourcesReachingAStaff() throws Exception {
		// Without an owner type the route collects the resources from all three owners of the
		// staff.
		for (String b : RESOURCES)
			has(call(get(b + "/owner/" + staff), 200), res1, res2, res3);
	}

	@Test
	public void revokeResources() throws Exception {
		for (String b : RESOURCES) {
			// Grants res3 directly and then revokes just that one grant by path, leaving res1 in
			// place.
			call(post(b), 200, "ownerId", staff, "ownerType", "0", "resourceIds", res3);
			has(call(get(b + "/" + staff + "/0"), 200), res3);
			has(call(delete(b + "/" + staff + "/0/" + res3), 200), "1000");
			String left = call(get(b + "/" + staff + "/0"), 200);
			has(left, res1);
			lacks(left, res3);
		}
	}

	@Test
	public void resourceOwnerTree() throws Exception {
		for (String b : RESOURCES) {
			// ownerSrcTree names the owner through which the staff gets a resource: the role for
			// res2, the staff itself for res1.
			has(call(get(b + "/ownerSrcTree/" + staff + "/" + res2), 200), role, U + "-role");
			has(call(get(b + "/ownerSrcTree/" + staff + "/" + res1), 200), staff);
		}
	}

	@Test
	public void departmentAccess() throws Exception {
		String b = "/rest/system/department/permission";
		// The staff starts with its own department. Setting ROOT_DEPT and then dept again restores
		// the start, an unknown staff gives 500 and a missing deptId gives 400.
		assertEquals(dept, id(call(get(b), 200, "staffId", staff)));
		has(call(post(b), 200, "staffId", staff, "deptId", ROOT_DEPT), "1000");
		assertEquals(ROOT_DEPT, id(call(get(b), 200, "staffId", staff)));
		call(post(b), 200, "staffId", staff, "deptId", dept);
		assertEquals(dept, id(call(get(b), 200, "staffId", staff)));
		call(get(b), 500, "staffId", "no" + U);
		call(post(b), 400, "staffId", staff);
	}
}
