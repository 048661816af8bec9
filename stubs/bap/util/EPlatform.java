/*
 * Stand-in for the maker's platform enum bap.util.EPlatform (not part of this repository):
 * the operating systems the machine-code code tells apart.
 */
package bap.util;

/**
 * 操作系统
 */
public enum EPlatform {
	Windows, Linux, Others
}
