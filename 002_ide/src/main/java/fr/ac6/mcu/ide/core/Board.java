/*
 * Models a board in the target-part hierarchy: its name, owning MCU id, debug interfaces and
 * devices, SVD, memories, peripherals, firmwares and C defines. Several values come from the
 * parent MCU, which is looked up by mcuId in MCUIdeResources on every getParent call; these
 * include the fallback debug interfaces, core option, marketing status and multi-core flag. Ids
 * are stored lowercase, and the empty id marks a generic board. Plain equality, hashing and
 * ordering go by name only, while the usage-aware equals also compares the custom flag, the MCU
 * and, for debugging, the debug sets.
 */
package fr.ac6.mcu.ide.core;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.MCUIdeProjectTargetPartsManager.BoardUsageType;
import fr.ac6.mcu.utils.files.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;

public class Board implements ITargetObject {

	public static String ELEMENT_NAME = "board";
	public static String ELEMENT_ATTR = "id";
	
	/**
	 * Filled on the first getGenericNameSet call and not rebuilt by that method afterwards.
	 */
	public static Set<String> genericBoardNameSet = null;

	public static String NAME = "name";
	
	public static String STATUS = "status";

	public static String MCU_ID = "mcuId";

	public static String DBG_IF = "dbgIF";
	public static String DBG_DEV = "dbgDEV";

	public static String MEMORIES = "memories";
	public static String SVD = "svd";
	public static String PERIPHERALS = "peripherals";
	public static String FIRMWARES = "firmwares";

	public static String CDEFINES = "CDefines";

	private String id;
	private String name;

	/** The reserved generic board identifier. */
	private static final String GENERIC_ID = ""; //$NON-NLS-1$

	/** The generic board name. */
	private static final String GENERIC_BOARD_NAME = "genericBoard"; //$NON-NLS-1$

	private MarketingStatus status = null;

	/**
	 * The board's own interfaces; when empty, getDbgIFSet answers with the parent MCU's set
	 * instead.
	 */
	private Set<DebugInterface> dbgIFSet;

	/**
	 * When empty, getDbgDEVSet reports every DebugDevice constant instead.
	 */
	private Set<DebugDevice> dbgDEVSet;

	private Svd svd;

	/**
	 * The list setters store the given reference, so the copy constructor and overwrites leave
	 * both boards sharing the same list objects.
	 */
	private ArrayList<Memory> listMemories = new ArrayList<Memory>();
	private ArrayList<Peripheral> listPeripherals = new ArrayList<Peripheral>();
	private ArrayList<Firmware> listFirmwares = new ArrayList<Firmware>();

	private ArrayList<CDefine> listCDefines = new ArrayList<CDefine>();

	// Management attributes
	private String mcuId;
	private IDevice deviceSVD;

	private boolean custom;
	private boolean tested;

	/**
	 * The generic id is stored by setId before it throws, so a board built here starts generic,
	 * tested and not custom.
	 */
	public Board() {
		dbgIFSet = new HashSet<ITargetPart.DebugInterface>();
		dbgDEVSet = new HashSet<>();
		try {
			this.setId(GENERIC_ID);
		} catch (CoreException ex) {
			// The generic ID is reserved: it is stored, then the exception is ignored
		}
		setTested(true);
		setCustom(false);
	}

	/**
	 * The id is copied before the name, so for a non-empty id setName keeps the other board's
	 * name. The debug sets are read through the getters, so an empty source set is copied as its
	 * fallback: the MCU's interfaces or every DebugDevice.
	 */
	public Board(Board other) {
		this();
		try {
			this.setId(other.getId());
		} catch (CoreException e) {
			// reserved id, ignored
		}
		this.setName(other.getName());
		for (DebugDevice dbgDev : other.getDbgDEVSet())
			this.addDbgDEV(dbgDev);
		for (DebugInterface dbgIF : other.getDbgIFSet())
			this.addDbgIF(dbgIF);
		this.setCustom(other.isCustom());
		this.setMcuId(other.getMcuId());
		this.setMarketingStatus(other.getMarketingStatus());
		this.setSvd(other.getSvd());
		this.setTested(other.isTested());
		this.setDevice(other.getDevice());
		this.setListCDefines(other.getListCDefines());
		this.setListMemories(other.getListMemories());
		this.setListFirmwares(other.getListFirmwares());
		this.setListPeripherals(other.getListPeripherals());

	}

	/**
	 * The id is lowercased while the name keeps the caller's casing, so "ABC-1" gives id "abc-1"
	 * and name "ABC-1". An empty id propagates the CoreException from setId.
	 */
	public Board(String id) throws CoreException {
		this();
		this.setId(id.toLowerCase());
		this.setName(id);
		setTested(true);
		setCustom(false);
	}

