/*
 * Drives the staff REST endpoints under R through MockMvc and checks paging, lookup, client login,
 * password changes and resets, head-image upload, ordering, soft delete and the department/staff
 * trees. Most requests run with the admin session. The password tests first log a staff in and
 * then act through that staff's own session. Many tests confirm a stored change by posting to
 * clientLogin afterwards. Tests that change data create their own staff through staff(...) and
 * leave the inherited rows alone. The last test calls Staff directly, without HTTP.
 */
package bap.pp.core.staff;

import static java.util.Arrays.asList;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.hasItems;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import bap.pp.core.config.item.domain.ConfigItem;
import bap.pp.core.staff.domain.Staff;

public class StaffRESTControllerTest extends StaffAreaData {

	/**
	 * Base path of the staff REST resource; every request URL in this class is built from it.
	 */
	private static final String R = "/rest/system/staff";

	@Test
	public void pageListsTheStaffOfOneDepartment() throws Exception {
		// An empty JSON array as searchCondition applies no filter, so the page total equals the
		// full staff count for that department.
		as(admin, get(R).param("departmentId", a).param("searchCondition", "[]")).andExpect(status().isOk())
				.andExpect(jsonPath("$.total").value(2)).andExpect(jsonPath("$.data[*].id", hasItems(s1, s3)));
	}

	@Test
	public void listByDepartment() throws Exception {
		as(admin, get(R + "/list/" + a)).andExpect(status().isOk())
				.andExpect(jsonPath("$.length()").value(2)).andExpect(jsonPath("$[*].loginName", hasItems("s1" + U, "s3" + U)));
	}

	@Test
	public void clientLoginChecksThePassword() throws Exception {
		// clientLogin answers only POST; the same parameters sent with GET must not produce 200.
		as(admin, get(R + "/clientLogin").param("loginName", "s2" + U).param("password", "pw2"))
				.andExpect(status().is(not(200)));
		as(admin, post(R + "/clientLogin").param("loginName", "s2" + U).param("password", "pw2"))
				.andExpect(status().isOk()).andExpect(jsonPath("$.id").value(s2));
		// A wrong password is reported as status 500 with code 1003 in the JSON body, not as a 4xx
		// status.
		as(admin, post(R + "/clientLogin").param("loginName", "s2" + U).param("password", "bad"))
				.andExpect(status().isInternalServerError()).andExpect(jsonPath("$.code").value("1003"));
	}

	@Test
	public void getOne() throws Exception {
		as(admin, get(R + "/" + s2)).andExpect(status().isOk()).andExpect(jsonPath("$.loginName").value("s2" + U))
				.andExpect(jsonPath("$.departmentId").value(b));
	}

	@Test
	public void postHashesThePassword() throws Exception {
		// The create response must leave out both password fields; the clientLogin call that
		// follows shows the stored form still verifies against the plain "pp".
		as(admin, post(R).param("name", "p" + U).param("loginName", "p" + U).param("departmentId", b).param("password", "pp"))
				.andExpect(status().isCreated()).andExpect(jsonPath("$.loginName").value("p" + U))
				.andExpect(jsonPath("$.password").doesNotExist()).andExpect(jsonPath("$.defaultPw").doesNotExist());
		as(admin, post(R + "/clientLogin").param("loginName", "p" + U).param("password", "pp")).andExpect(status().isOk());
	}

