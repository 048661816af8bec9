/*
 * Checks that ReflectUtil.getClasses, given org.jsoup and false, finds Jsoup but not Document from
 * org.jsoup.nodes, so the scan stays out of subpackages.
 */
package bap.pp.util;

import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Test;

public class ReflectUtilTest {

	@Test
	public void nonRecursiveJarScanKeepsToThePackage() {
		Set<Class<?>> classes = ReflectUtil.getClasses(new String[] { "org.jsoup" }, false);
		assertTrue(classes.contains(Jsoup.class));
		assertTrue(!classes.contains(Document.class));
	}
}