	@Override
	public String getId() {
		return id;
	}

	/**
	 * A null id leaves the current id unchanged. The empty id is stored first and only then
	 * reported as reserved, so callers that catch the exception still end up with the generic id.
	 */
	@Override
	public void setId(String id) throws CoreException {
		if (id != null)
			this.id = id.toLowerCase();
		if (GENERIC_ID.equals(id))
			throw new CoreException(new Status(Status.ERROR, MCUIdePlugin.getUniqueIdentifier(),
					"Used board object id is reserved"));
	}

	@Override
	public String getName() {
		return getName(false);
	}

	/**
	 * With decoration, the label of the board's own status is appended, falling back to the MCU's
	 * status and then the default.
	 */
	@Override
	public String getName(boolean applyMarketingStatusDecoration) {
		if (!applyMarketingStatusDecoration)
			return name;
		else {
			if (getMarketingStatus() == null)
				return name;
			else
				return name + getMarketingStatus().getDecorationLabel();
		}
	}

	/**
	 * For a non-generic id the argument is kept. For the generic id the argument is ignored: the
	 * name becomes the generic board name when the parent MCU resolves, otherwise null.
	 */
	@Override
	public void setName(String name) {
		if (!GENERIC_ID.equals(id))
			this.name = name;
		else {
			Mcu mcu = getMcu();
			if (mcu != null) {
				this.name = getGenericName();
			} else
				this.name = null;
		}
	}
	private String getGenericName() {
		return getGenericName(getMcu());
	}

	private static String getGenericName(Mcu mcu) {
			return GENERIC_BOARD_NAME;
	}

	/**
	 * Built once from the supported MCU set; isGeneric tests a board's name against it.
	 */
	public static Set<String> getGenericNameSet() {
		if (genericBoardNameSet == null) {
			genericBoardNameSet = new HashSet<String>();
			for (Mcu mcu : MCUIdeResources.getInstance().getSupportedMcuSet(true))
				genericBoardNameSet.add(getGenericName(mcu));
		}
		return genericBoardNameSet;
	}

	/**
	 * A single interface is returned as is and none gives null. Among several, the first one
	 * marked default wins, otherwise whichever the set's iteration order yields first.
	 */
	@Override
	public DebugInterface getDbgIF() {
		if (getDbgIFSet().size() == 1) {
			return getDbgIFSet().iterator().next();
		} else if (getDbgIFSet().isEmpty()) {
			return null;
		} else {
			for (DebugInterface dbgIF : getDbgIFSet()) {
				if (dbgIF.isDefault())
					return dbgIF;
			}
			return getDbgIFSet().iterator().next();
		}

	}

	/**
	 * Returns the board's own set object when it is non-empty, otherwise the parent MCU's set.
	 */
	@Override
	public Set<DebugInterface> getDbgIFSet() {
		if (!this.dbgIFSet.isEmpty())
			return this.dbgIFSet;
		else {
			return getMcu().getDbgIFSet();
		}
	}

	@Override
	public void addDbgIF(DebugInterface dbgIF) {
		if (dbgIF != null)
			this.dbgIFSet.add(dbgIF);
	}

	/**
	 * Same choice rule as getDbgIF, applied to getDbgDEVSet and its fallback.
	 */
	public DebugDevice getDbgDEV() {
		if (getDbgDEVSet().size() == 1) {
			return getDbgDEVSet().iterator().next();
		} else if (getDbgDEVSet().isEmpty()) {
			return null;
		} else {
			for (DebugDevice dbgDev : getDbgDEVSet()) {
				if (dbgDev.isDefault())
					return dbgDev;
			}
			return getDbgDEVSet().iterator().next();
		}

	}

	/**
	 * The fallback is a fresh set, so changes made to it do not reach the board.
	 */
	public Set<DebugDevice> getDbgDEVSet() {
		if (!dbgDEVSet.isEmpty())
			return dbgDEVSet;
		else
			return new HashSet<>(Arrays.asList(DebugDevice.values()));
	}

	public void addDbgDEV(DebugDevice dbgDEV) {
		if (dbgDEV != null)
			this.dbgDEVSet.add(dbgDEV);
	}

	@Override
	public Svd getSvd() {
		return svd;
	}

	@Override
	public void setSvd(Svd svd) {
		this.svd = svd;
	}

	@Override
	public ArrayList<Memory> getListMemories() {
		return listMemories;
	}

