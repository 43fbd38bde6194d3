/*
 * Models one microcontroller as a target part: identity, core, FPU, package, memory, peripheral,
 * firmware and define lists, and an SVD device, with lookups through MCUIdeResources to reach its
 * family and its boards. Marketing status and debug interfaces fall back to the parent family when
 * the MCU holds none of its own, so the family must resolve for those calls. equals and hashCode
 * read only the id, and compareTo orders other Mcu objects by it, so the id must be set before an
 * MCU goes into a set or a sorted collection. overwrites copies every field except id, family id,
 * status, debug interfaces and device from another Mcu.
 */
package fr.ac6.mcu.ide.core;

import fr.ac6.mcu.ide.MCUIdeResources;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class Mcu implements ITargetObject {

	public static String ELEMENT_NAME = "mcu";
	public static String ELEMENT_ATTR = "id";
	public static String NAME = "name";
	public static String STATUS = "status";
	public static String DIE_ID = "dieId";
	public static String CORE = "core";
	public static String FPU = "fpu";
	public static String FAMILY_ID = "familyId";

	public static String PACKAGE = "package";
	public static String MEMORIES = "memories";
	public static String SVD = "svd";
	public static String PERIPHERALS = "peripherals";
	public static String FIRMWARES = "firmwares";
	public static String CDEFINES = "CDefines";

	public static String DBG_IF = "dbgIF";

	private String id;

	private String name;

	/**
	 * The MCU's own status; while null, getMarketingStatus defers to the family.
	 */
	private ITargetPart.MarketingStatus status = null;

	/**
	 * Debug interfaces added to this MCU only; while it is empty, getDbgIFSet returns the family's
	 * set instead.
	 */
	private Set<ITargetPart.DebugInterface> dbgIFSet;

	private String dieId;

	private String core;

	private String fpu;

	private Svd svd;

	private String familyId;
	private String mcuPackage;

	private ArrayList<Memory> listMemories = new ArrayList<Memory>();

	private ArrayList<Peripheral> listPeripherals = new ArrayList<Peripheral>();

	private ArrayList<Firmware> listFirmwares = new ArrayList<Firmware>();

	private ArrayList<CDefine> listCDefines = new ArrayList<>();

	private IDevice deviceSVD;

	public Mcu() {
		// Created here so that addDbgIF and getDbgIFSet never see null; Mcu(String) also reaches
		// this through this().
		dbgIFSet = new HashSet<>();
	}

	public Mcu(String mcuId) {
		this();
		setId(mcuId);
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getName() {

		return getName(false);
	}

	@Override
	public String getName(boolean applyMarketingStatusDecoration) {

		// The decoration label is appended directly after the name with no separator, and the
		// status may come from the family rather than this MCU.
		if (applyMarketingStatusDecoration && getMarketingStatus() != null) {

			return name + getMarketingStatus().getDecorationLabel();
		}

		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	public String getDieId() {
		return dieId;
	}

	public void setDieId(String dieId) {
		this.dieId = dieId;
	}

	public String getFpu() {

		return fpu;
	}

	public void setFpu(String fpu) {
		this.fpu = fpu;
	}

	public String getCore() {
		return core;
	}

	public void setCore(String core) {
		this.core = core;
	}

	@Override
	public Svd getSvd() {
		return svd;
	}

	@Override
	public void setSvd(Svd svd) {
		this.svd = svd;
	}

	public String getFamilyId() {
		return familyId;
	}

	public void setFamilyId(String familyId) {
		this.familyId = familyId;
	}

	/**
	 * getPackage/setPackage and getMcuPackage/setMcuPackage read and write the same mcuPackage
	 * field.
	 */
	public String getPackage() {
		return mcuPackage;
	}

	public void setPackage(String mcuPackage) {
		this.mcuPackage = mcuPackage;
	}

	public String getMcuPackage() {
		return mcuPackage;
	}

	public void setMcuPackage(String mcuPackage) {
		this.mcuPackage = mcuPackage;
	}


	@Override
	public ArrayList<Memory> getListMemories() {

		return listMemories;
	}

	@Override
	public void setListMemories(ArrayList<Memory> listMemories) {
		// Stores the given list itself, so later changes made through either reference are seen by
		// both.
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

	@Override
	public IDevice getDevice() {

		return deviceSVD;
	}

	@Override
	public void setDevice(IDevice device) {
		deviceSVD = device;
	}

	@Override
	public void parseCMSIS_SVD(File cmsisFile) {
	}

	@Override
	public String getCoreOption() {

		// Takes the core text from the first "Cortex" onward, turns "+" into "plus", then
		// lowercases and trims; e.g. "ARM Cortex-M0+" gives "cortex-m0plus". The core must be
		// non-null and contain "Cortex" with that exact case, because indexOf returns -1 otherwise
		// and substring(-1) throws.
		return getCore().substring(getCore().indexOf("Cortex")).replace("+", "plus").toLowerCase().trim();
	}

	@Override
	public String getParentId() {

		return getFamilyId();
	}

	@Override
	public ITargetPart getParent() {

		// A null or empty family id means there is no parent, so the resource registry is not
		// queried.
		if (getParentId() != null && !getParentId().isEmpty()) {
			return MCUIdeResources.getInstance().getFamilyFromId(getParentId());
		}

		return null;
	}

	@Override
	public Set<ITargetPart> getChildren(boolean includingObsoleteOnes) {

		Set<ITargetPart> targetSet = new HashSet<>();

		// Children are the boards whose parent id equals this MCU's id; obsolete boards are
		// included only when asked. Each board's parent id must be non-null, since equals is
		// called on it.
		for (ITargetPart target : MCUIdeResources.getInstance().getSupportedBoardSet(includingObsoleteOnes)) {
			if (target.getParentId().equals(getId())) {
				targetSet.add(target);
			}
		}

		return targetSet;
	}

	public boolean hasFpu() {

		// Any non-null fpu string counts as having an FPU, even an empty one.
		if (getFpu() != null) {
			return true;

		}

		return false;
	}

	public String getFpuOptionValue() {

		// Appends the raw fpu value to the option prefix; e.g. fpu "fpv4-sp-d16" yields
		// "fr.ac6.managedbuild.option.gnu.cross.fpu.fpv4-sp-d16".
		return "fr.ac6.managedbuild.option.gnu.cross.fpu." + getFpu();
	}

	@Override
	public boolean equals(Object target) {
		if (target == null)
			return false;

		if (target instanceof Mcu) {
			// Equality rests on the id alone, and this object's id must be non-null.
			return getId().equals(((Mcu) target).getId());
		}

		return false;
	}

	@Override
	public int hashCode() {

		return getId().hashCode();
	}

	@Override
	public int compareTo(ITargetObject mcu) {

		// Only other Mcu objects are ordered, by the natural String order of their ids; any other
		// ITargetObject compares as 0.
		if (mcu instanceof Mcu) {

			if (getId().compareTo(mcu.getId()) > 0)
				return 1;

			if (getId().compareTo(mcu.getId()) < 0)
				return -1;

			return 0;
		}

		return 0;
	}

	@Override
	public String toString() {

		return "Mcu " + id + " - name : " + name + " - parent family : " + familyId;
	}

	/*
	 * Overwrites the members of this MCU with those of the given target
	 * 
	 * @param target MCU whose members are copied into the current MCU
	 */
	@Override
	public void overwrites(ITargetPart target) {

		// Non-Mcu targets are ignored. The list setters keep the target's own list objects, so
		// both MCUs then share the same memory, peripheral, firmware and define lists.
		if (target instanceof Mcu) {
			setName(((Mcu) target).getName());
			setDieId(((Mcu) target).getDieId());
			setFpu(((Mcu) target).getFpu());
			setCore(((Mcu) target).getCore());
			setSvd(((Mcu) target).getSvd());
			setPackage(((Mcu) target).getPackage());
			setListMemories(((Mcu) target).getListMemories());
			setListPeripherals(((Mcu) target).getListPeripherals());
			setListFirmwares(((Mcu) target).getListFirmwares());
			setListCDefines(((Mcu) target).getListCDefines());
		}
	}

	@Override
	public Mcu getMcu() {

		return this;
	}

	public Family getFamily() {
		return MCUIdeResources.getInstance().getFamilyFromId(getFamilyId());
	}

	public Family getTopFamily() {

		return getFamily().getTopFamily();
	}

	@Override
	public ITargetPart.MarketingStatus getMarketingStatus() {

		if (status != null) {
			return this.status;
		}

		// Falls back to the family's status, so the family id must resolve to a family.
		return getFamily().getMarketingStatus();
	}

	@Override
	public void setMarketingStatus(ITargetPart.MarketingStatus status) {
		this.status = status;
	}

	@Override
	public ITargetPart.DebugInterface getDbgIF() {


		// One interface is returned as is. None gives null. With several, the first one marked
		// default is returned, in iteration order.
		if (getDbgIFSet().size() == 1) {
			return getDbgIFSet().iterator().next();
		} else if (getDbgIFSet().isEmpty()) {
			return null;
		} else {
			for (ITargetPart.DebugInterface dbgIF : getDbgIFSet()) {
				if (dbgIF.isDefault()) {
					return dbgIF;
				}
			}
		}
		
		// Reached only when there are several interfaces and none is default; the MCU's own
		// HashSet has no fixed iteration order, so which one comes back is not defined.
		return getDbgIFSet().iterator().next();
	}

	@Override
	public Set<ITargetPart.DebugInterface> getDbgIFSet() {

		// The MCU's own set is used as soon as it has one entry; the family's set is never merged
		// in.
		if (dbgIFSet.size() > 0) {
			return this.dbgIFSet;
		}

		return getFamily().getDbgIFSet();
	}

	@Override
	public void addDbgIF(ITargetPart.DebugInterface dbgIF) {

		// Null interfaces are dropped, and an equal interface added twice is kept once because
		// dbgIFSet is a set.
		if (dbgIF != null) {
			dbgIFSet.add(dbgIF);
		}
	}

	/**
	 * Look for the default work area size
	 * 
	 * @return the size of the first RAM memory, or null if there is none
	 */
	public Integer getWorkAreaSize() {

		// Scans the memories in list order and decodes the first RAM entry's size with
		// Integer.decode, so "0x5000" gives 20480; DATARAM entries do not match RAM.
		for (Memory mem : this.getListMemories()) {
			if (mem.getType().equals(Memory.Type.RAM)) {
				return 	Integer.decode(mem.getSize());
			}
		}

		return null;
	}

	@Override
	public boolean isMultiCore() {

		return false;
	}
}
