/*
 * Builds LinkerScript.ld in the project root by filling a linker-script template from the plugin's
 * bare_project resources with values taken from a Board. generate collects the memories of the
 * board and its ancestors, picks the first RAM to derive the stack top and the minimum stack size,
 * and renders one MEMORY line and one info line per memory. The helpers getMemoryName and
 * getMemType map each memory to its region name and access flags, and getAlign reuses that name
 * mapping to find section alignment. An existing LinkerScript.ld is left untouched.
 */
package fr.ac6.mcu.ide.engine;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.ITargetObject;
import fr.ac6.mcu.ide.core.Memory;
import fr.ac6.mcu.ide.core.Memory.Type;
import fr.ac6.mcu.utils.files.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.core.templateengine.process.ProcessHelper;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * Implementation of {@link ILinkScriptGenerator}. This creates the link script
 * file LinkerScript.ld
 * <p>
 * The generation goes from the template file*.ld
 */
public class MCULinkScriptGenerator implements ILinkScriptGenerator {
	private static String LINKERSCRIPT_FILENAME = "LinkerScript.ld";
	private static String BARE_PROJECT_DIRECTORY = "bare_project";
	/**
	 * Looked up inside the bare_project directory of the plugin's resource location by
	 * getLinkerScriptTemplateLocation.
	 */
	private static String LINKERSCRIPT_TEMPLATE = "template_linker_stm32_v2.ld";

	/**
	 * Each key names a $(key) macro in the template text, as in TEMPLATE_MEMORY_LINE, and is
	 * filled from the map handed to ProcessHelper.getValueAfterExpandingMacros.
	 */
	private static String TEMPLATE_CURRENT_YEAR = "current_year";
	private static String TEMPLATE_VAR_BOARD_NAME = "board";
	private static String TEMPLATE_VAR_MCU_NAME = "mcu";
	private static String TEMPLATE_VAR_FAMILY_NAME = "family";
	private static String TEMPLATE_VAR_ROM_SIZE = "rom_size";
	private static String TEMPLATE_VAR_ROM_ADDR = "rom_addr";
	private static String TEMPLATE_VAR_RAM_SIZE = "ram_size";
	private static String TEMPLATE_VAR_RAM_ADDR = "ram_addr";
	private static String TEMPLATE_VAR_STACK_ADDR = "stack_addr";
	private static String TEMPLATE_VAR_MIN_HEAP_SIZE = "min_heap_size";
	private static String TEMPLATE_VAR_MIN_STACK_SIZE = "min_stack_size";
	private static String TEMPLATE_VAR_CPU_NAME = "cpu";
	private static String TEMPLATE_VAR_MEMORY_INFOS = "mem_infos";
	private static String TEMPLATE_VAR_MEMORY_LINES = "mem_lines";
	private static String TEMPLATE_VAR_MEMORY_NAME = "mem_name";
	private static String TEMPLATE_VAR_MEMORY_TYPE = "mem_type";
	private static String TEMPLATE_VAR_MEMORY_SIZE = "mem_size";
	private static String TEMPLATE_VAR_MEMORY_ADDR = "mem_addr";
	private static String TEMPLATE_VAR_ROM_SECTION_ALIGN = "rom_align";
	private static String TEMPLATE_VAR_RAM_SECTION_ALIGN = "ram_align";

	private static String DEFAULT_SECTION_ALIGN = "4";
	private static String DEFAULT_MIN_HEAP_SIZE = "0";
	/**
	 * generate picks 0x400 when the first RAM holds more than 2048 bytes and
	 * DEFAULT_SMALL_MIN_STACK_SIZE otherwise.
	 */
	private static String DEFAULT_MIN_STACK_SIZE = "0x400";
	private static String DEFAULT_SMALL_MIN_STACK_SIZE = "0x40";

	/**
	 * Rendered per memory by generateMemoryLine; a ROM-typed FLASH at 0x8000000 of 64 KB gives the
	 * ROM xml key, "(rx)", "ORIGIN = 0x8000000, LENGTH = 64K".
	 */
	private static String TEMPLATE_MEMORY_LINE = "  $(mem_name) ($(mem_type))\t\t: ORIGIN = $(mem_addr), LENGTH = $(mem_size)K";
	private static String TEMPLATE_MEMORY_INFO_LINE = "**                $(mem_size)Kbytes $(mem_name)";

	private static String NEW_LINE = "\n";

	/**
	 * Workspace project that receives LinkerScript.ld; set only through the public constructor.
	 */
	private IProject project;