	@Override
	public void setListMemories(ArrayList<Memory> listMemories) {
		this.listMemories = listMemories;
	}

	@Override
	public ArrayList<Peripheral> getListPeripherals() {
		return listPeripherals;
	}

	@Override
	public void setListPeripherals(ArrayList<Peripheral> listPeripherals) {
		this.listPeripherals = listPeripherals;
	}

	@Override
	public ArrayList<Firmware> getListFirmwares() {
		return listFirmwares;
	}

	@Override
	public void setListFirmwares(ArrayList<Firmware> listFirmwares) {
		this.listFirmwares = listFirmwares;
	}

	@Override
	public ArrayList<CDefine> getListCDefines() {
		return listCDefines;
	}

	@Override
	public void setListCDefines(ArrayList<CDefine> listCDefines) {
		this.listCDefines = listCDefines;
	}

	public String getMcuId() {
		return mcuId;
	}

	/**
	 * For a generic board, this is where it gets an identity. setName(null) now resolves the MCU
	 * and picks "genericBoard", then setId turns that into the id "genericboard". If the MCU id
	 * resolves to nothing, the name stays null and setId(null) leaves the id empty.
	 */
	public void setMcuId(String mcuId) {
		this.mcuId = mcuId.toLowerCase();
		if (GENERIC_ID.equals(id)) {
			// If we have to give a default name, we need the MCU to be set.
			this.setName(null);
			try {
				this.setId(this.getName());
			} catch (CoreException ex) {
				// reserved id, ignored
			}
		}
	}

	public boolean isTested() {
		return tested;
	}

	public void setTested(boolean isTested) {
		this.tested = isTested;
	}

	public boolean isCustom() {
		return custom;
	}

	public void setCustom(boolean isCustom) {
		this.custom = isCustom;
	}

	/**
	 * Tests the name, not the id, so a generic board keeps counting as generic after setMcuId has
	 * given it a non-empty id.
	 */
	public boolean isGeneric() {
		return Board.getGenericNameSet().contains(getName());
	}

	@Override
	public IDevice getDevice() {
		return deviceSVD;
	}

	@Override
	public void setDevice(IDevice device) {
		this.deviceSVD = device;
	}

	@Override
	public void parseCMSIS_SVD(File cmsis_svd_file) {
	}

	@Override
	public String getCoreOption() {
		return ((Mcu) this.getParent()).getCoreOption();
	}

	@Override
	public String getParentId() {
		return this.getMcuId();
	}

	/**
	 * A null or empty mcuId gives null without a lookup. Otherwise the result is whatever
	 * MCUIdeResources holds for that id, which callers such as setName check for null.
	 */
	@Override
	public ITargetPart getParent() {
		if (getParentId() != null && !getParentId().isEmpty()) {
			return MCUIdeResources.getInstance().getMcuFromId(getParentId());
		} else {
			return null;
		}
	}

	@Override
	public Set<ITargetPart> getChildren(boolean includingObsoleteOnes) {
		return null;
	}

	@Override
	public String toString() {
		return "Board " + id + " - name : " + name + " - parent mcu : " + mcuId;
	}

