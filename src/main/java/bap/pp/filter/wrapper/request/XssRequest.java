/*
 * Request wrapper that, when filterHtml is set, replaces < with &lt; and > with &gt; in parameter
 * values read through getParameter, getParameterValues and getParameterMap. With the flag off,
 * values pass through unchanged. Other accessors, such as the input stream, are not wrapped.
 */
package bap.pp.filter.wrapper.request;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * xss防御请求：读取参数时把其中的 &lt; 与 &gt; 转为 html 实体，使参数中的标签不能作为 html 输出
 */
public class XssRequest extends HttpServletRequestWrapper {

	/**
	 * 是否转义参数中的 html
	 */
	private boolean filterHtml;

	public XssRequest(HttpServletRequest request, boolean filterHtml) {
		super(request);
		this.filterHtml = filterHtml;
	}

	@Override
	public String getParameter(String name) {
		// A missing parameter stays null, because clean returns null unchanged.
		return clean(super.getParameter(name));
	}

	@Override
	public String[] getParameterValues(String name) {
		return clean(super.getParameterValues(name));
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		// Builds a new map rather than editing the container's map, which servlets may not modify.
		// LinkedHashMap keeps the original iteration order.
		Map<String, String[]> map = new LinkedHashMap<String, String[]>();
		for (Map.Entry<String, String[]> entry : super.getParameterMap().entrySet()) {
			map.put(entry.getKey(), clean(entry.getValue()));
		}
		return map;
	}

	private String[] clean(String[] values) {
		// A missing parameter stays null rather than becoming an empty array.
		if (values == null) {
			return null;
		}
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = clean(values[i]);
		}
		return result;
	}

	private String clean(String value) {
		if (value == null || !filterHtml) {
			return value;
		}
		// Example: "a<b>c" becomes "a&lt;b&gt;c"; quotes and & are left as they are.
		return value.replace("<", "&lt;").replace(">", "&gt;");
	}
}