	private MCULinkScriptGenerator() {
	}

	public MCULinkScriptGenerator(IProject project) {
		this.project = project;
	}

	@Override
	public void generate(Board board) {
		String filePath = getLinkerScriptTemplateLocation();
		if (board != null) {
			// Ancestor memories come first in this list, so the RAM search below and getAlign
			// favour an ancestor's entry over the board's own.
			ArrayList<Memory> listMem = getMemories(board);

			Memory ramMemory = null;
			// Only the first RAM-typed memory is kept; it alone drives the stack address and the
			// minimum stack size.
			for (Memory mem : listMem) {
				if (mem.getType().equals(Type.RAM)) {
					ramMemory = mem;
					break;
				}
			}

			Map<String, String> mapRemplace = new HashMap<String, String>();
			// Fills the current_year macro from the system clock at generation time.
			mapRemplace.put(TEMPLATE_CURRENT_YEAR, Integer.toString(Calendar.getInstance().get(Calendar.YEAR)));
			mapRemplace.put(TEMPLATE_VAR_BOARD_NAME, board.getName());
			mapRemplace.put(TEMPLATE_VAR_MCU_NAME, board.getMcu().getName());
			mapRemplace.put(TEMPLATE_VAR_FAMILY_NAME, board.getMcu().getParent().getName());
			// Integer.decode accepts the "0x" prefix; RAM at 0x20000000 with 20480 bytes gives
			// 0x20000000 + 0x5000, written as "0x20005000".
			mapRemplace.put(TEMPLATE_VAR_STACK_ADDR,
					"0x" + Integer.toHexString(Integer.decode(ramMemory.getAddress()) + ramMemory.getBytesSize()));
			mapRemplace.put(TEMPLATE_VAR_MIN_HEAP_SIZE, DEFAULT_MIN_HEAP_SIZE);
			// Exactly 2048 bytes is not above the limit, so it gets the small 0x40 stack.
			if (ramMemory.getBytesSize() > 2048) {
				mapRemplace.put(TEMPLATE_VAR_MIN_STACK_SIZE, DEFAULT_MIN_STACK_SIZE);
			} else {
				mapRemplace.put(TEMPLATE_VAR_MIN_STACK_SIZE, DEFAULT_SMALL_MIN_STACK_SIZE);
			}

			String memInfo = "";
			String memLine = "";
			// Each memory contributes one info line and one MEMORY line, in list order, each ended
			// by a newline.
			for (Memory mem : listMem) {
				memInfo += generateMemoryInfoLine(mem) + NEW_LINE;
				memLine += generateMemoryLine(mem) + NEW_LINE;
			}

			mapRemplace.put(TEMPLATE_VAR_MEMORY_INFOS, memInfo.trim());
			// trim also strips the two leading spaces of the first rendered line, so they are
			// added back to keep every line indented alike.
			mapRemplace.put(TEMPLATE_VAR_MEMORY_LINES, "  " + memLine.trim());
			// Alignment comes from the memory whose mapped name equals the ROM or RAM xml key,
			// else DEFAULT_SECTION_ALIGN.
			mapRemplace.put(TEMPLATE_VAR_ROM_SECTION_ALIGN, getAlign(listMem, Type.ROM));
			mapRemplace.put(TEMPLATE_VAR_RAM_SECTION_ALIGN, getAlign(listMem, Type.RAM));

			// If reading the template fails, the error is shown and no LinkerScript.ld is created.
			InputStream contents = null;
			try {
				// The template is read through a temporary clone, and the expanded text becomes
				// the byte stream written below using the platform default charset.
				File templateFile = FileUtils.createTemporaryFileClone(new File(filePath));
				URL path = templateFile.toURI().toURL();
				String fileContents = ProcessHelper.readFromFile(path);
				fileContents = ProcessHelper.getValueAfterExpandingMacros(fileContents,
						ProcessHelper.getReplaceKeys(fileContents), mapRemplace);
				contents = new ByteArrayInputStream(fileContents.getBytes());
			} catch (IOException e) {
				MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Creating minimal project error",
						"Create minimal project failure: cannot read template source", e);
				e.printStackTrace();
				return;
			}

			try {
				IFile iFile = project.getFile(LINKERSCRIPT_FILENAME);
				// An existing LinkerScript.ld is never overwritten; the refresh still runs so the
				// workspace sees the file either way.
				if (!iFile.exists()) {
					iFile.create(contents, true, null);
				}
				iFile.refreshLocal(IResource.DEPTH_ONE, null);
				project.refreshLocal(IResource.DEPTH_INFINITE, null);
			} catch (CoreException e) {
				MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Creating minimal project error",
						"Create minimal project failure: cannot copy template", e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the absolute template path, or null after showing an error dialog when the resource
	 * location cannot be resolved.
	 */
	private static String getLinkerScriptTemplateLocation() {
		try {
			File bareProjResources = new File(
					MCUIdePlugin.getResourceLocation() + File.separatorChar + BARE_PROJECT_DIRECTORY);
			File scriptTemplate = new File(bareProjResources, LINKERSCRIPT_TEMPLATE);
			return scriptTemplate.getAbsolutePath();
		} catch (URISyntaxException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Creating minimal project error",
					"Create minimal project failure: cannot read template source", e);
		} catch (IOException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Creating minimal project error",
					"Create minimal project failure: cannot read template source", e);
		}

		return null;
	}

