/*
 * Declares the string keys for a board item and its name, vendor, series, arch, core, instruction
 * set, description and firmware attributes; cpuNameType has no constants.
 */
package fr.ac6.mcu.ide.core;

public class BoardConstants {

	public static String BOARD_ITEM = "board";
	public static String BOARD_NAME = "name";
	public static String BOARD_VENDOR = "vendor";
	public static String BOARD_SERIES = "series";
	public static String BOARD_ARCH = "arch";
	public static String BOARD_CORE = "core";
	public static String BOARD_INSTRUCTION_SET = "instructionSet";
	public static String BOARD_DESCRIPTION = "description";
	public static String BOARD_FIRMWARE = "firmware";

	public enum cpuNameType {
	}
}
