/*
 * Exercises the role REST endpoints under /rest/system/role as the administrator on the
 * StaffAreaData tree. Two roles are added once per run, and more roles are added per test. The
 * tests check paging, reading, how posts and puts set a role's staff, deletion rules, the lazy and
 * search trees, and Role ordering and printing.
 */
package bap.pp.core.role;

import static java.util.Arrays.asList;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.hasItems;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.Before;
import org.junit.Test;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import bap.pp.core.role.domain.Role;
import bap.pp.core.staff.StaffAreaData;

public class RoleRESTControllerTest extends StaffAreaData {

	private static final String R = "/rest/system/role";

	/** r1 in a with s1 and s3, r2 in b with nobody. */
	private static String r1, r2;

	@Before
	public void makeRoles() throws Exception {
		// JUnit makes a new instance per test, so the ids are kept in static fields and the roles
		// are made only by the first test to run.
		if (r1 == null) {
			r1 = role("R1", a, s1, s3);
			r2 = role("R2", b);
		}
	}

	private String role(String name, String dept, String... staffIds) throws Exception {
		MockHttpServletRequestBuilder req = post(R).param("name", name + U).param("securityRoleName", "ROLE_" + name)
				.param("departmentId", dept);
		// staffIds is sent only when some are given, so a role without staff posts no such
		// parameter.
		return id(staffIds.length == 0 ? req : req.param("staffIds", staffIds));
	}

	@Test
	public void pageListsTheRolesOfTheSubtree() throws Exception {
		// The page for a covers its subtree, so r2, whose department is b, is listed next to r1.
		as(admin, get(R).param("departmentId", a).param("searchCondition", "[]")).andExpect(status().isOk())
				.andExpect(jsonPath("$.data[*].id", hasItems(r1, r2)));
	}

	@Test
	public void getOne() throws Exception {
		as(admin, get(R + "/" + r1)).andExpect(status().isOk()).andExpect(jsonPath("$.name").value("R1" + U))
				.andExpect(jsonPath("$.securityRoleName").value("ROLE_R1"));
	}

	@Test
	public void postSavesTheStaffOfTheRole() throws Exception {
		role("P", b, s2);
		staffOf(b, "P" + U).andExpect(jsonPath("$.data[*].id", is(asList(s2))));
	}

		@Test
	public void putReplacesNameAndStaff() throws Exception {
		String id = role("Q", a, s1);
		// The put sends only s3 as staff, and the check that Q2 lists exactly s3 shows that s1 was
		// dropped rather than kept.
		as(admin, put(R + "/" + id).param("id", id).param("name", "Q2" + U).param("departmentId", a).param("staffIds", s3))
				.andExpect(status().isOk()).andExpect(jsonPath("$.name").value("Q2" + U));
		staffOf(a, "Q2" + U).andExpect(jsonPath("$.data[*].id", is(asList(s3))));
	}

	/** The staff list of a department, searched by role name. */
	private ResultActions staffOf(String dept, String role) throws Exception {
		// Staff are found through the staff list of one department, filtered on the role name
		// r.name.
		return as(admin, get("/rest/system/staff").param("departmentId", dept)
				.param("searchCondition", "[{\"searchPro\":\"r.name\",\"searchVal\":\"" + role + "\"}]"));
	}

	@Test
	public void deleteIsRefusedWhileTheRoleHasStaffOrNoIds() throws Exception {
		String id = role("D", b, s2);
		// A role holding s2 is refused with ConstraintViolation. The put without staffIds empties
		// it, after which the delete answers 204 and the role leaves the page.
		as(admin, delete(R).param("id", id)).andExpect(status().isInternalServerError())
				.andExpect(jsonPath("$.errorMessage").value("ConstraintViolation"));
		as(admin, put(R + "/" + id).param("id", id).param("name", "D" + U).param("departmentId", b)).andExpect(status().isOk());
		as(admin, delete(R).param("id", id)).andExpect(status().isNoContent());
		as(admin, get(R).param("departmentId", b).param("searchCondition", "[]"))
				.andExpect(jsonPath("$.data[*].id", not(hasItem(id))));
		as(admin, delete(R)).andExpect(status().isInternalServerError());
	}

	@Test
	public void lazyTreeOpensAtTheRootThenListsDepartmentsAndRoles() throws Exception {
		as(admin, get(R + "/lazy_tree")).andExpect(status().isOk()).andExpect(jsonPath("$[*].id", is(asList(ROOT_DEPT))));
		// Under a, the lazy tree mixes child departments with the department's roles: b and r1.
		as(admin, get(R + "/lazy_tree").param("id", a)).andExpect(jsonPath("$[*].id", hasItems(b, r1)));
	}

	@Test
	public void searchTreeFindsTheRoleWithItsDepartments() throws Exception {
		// The role brings its department chain along, giving three nodes: ROOT_DEPT, a and r1.
		as(admin, get(R + "/search_tree").param("serachStr", "R1" + U)).andExpect(status().isOk())
				.andExpect(jsonPath("$.length()").value(3)).andExpect(jsonPath("$[*].id", hasItems(ROOT_DEPT, a, r1)));
	}

	@Test
	public void rolesCompareByOrderCodeThenIdAndPrintWithoutDepartment() {
		Role x = new Role(), y = new Role();
		x.setId("x");
		y.setId("y");
		assertEquals(0, x.compareTo(x));
		assertEquals(-Integer.signum(y.compareTo(x)), Integer.signum(x.compareTo(y)));
		// x has no department set, and its text ends in null.
		assertTrue(x.toString().endsWith("null"));
	}
}
