/*
 * Stand-in for the maker's platform class bap.core.ct.ExcelOperator (not part of this
 * repository): writes a list of objects to an Excel (HSSF) workbook.
 */
package bap.core.ct;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.springframework.beans.BeanWrapperImpl;

import bap.util.DateUtil;

/**
 * Excel导出
 */
public class ExcelOperator {

	/**
	 * 生成工作簿
	 * @param list 数据（实体或Map）
	 * @param columns 列定义，按迭代顺序：键为"表头;;宽度倍数"（宽度倍数可省略，1为20个字符宽），
	 *                值为取值路径，可嵌套，如"dept.name"；路径中任何一级为空时单元格为空
	 */
	public static HSSFWorkbook createExcel(List<?> list, Map<?, ?> columns) {
		HSSFWorkbook book = new HSSFWorkbook();
		HSSFSheet sheet = book.createSheet("Sheet1");
		HSSFCellStyle headStyle = book.createCellStyle();
		HSSFFont font = book.createFont();
		font.setBold(true);
		headStyle.setFont(font);

		HSSFRow head = sheet.createRow(0);
		int col = 0;
		for (Object key : columns.keySet()) {
			String[] parts = String.valueOf(key).split(";;");
			HSSFCell cell = head.createCell(col);
			cell.setCellValue(parts[0]);
			cell.setCellStyle(headStyle);
			int factor = 1;
			if (parts.length > 1) {
				try {
					factor = Math.max(1, Integer.parseInt(parts[1].trim()));
				} catch (NumberFormatException e) {
					factor = 1;
				}
			}
			sheet.setColumnWidth(col, Math.min(255, 20 * factor) * 256);
			col++;
		}

		if (list != null) {
			int rowIndex = 1;
			for (Object item : list) {
				HSSFRow row = sheet.createRow(rowIndex++);
				col = 0;
				for (Object path : columns.values()) {
					Object value = valueOf(item, String.valueOf(path));
					HSSFCell cell = row.createCell(col++);
					if (value instanceof Number) {
						cell.setCellValue(((Number) value).doubleValue());
					} else if (value instanceof Date) {
						cell.setCellValue(DateUtil.format((Date) value));
					} else if (value != null) {
						cell.setCellValue(value.toString());
					}
				}
			}
		}
		return book;
	}

	private static Object valueOf(Object item, String path) {
		Object current = item;
		for (String name : path.split("\\.")) {
			if (current == null) {
				return null;
			}
			if (current instanceof Map) {
				current = ((Map<?, ?>) current).get(name);
			} else {
				BeanWrapperImpl wrapper = new BeanWrapperImpl(current);
				if (!wrapper.isReadableProperty(name)) {
					return null;
				}
				current = wrapper.getPropertyValue(name);
			}
		}
		return current;
	}
}
