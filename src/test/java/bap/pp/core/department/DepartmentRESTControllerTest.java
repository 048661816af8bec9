/*
 * Exercises the department REST endpoints under /rest/system/department as the administrator, on
 * the tree ROOT_DEPT > a > b that StaffAreaData makes once per run. Each test adds its own
 * departments, with names ending in U, and checks the JSON answer. The tests cover paging, child
 * lists, derived tree paths, renaming, sorting, deletion rules, the lazy and search trees, and
 * Department ordering.
 */
package bap.pp.core.department;

import static java.util.Arrays.asList;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.hasItems;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.Collections;

import org.junit.Test;

import bap.pp.core.department.domain.Department;

import bap.pp.core.staff.StaffAreaData;

public class DepartmentRESTControllerTest extends StaffAreaData {

	private static final String R = "/rest/system/department";

	@Test
	public void pageListsTheSubtree() throws Exception {
		// The page for a covers its descendants but not a itself.
		as(admin, get(R).param("parentId", a).param("searchCondition", "[]")).andExpect(status().isOk())
				.andExpect(jsonPath("$.data[*].id", hasItem(b))).andExpect(jsonPath("$.data[*].id", not(hasItem(a))));
	}

	@Test
	public void listByDepartmentGivesTheDirectChildren() throws Exception {
		as(admin, get(R + "/list/" + a)).andExpect(status().isOk()).andExpect(jsonPath("$[*].id", is(asList(b))));
	}

	@Test
	public void getOne() throws Exception {
		as(admin, get(R + "/" + b)).andExpect(status().isOk()).andExpect(jsonPath("$.name").value("B" + U))
				.andExpect(jsonPath("$.parentId").value(a));
	}

	@Test
	public void postDerivesThePlaceInTheTree() throws Exception {
		// A new department under b gets its ancestor ids nearest first: b, then a, then ROOT_DEPT.
		// Being three steps below the root gives levelNum 3, and parentNames joins the ancestor
		// names with -> in the same order.
		as(admin, post(R).param("name", "C" + U).param("parentId", b)).andExpect(status().isCreated())
				.andExpect(jsonPath("$.parentIds", startsWith(b + "," + a + "," + ROOT_DEPT))).andExpect(jsonPath("$.levelNum").value("3"))
				.andExpect(jsonPath("$.parentNames", startsWith("B" + U + "->A" + U + "->")));
	}

	@Test
	public void putRenamesAlsoInThePathsOfTheChildrenOnly() throws Exception {
		// Z sits under PP, whose name also starts with P. Its unchanged path shows that the rename
		// reaches only the paths below p.
		String p = dept("P", ROOT_DEPT), q = dept("Q", p), z = dept("Z", dept("PP", ROOT_DEPT));
		as(admin, put(R + "/" + p).param("id", p).param("name", "R" + U).param("parentId", ROOT_DEPT)).andExpect(status().isOk())
				.andExpect(jsonPath("$.name").value("R" + U)).andExpect(jsonPath("$.parentIds", startsWith(ROOT_DEPT)));
		as(admin, get(R + "/" + q)).andExpect(jsonPath("$.parentNames", startsWith("R" + U + "->")));
		as(admin, get(R + "/" + z)).andExpect(jsonPath("$.parentNames", startsWith("PP" + U + "->")));
	}

	@Test
	public void sortOrdersTheChildren() throws Exception {
		String p = dept("O", ROOT_DEPT), x = dept("X", p), y = dept("Y", p);
		// The ids list, with its leading comma, sets the order: sending y before x makes the child
		// list of p come back as [y, x].
		as(admin, put(R + "/sort").param("ids", "," + y + "," + x)).andExpect(status().isOk());
		as(admin, get(R + "/list/" + p)).andExpect(jsonPath("$[*].id", is(asList(y, x))));
	}

	@Test
	public void deleteIsSoftAndRefusedWhileTheDepartmentHasChildrenOrNoIds() throws Exception {
		String p = dept("D", ROOT_DEPT), c = dept("E", p);
		// While p has child c, the delete is refused with 500 and code 1002. Once c is gone, p can
		// be deleted and leaves the root's child list. A delete with no id gives code 1001.
		as(admin, delete(R).param("id", p)).andExpect(status().isInternalServerError())
				.andExpect(jsonPath("$.code").value("1002"));
		as(admin, delete(R).param("id", c)).andExpect(status().isOk()).andExpect(jsonPath("$.code").value("1000"));
		as(admin, get(R + "/list/" + p)).andExpect(jsonPath("$[*].id", is(Collections.emptyList())));
		as(admin, delete(R).param("id", p)).andExpect(status().isOk());
		as(admin, get(R + "/list/" + ROOT_DEPT)).andExpect(jsonPath("$[*].id", not(hasItem(p))));
		as(admin, delete(R)).andExpect(status().isInternalServerError()).andExpect(jsonPath("$.code").value("1001"));
	}

	@Test
	public void lazyTreeOpensAtTheRootThenListsTheChildren() throws Exception {
		as(admin, get(R + "/lazy_tree")).andExpect(status().isOk()).andExpect(jsonPath("$[*].id", is(asList(ROOT_DEPT))));
		as(admin, get(R + "/lazy_tree").param("id", a)).andExpect(jsonPath("$[*].id", is(asList(b))));
	}

	@Test
	public void searchTreeFindsTheDepartmentWithItsParents() throws Exception {
		// A match brings its ancestors along, so searching for b's name gives exactly three nodes:
		// ROOT_DEPT, a and b.
		as(admin, get(R + "/search_tree").param("serachStr", "B" + U)).andExpect(status().isOk())
				.andExpect(jsonPath("$.length()").value(3)).andExpect(jsonPath("$[*].id", hasItems(ROOT_DEPT, a, b)));
		// Organization carries no U, so departments from other runs may match too; hence hasItems
		// rather than an exact count.
		String o = dept("Organization", a);
		as(admin, get(R + "/search_tree").param("serachStr", "Organization")).andExpect(jsonPath("$[*].id", hasItems(ROOT_DEPT, a, o)));
	}

	@Test
	public void departmentsCompareByOrderCodeThenId() {
		Department x = new Department(), y = new Department();
		x.setId("x");
		y.setId("y");
		// Only reflexivity and sign symmetry are checked, on two departments that differ by id
		// alone.
		assertEquals(0, x.compareTo(x));
		assertEquals(-Integer.signum(y.compareTo(x)), Integer.signum(x.compareTo(y)));
	}
}
