/*
 * Runs the InitDataImportColumnInfo servlet init against the test context and checks, through HQL,
 * which import tables, columns and data rules it stores.
 */
package bap.pp.strongbox.config;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockServletConfig;

import bap.core.dao.BaseDao;
import bap.pp.WebTestBase;

public class InitDataImportColumnInfoTest extends WebTestBase {

	@Autowired
	private BaseDao baseDao;

	/**
	 * Returns the startingPort of each DataRule for a table and column: an empty list means no
	 * rule row, and a single null means a rule with no starting port.
	 */
	private Object rule(String table, String column) {
		return baseDao.findByHql("select r.startingPort from DataRule r, ColumnInfo c, TableInfo t where "
				+ "r.columnInfoId=c.id and c.tableInfoId=t.id and t.name=? and c.name=?", table, column);
	}

	@Test
	public void servletInitSavesTheImportRules() throws Exception {
		// isResetInitInfo=true (InitData sets false) rebuilds the rules; a second start finds them and adds none
		wac.getServletContext().setAttribute("isResetInitInfo", true);
		// The flag is reset in finally so later inits and tests do not rebuild the rules.
		try {
			new InitDataImportColumnInfo().init(new MockServletConfig(wac.getServletContext()));
		} finally {
			wac.getServletContext().setAttribute("isResetInitInfo", false);
		}
		new InitDataImportColumnInfo().init(new MockServletConfig(wac.getServletContext()));
		// Exactly three import tables exist, sorted by name.
		assertEquals(Arrays.asList("SYS_DEPARTMENT", "SYS_ROLE", "SYS_STAFF"),
				baseDao.findByHql("select name from TableInfo order by name"));
		assertEquals(Arrays.asList("B2"), rule("SYS_STAFF", "LOGINNAME"));
		assertEquals(Arrays.asList("J2"), rule("SYS_STAFF", "PARENTDEPTNAMES"));
		assertEquals(Arrays.asList("F2"), rule("SYS_DEPARTMENT", "PARENTNAME"));
		// SYS_ROLE.NAME has a rule row without a starting port, while ISMODIFYPASSWORD gets no
		// rule at all.
		assertEquals(Collections.singletonList(null), rule("SYS_ROLE", "NAME"));
		assertEquals(Collections.emptyList(), rule("SYS_STAFF", "ISMODIFYPASSWORD"));
	}
}
