/*
 * Turns one target definition XML file into lists of families, MCUs, boards and download server
 * names. The constructor loads the whole file into a DOM tree, so I/O and XML errors surface
 * there. parse then walks the root's direct children once and dispatches on each element's name.
 * readPart fills the fields that all three target kinds share, and memories and cDefines fill the
 * nested lists. Call parse once before reading the getters. The lists keep growing on every call,
 * and each getter hands out the live list.
 */
package fr.ac6.mcu.ide.parser;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.CDefine;
import fr.ac6.mcu.ide.core.Family;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.core.ITargetPart.DebugDevice;
import fr.ac6.mcu.ide.core.ITargetPart.DebugDeviceLegacy;
import fr.ac6.mcu.ide.core.ITargetPart.DebugInterface;
import fr.ac6.mcu.ide.core.ITargetPart.MarketingStatus;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.core.Memory;
import fr.ac6.mcu.ide.core.Peripheral;
import fr.ac6.mcu.ide.core.Svd;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads a target definition file: families, MCUs and boards as sibling elements of the root, each
 * with an id attribute and its fields as child elements, plus the firmware download servers.
 */
public class TargetsParser {

	/**
	 * Name the root element must have, or parse rejects the file.
	 */
	public static String TARGET_DEFINITIONS = "targetDefinitions"; //$NON-NLS-1$
	public static String SERVER = "server"; //$NON-NLS-1$
	public static String PERIPHERAL = "peripheral"; //$NON-NLS-1$

	private final Document document;
	private final List<Family> listFamilies = new ArrayList<>();
	private final List<Mcu> listMcus = new ArrayList<>();
	private final List<Board> listBoards = new ArrayList<>();
	private final List<String> listServers = new ArrayList<>();