	@Test
	public void putUpdatesAndWritesTheHeadImage() throws Exception {
		String id = staff("u", b, null);
		// These bytes are only compared byte for byte after the round trip.
		byte[] jpg = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 1, 2, 3 };
		// imgCode carries the Base64 text of the bytes; the update decodes it and writes the
		// image, as the file check below shows.
		as(admin, put(R).param("id", id).param("name", "v" + U).param("loginName", "u" + U).param("departmentId", b)
				.param("imgCode", java.util.Base64.getEncoder().encodeToString(jpg))).andExpect(status().isOk())
				.andExpect(jsonPath("$.name").value("v" + U));
		// The path is relative to the working directory, so this test expects to run from the
		// project root.
		File head = new File("src/main/webapp" + ConfigItem.HeaderPath.getVal() + "/head_" + id + ".jpg");
		try {
			assertArrayEquals(jpg, Files.readAllBytes(head.toPath()));
			as(admin, get(R + "/" + id)).andExpect(jsonPath("$.head").value(ConfigItem.HeaderPath.getVal() + "/head_" + id + ".jpg"));
			// The written file is then served back as static content at the same URL that the
			// staff's head field holds.
			as(admin, get(ConfigItem.HeaderPath.getVal() + "/head_" + id + ".jpg")).andExpect(content().bytes(jpg));
		} finally {
			// File.delete fails on a non-empty directory, so the two parent deletes only remove
			// directories that this upload left empty.
			head.delete();
			head.getParentFile().delete();
			head.getParentFile().getParentFile().delete();
		}
	}

	@Test
	public void postAndPutRefuseAMissingDepartment() throws Exception {
		// An unknown departmentId makes both create and update fail with code 1003.
		as(admin, post(R).param("name", "n" + U).param("loginName", "n" + U).param("departmentId", "nope"))
				.andExpect(status().isInternalServerError()).andExpect(jsonPath("$.code").value("1003"));
		as(admin, put(R).param("id", s3).param("name", "n").param("departmentId", "nope"))
				.andExpect(status().isInternalServerError()).andExpect(jsonPath("$.code").value("1003"));
	}

	@Test
	public void putPwdWantsTheOldPassword() throws Exception {
		String id = staff("w", b, "old");
		// putPwd takes no id; it changes the password of the staff bound to the session it is
		// called with.
		MockHttpSession w = login("w" + U, "old");
		as(w, put(R + "/putPwd").param("prePassword", "bad").param("password", "new"))
				.andExpect(status().isInternalServerError());
		as(w, put(R + "/putPwd").param("prePassword", "old").param("password", "new")).andExpect(status().isOk());
		// Logging in with the new password and getting the same id back proves the change was
		// stored.
		as(admin, post(R + "/clientLogin").param("loginName", "w" + U).param("password", "new"))
				.andExpect(jsonPath("$.id").value(id));
	}

	@Test
	public void checkPwdComparesWithTheLoggedInStaff() throws Exception {
		// checkPwd compares the password with the staff held in the session, so no login name is
		// sent.
		MockHttpSession s = login("s2" + U, "pw2");
		as(s, get(R + "/checkPwd").param("password", "pw2")).andExpect(status().isOk());
		as(s, get(R + "/checkPwd").param("password", "bad")).andExpect(status().isInternalServerError());
	}

	@Test
	public void putPwdByClientFindsTheStaffByLoginNameAndWantsTheOldPassword() throws Exception {
		staff("c", b, "old");
		as(admin, put(R + "/putPwdByClient").param("loginName", "c" + U).param("password", "new").param("prePassword", "bad"))
				.andExpect(status().isInternalServerError());
		as(admin, put(R + "/putPwdByClient").param("loginName", "c" + U).param("password", "new").param("prePassword", "old"))
				.andExpect(status().isOk());
		as(admin, post(R + "/clientLogin").param("loginName", "c" + U).param("password", "new")).andExpect(status().isOk());
		// An unknown login name fails with 500 even when the old password is plausible.
		as(admin, put(R + "/putPwdByClient").param("loginName", "none" + U).param("password", "new").param("prePassword", "old"))
				.andExpect(status().isInternalServerError());
	}

	@Test
	public void resetPwSetsTheDefaultPassword() throws Exception {
		// A second staff with the same old password shows that the reset touches only the id in
		// the path.
		staff("r", b, "old");
		String id = staff("r2", b, "old");
		as(admin, put(R + "/reset_pw/" + id)).andExpect(status().isOk());
		String pw = ConfigItem.DefaultPw.getVal();
		// If DefaultPw is blank the expected password is 666666; after a reset the staff is
		// flagged isModifyPassword true.
		as(admin, post(R + "/clientLogin").param("loginName", "r2" + U).param("password", pw.trim().isEmpty() ? "666666" : pw))
				.andExpect(jsonPath("$.isModifyPassword").value(true));
		as(admin, post(R + "/clientLogin").param("loginName", "r" + U).param("password", "old")).andExpect(status().isOk());
		as(admin, put(R + "/reset_pw/none")).andExpect(status().isInternalServerError());
	}

	@Test
	public void sortOrdersTheStaffOfADepartment() throws Exception {
		String d = dept("S", ROOT_DEPT), x = staff("x", d, null), y = staff("y", d, null);
		// The ids string starts with a comma, and the listing afterwards follows the order of the
		// ids given, y before x.
		as(admin, put(R + "/sort").param("ids", "," + y + "," + x)).andExpect(status().isOk());
		as(admin, get(R + "/list/" + d)).andExpect(jsonPath("$[*].id", is(asList(y, x))));
	}

	@Test
	public void deleteIsSoftAndEndsTheSessionsOfTheStaff() throws Exception {
		String id = staff("d", b, "pw");
		MockHttpSession d = login("d" + U, "pw");
		// The page opens before the delete, so the redirect at the end can only come from the
		// delete.
		as(d, get("/system/staff/updatePwd")).andExpect(status().isOk());
		// Deletion is soft: the staff leaves the department list, but a lookup by id still finds
		// it with deleted set to 1.
		as(admin, delete(R).param("ck_ids", id)).andExpect(status().isOk()).andExpect(jsonPath("$.code").value("1000"));
		as(admin, get(R + "/list/" + b)).andExpect(jsonPath("$[*].id", not(hasItem(id))));
		as(admin, get(R + "/" + id)).andExpect(jsonPath("$.deleted").value(1));
		as(d, get("/system/staff/updatePwd")).andExpect(status().is3xxRedirection());
	}

	@Test
	public void deleteRefusesNoIdsAndOneself() throws Exception {
		String id = staff("o", b, null);
		// Sending no ids gives code 1001; a list that includes ADMIN gives 1011, and the other id
		// in that request stays undeleted.
		as(admin, delete(R)).andExpect(status().isInternalServerError()).andExpect(jsonPath("$.code").value("1001"));
		as(admin, delete(R).param("ck_ids", id, ADMIN)).andExpect(status().isInternalServerError())
				.andExpect(jsonPath("$.code").value("1011"));
		as(admin, get(R + "/" + id)).andExpect(jsonPath("$.deleted").value(0));
	}

	@Test
	public void lazyTreeOpensAtTheRootThenListsDepartmentsAndStaff() throws Exception {
		// Without an id only the root department is returned; with a department id, its child
		// departments and its staff come back together.
		as(admin, get(R + "/lazy_tree")).andExpect(status().isOk()).andExpect(jsonPath("$[*].id", is(asList(ROOT_DEPT))));
		as(admin, get(R + "/lazy_tree").param("id", a)).andExpect(status().isOk())
				.andExpect(jsonPath("$[*].id", hasItems(b, s1, s3)));
	}

	@Test
	public void searchTreeFindsTheStaffWithItsDepartments() throws Exception {
		// The search returns the matched staff plus each department on its path, four nodes in
		// total.
		as(admin, get(R + "/search_tree").param("serachStr", "s2" + U)).andExpect(status().isOk())
				.andExpect(jsonPath("$.length()").value(4)).andExpect(jsonPath("$[*].id", hasItems(ROOT_DEPT, a, b, s2)));
	}

	@Test
	public void staffComparesByOrderCodeThenIdAndQuotesItsTreeNode() throws Exception {
		// Neither Staff has an order code set, so only the ids tell them apart; compareTo must
		// give 0 for itself and opposite signs for swapped arguments.
		Staff x = new Staff(), y = new Staff();
		x.setId("x");
		y.setId("y");
		assertEquals(0, x.compareTo(x));
		assertEquals(-Integer.signum(y.compareTo(x)), Integer.signum(x.compareTo(y)));
		x.setName("Ann \"Jo\"");
		x.setLoginName("ann");
		// toTreeJson must still produce parseable JSON when the name contains quotes, and the node
		// name reads name(loginName).
		assertEquals("Ann \"Jo\"(ann)", new JSONObject(x.toTreeJson()).getString("name"));
	}
}