	/**
	 * Recurses up the parent chain while the parent is an ITargetObject, appending each level's
	 * memories after its ancestors', so the topmost ancestor's memories come first.
	 */
	private static ArrayList<Memory> getMemories(ITargetObject target) {
		ArrayList<Memory> listMem = new ArrayList<Memory>();

		if (target.getParent() != null && target.getParent() instanceof ITargetObject) {
			listMem.addAll(getMemories((ITargetObject) target.getParent()));
		}

		listMem.addAll(target.getListMemories());

		return listMem;
	}

	private static String generateMemoryLine(Memory mem) {
		Map<String, String> mapRemplace = new HashMap<String, String>();
		mapRemplace.put(TEMPLATE_VAR_MEMORY_NAME, getMemoryName(mem));
		mapRemplace.put(TEMPLATE_VAR_MEMORY_TYPE, getMemType(mem));
		mapRemplace.put(TEMPLATE_VAR_MEMORY_SIZE, Integer.toString(mem.getKBytesSize()));
		mapRemplace.put(TEMPLATE_VAR_MEMORY_ADDR, mem.getAddress());
		return ProcessHelper.getValueAfterExpandingMacros(TEMPLATE_MEMORY_LINE,
				ProcessHelper.getReplaceKeys(TEMPLATE_MEMORY_LINE), mapRemplace);
	}

	/**
	 * Same map as generateMemoryLine minus the address; the info template has no $(mem_type) or
	 * $(mem_addr) macro.
	 */
	private static String generateMemoryInfoLine(Memory mem) {
		Map<String, String> mapRemplace = new HashMap<String, String>();
		mapRemplace.put(TEMPLATE_VAR_MEMORY_NAME, getMemoryName(mem));
		mapRemplace.put(TEMPLATE_VAR_MEMORY_TYPE, getMemType(mem));
		mapRemplace.put(TEMPLATE_VAR_MEMORY_SIZE, Integer.toString(mem.getKBytesSize()));
		return ProcessHelper.getValueAfterExpandingMacros(TEMPLATE_MEMORY_INFO_LINE,
				ProcessHelper.getReplaceKeys(TEMPLATE_MEMORY_INFO_LINE), mapRemplace);
	}

	/**
	 * RAM becomes "xrw"; every other type, ROM included, becomes "rx".
	 */
	private static String getMemType(Memory mem) {
		if (mem.getType().equals(Type.RAM)) {
			return "xrw";
		} else {
			return "rx";
		}
	}

	/**
	 * Renames RAMEXEC of RAM type to the RAM xml key, and FLASH or EEP_PROG_MEM of ROM type to the
	 * ROM xml key only when the address string is exactly "0x8000000"; "0x08000000" keeps its own
	 * name.
	 */
	private static String getMemoryName(Memory mem) {
		if (mem.getName().equals("RAMEXEC") && mem.getType().equals(Type.RAM)) {
			return Type.RAM.getXmlKey();
		} else if ((mem.getName().equals("FLASH") || mem.getName().equals("EEP_PROG_MEM")) && mem.getType().equals(Type.ROM) && mem.getAddress().equals("0x8000000")) {
			return Type.ROM.getXmlKey();
		}

		return mem.getName();
	}

	/**
	 * Returns the min alignment of the first memory in list order whose mapped name matches the
	 * type's xml key, or "4" when none matches.
	 */
	private static String getAlign(ArrayList<Memory> listMem, Type type) {
		for (Memory mem : listMem) {
			if (getMemoryName(mem).equals(type.getXmlKey())) {
				return mem.getMinAlign();
			}
		}

		return DEFAULT_SECTION_ALIGN;
	}

}