	/**
	 * Parsing happens here, so a file that is missing or malformed throws before any parse call.
	 */
	public TargetsParser(String absoluteFilePath) throws ParserConfigurationException, SAXException, IOException {
		document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(absoluteFilePath));
	}

	public void parse() throws CoreException {
		Element root = document.getDocumentElement();
		// The check runs before any child is read, so a rejected file leaves every list empty.
		if (!TARGET_DEFINITIONS.equals(root.getNodeName())) {
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(),
					"Not a target definition file: root element " + root.getNodeName()));
		}
		// All direct children are visited in document order. An element name that matches none of
		// the branches below is skipped without error.
		for (Element element : children(root, null)) {
			String name = element.getNodeName();
			String id = element.getAttribute(Family.ELEMENT_ATTR);
			if (name.equals(Family.ELEMENT_NAME)) {
				Family family = new Family(id);
				family.setName(text(element, Family.NAME));
				family.setFamilyId(text(element, Family.FAMILY_ID));
				readPart(family, element);
				listFamilies.add(family);
			} else if (name.equals(Mcu.ELEMENT_NAME)) {
				Mcu mcu = new Mcu(id);
				mcu.setName(text(element, Mcu.NAME));
				mcu.setDieId(text(element, Mcu.DIE_ID));
				mcu.setCore(text(element, Mcu.CORE));
				mcu.setFpu(text(element, Mcu.FPU));
				mcu.setFamilyId(text(element, Mcu.FAMILY_ID));
				mcu.setPackage(text(element, Mcu.PACKAGE));
				mcu.setListMemories(memories(element));
				readPart(mcu, element);
				listMcus.add(mcu);
			} else if (name.equals(Board.ELEMENT_NAME)) {
				Board board = new Board(id);
				// Setting the name only when a name element exists keeps an absent element from
				// overwriting the board's name with null.
				if (text(element, Board.NAME) != null) {
					board.setName(text(element, Board.NAME));
				}
				board.setMcuId(text(element, Board.MCU_ID));
				for (Element device : children(element, Board.DBG_DEV)) {
					// Each debug device text is looked up as a current key first, then as a legacy
					// key mapped to its common device. A key that matches neither is dropped.
					DebugDevice debugDevice = DebugDevice.fromXmlKey(device.getTextContent().trim());
					if (debugDevice == null && DebugDeviceLegacy.fromXmlKey(device.getTextContent().trim()) != null) {
						debugDevice = DebugDeviceLegacy.fromXmlKey(device.getTextContent().trim()).getCommon();
					}
					if (debugDevice != null) {
						board.addDbgDEV(debugDevice);
					}
				}
				board.setListMemories(memories(element));
				readPart(board, element);
				listBoards.add(board);
			} else if (name.equals(SERVER)) {
				// Server entries are kept as trimmed text, in file order.
				listServers.add(element.getTextContent().trim());
			}
		}
	}

	/** The fields that families, MCUs and boards share */
	private void readPart(ITargetPart part, Element element) {
		// The marketing status is set only when the element has a status child.
		if (text(element, Family.STATUS) != null) {
			part.setMarketingStatus(MarketingStatus.fromXmlKey(text(element, Family.STATUS)));
		}
		for (Element dbgIF : children(element, Family.DBG_IF)) {
			DebugInterface debugInterface = DebugInterface.fromXmlKey(dbgIF.getTextContent().trim());
			if (debugInterface != null) {
				part.addDbgIF(debugInterface);
			}
		}
		if (text(element, Family.SVD) != null) {
			part.setSvd(new Svd(text(element, Family.SVD)));
		}
		// Peripherals from every peripherals block are merged into one list. The part always gets
		// a list, which is empty when there are none.
		ArrayList<Peripheral> peripherals = new ArrayList<>();
		for (Element list : children(element, Family.PERIPHERALS)) {
			for (Element peripheral : children(list, PERIPHERAL)) {
				peripherals.add(new Peripheral(peripheral.getTextContent().trim()));
			}
		}
		part.setListPeripherals(peripherals);
		ArrayList<Firmware> firmwares = new ArrayList<>();
		for (Element list : children(element, Family.FIRMWARES)) {
			for (Element item : children(list, Firmware.ELEMENT_NAME)) {
				Firmware firmware = new Firmware();
				firmware.setName(text(item, Firmware.NAME));
				firmware.setType(Firmware.Type.fromString(text(item, Firmware.TYPE)));
				firmware.setRelease(text(item, Firmware.RELEASE_FILE));
				firmware.setReleaseMd5(text(item, Firmware.RELEASE_MD5));
				firmware.setPatch(text(item, Firmware.PATCH_FILE));
				firmware.setPatchMd5(text(item, Firmware.PATCH_MD5));
				// A firmware's defines are read from under its own item, apart from the part's
				// defines.
				firmware.setListCDefines(cDefines(item));
				firmwares.add(firmware);
			}
		}
		part.setListFirmwares(firmwares);
		// cDefines only looks at direct children, so the firmware defines read above never leak
		// into the part's own list.
		part.setListCDefines(cDefines(element));
	}

	private static ArrayList<CDefine> cDefines(Element element) {
		ArrayList<CDefine> defines = new ArrayList<>();
		for (Element list : children(element, Family.CDEFINES)) {
			for (Element define : children(list, CDefine.ELEMENT_NAME)) {
				defines.add(new CDefine(define.getTextContent().trim()));
			}
		}
		return defines;
	}

	private static ArrayList<Memory> memories(Element element) {
		ArrayList<Memory> memories = new ArrayList<>();
		for (Element list : children(element, Mcu.MEMORIES)) {
			for (Element item : children(list, Memory.ELEMENT_NAME)) {
				// Address, size, algorithm and page size are set even when their element is
				// absent, in which case they are null.
				Memory memory = new Memory(text(item, Memory.NAME), Memory.Type.fromXmlKey(text(item, Memory.TYPE)));
				memory.setAddress(text(item, Memory.ADDRESS));
				memory.setSize(text(item, Memory.SIZE));
				memory.setAlgo(text(item, Memory.ALGO));
				if (text(item, Memory.MIN_ALIGN) != null) {
					memory.setMinAlign(text(item, Memory.MIN_ALIGN));
				}
				if (text(item, Memory.BUS_SIZE) != null) {
					// Bus size and chip count are parsed as decimal integers. For example "32"
					// gives 32, while "0x20" throws NumberFormatException out of parse.
					memory.setBusSize(Integer.parseInt(text(item, Memory.BUS_SIZE)));
				}
				if (text(item, Memory.NB_CHIPS) != null) {
					memory.setNbChips(Integer.parseInt(text(item, Memory.NB_CHIPS)));
				}
				memory.setPageSize(text(item, Memory.PAGE_SIZE));
				memories.add(memory);
			}
		}
		return memories;
	}

	/** The child elements of the given name, or all of them for a null name */
	private static List<Element> children(Element parent, String name) {
		// Only direct children are scanned, not deeper descendants, and text and comment nodes are
		// skipped.
		List<Element> children = new ArrayList<>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && (name == null || name.equals(node.getNodeName()))) {
				children.add((Element) node);
			}
		}
		return children;
	}

	/** The trimmed text of the first child element of the given name, null when there is none */
	private static String text(Element parent, String name) {
		List<Element> children = children(parent, name);
		// Only the first match counts. getTextContent joins all nested text, so " STM32 " gives
		// "STM32".
		return children.isEmpty() ? null : children.get(0).getTextContent().trim();
	}

	/**
	 * Returns the live list that parse filled, not a copy.
	 */
	public List<Family> getListFamilies() {
		return listFamilies;
	}

	public List<Mcu> getListMcus() {
		return listMcus;
	}

	public List<Board> getListBoards() {
		return listBoards;
	}

	public List<String> getListServers() {
		return listServers;
	}
}