	/**
	 * Only custom boards get a file here. It is the first ".xml" entry in the custom board folder
	 * whose name, after FileUtils.stripExtension, equals the board name. A folder that cannot be
	 * listed gives null.
	 */
	public File getDefFile() {
		if (custom) {
			File customBoardLocation = new File(MCUIdePlugin.getCustomBoardLocation());
			File[] files = customBoardLocation.listFiles();
			if (files == null)
				return null;
			for (File f : files) {
				if (f.getName().endsWith(".xml")
						&& FileUtils.stripExtension(f.getName()).equals(this.getName()))
					return f;
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Equality by name only, matching hashCode. Two boards with the same name on different MCUs
	 * are equal here; the usage-aware overload also compares MCU and custom flag.
	 */
	@Override
	public boolean equals(Object target) {
		if (target == null)
			return false;

		if (target instanceof Board) {
			return getName().equals(((Board)target).getName());
		} else
			return false;
	}

	@Override
	public int hashCode() {
		return getName().hashCode();
	}

	/**
	 * Orders boards by name; any target that is not a Board compares as 0.
	 */
	@Override
	public int compareTo(ITargetObject board) {
		if (board instanceof Board) {
				if (getName().compareTo(board.getName()) > 0)
					return 1;
				else if (getName().compareTo(board.getName()) < 0)
					return -1;
			return 0;
		} else
			return 0;
	}

	/**
	 * A null usage falls back to name equality. Otherwise a missing name or an unresolved MCU on
	 * either side gives false. Build and new-project setup compare custom flag, name and MCU.
	 * Debug also requires equal debug device and interface sets, checked by containment both ways
	 * after the fallbacks apply. Any other usage gives false.
	 */
	public boolean equals(Board board, BoardUsageType usage) {
		if (usage == null)
			return this.equals(board);
		else {
			if (board == null)
				return false;
			else if (getName() == null || board.getName() == null
					|| getMcu() == null || board.getMcu() == null)
				return false;
			else if (usage.equals(BoardUsageType.PRJ_BUILD)
					|| usage.equals(BoardUsageType.NEW_PRJ_SETUP)) {
				if (isCustom() == board.isCustom() 
					&& getName().equals(board.getName()) 
					&& getMcu().equals(board.getMcu()))
					return true;
				else
					return false;
			} else if (usage.equals(BoardUsageType.PRJ_DEBUG)) {
				if (isCustom() == board.isCustom() 
					&& getName().equals(board.getName()) 
					&& getMcu().equals(board.getMcu())
					&& getDbgDEVSet().containsAll(board.getDbgDEVSet())
					&& board.getDbgDEVSet().containsAll(getDbgDEVSet())
					&& getDbgIFSet().containsAll(board.getDbgIFSet())
					&& board.getDbgIFSet().containsAll(getDbgIFSet()))
					return true;
				else
					return false;
			} else
				return false;
		}
	}

	/**
	 * Copies the target's content but keeps this board's id, mcuId, marketing status and device.
	 * The name goes through setName, so a generic board keeps its generic name. The debug sets are
	 * refilled from the target's getters, so fallbacks become explicit entries, while the list
	 * fields end up shared.
	 */
	@Override
	public void overwrites(ITargetPart target) {
		if (target instanceof Board) {
			this.setName(((Board) target).getName());
			this.dbgIFSet.clear();
			this.dbgIFSet.addAll(((Board) target).getDbgIFSet());
			this.dbgDEVSet.clear();
			this.dbgDEVSet.addAll(((Board) target).getDbgDEVSet());

			this.setSvd(((Board) target).getSvd());
			this.setListMemories(((Board) target).getListMemories());
			this.setListPeripherals(((Board) target).getListPeripherals());
			this.setListFirmwares(((Board) target).getListFirmwares());
			this.setListCDefines(((Board) target).getListCDefines());
			this.setTested(((Board) target).tested);
			this.setCustom(((Board) target).custom);
		}
	}

	@Override
	public Mcu getMcu() {
		return (Mcu) getParent();
	}

	@Override
	public MarketingStatus getMarketingStatus() {
		if (status != null)
			return status;
		else {
			Mcu mcu = getMcu();
			if (mcu != null)
				return getMcu().getMarketingStatus();
			else
				return MarketingStatus.getDefault();
		}
	}

	@Override
	public void setMarketingStatus(MarketingStatus status) {
		this.status = status;
	}

	/**
	 * Needs a non-empty mcuId that resolves to an MCU, and a non-empty name; build and setup ask
	 * nothing more. For debug, a standard board passes when a device and an interface can be
	 * chosen, fallbacks included. A custom board must itself declare exactly one of each, read
	 * from the raw fields so fallbacks do not count.
	 */
	public boolean isUsageCompliant(BoardUsageType usage) {
		if (getMcuId() == null || getMcuId().isEmpty())
			return false;
		else {
			Mcu mcu = MCUIdeResources.getInstance().getMcuFromId(getMcuId());
			if (mcu == null)
				return false;
			else {
				if (getName() == null || getName().isEmpty())
					return false;
				else {
					if (usage.equals(BoardUsageType.PRJ_BUILD)
							|| usage.equals(BoardUsageType.NEW_PRJ_SETUP)) {
						return true;
					} else if (usage.equals(BoardUsageType.PRJ_DEBUG)) {
						if (!isCustom()) {
							if (getDbgDEV() != null && getDbgIF() != null)
								return true;
						} else {
							if (dbgDEVSet.size() == 1 && dbgIFSet.size() == 1) {
								return true;
							}
						}
					}
				}
			}
			return false;
		}
	}

	/**
	 * Each define from ITargetPart.getListSymbols is reduced by getDefineValue, so "-DFOO-BAR"
	 * yields "FOO_BAR".
	 */
	public List<String> getSymbols() {
		List<String> symbolList = new ArrayList<>();
		for (CDefine cdef : ITargetPart.getListSymbols(this)) {
			symbolList.add(cdef.getDefineValue());
		}
		return symbolList;
	}

	@Override
	public boolean isMultiCore() {
		return getMcu().isMultiCore();
	}
}
