/*
 * Holds one target family's data (name, SVD, peripherals, firmwares, C defines, debug interfaces,
 * marketing status) and links it to a parent family through familyId. That parent is looked up by
 * id in the MCUIdeResources singleton on every call, never cached. The marketing status, debug
 * interface and top-family getters climb this parent chain when the family has no value of its
 * own, and fall back to defaults once no parent is found. Equality, hashing and ordering use only
 * id, so id must be set before a family goes into a set or is compared.
 */
package fr.ac6.mcu.ide.core;

import fr.ac6.mcu.ide.MCUIdeResources;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Family implements ITargetPart, Comparable<Family> {

	public static String ELEMENT_NAME = "family"; //$NON-NLS-1$
	public static String ELEMENT_ATTR = "id"; //$NON-NLS-1$
	public static String NAME = "name"; //$NON-NLS-1$
	public static String STATUS = "status"; //$NON-NLS-1$
	public static String FAMILY_ID = "familyId"; //$NON-NLS-1$
	public static String SVD = "svd"; //$NON-NLS-1$
	public static String PERIPHERALS = "peripherals"; //$NON-NLS-1$
	public static String FIRMWARES = "firmwares"; //$NON-NLS-1$
	public static String CDEFINES = "CDefines"; //$NON-NLS-1$
	public static String DBG_IF = "dbgIF"; //$NON-NLS-1$
	
	/**
	 * Matches a whole name that starts with "STM32" and captures the non-blank rest, e.g. "
	 * STM32F4 " gives "F4".
	 */
	private static Pattern MCU_SERIE_PATTERN = Pattern.compile("^\\s*STM32(\\S+)\\s*$"); //$NON-NLS-1$

	private String id;
	private String name;
	private MarketingStatus status = null;
	private Set<DebugInterface> dbgIFSet;
	private Svd svd;
	private ArrayList<Peripheral> listPeripherals = new ArrayList<Peripheral>();
	private ArrayList<Firmware> listFirmwares = new ArrayList<Firmware>();
	private ArrayList<CDefine> listCDefines = new ArrayList<CDefine>();
	/**
	 * Id of the parent family; getParent treats null or empty as having no parent.
	 */
	private String familyId = ""; //$NON-NLS-1$
	
	/** The SVD device type associated to this family */
	private IDevice deviceSVD = null;
	
	public Family(){
		dbgIFSet = new HashSet<DebugInterface>();
	}

	public Family(String familyId) {
		this();
		setId(familyId);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return getName(false);
	}
	
	/**
	 * The decoration comes from the resolved status, which may be inherited from an ancestor or be
	 * the default.
	 */
	public String getName(boolean applyMarketingStatusDecoration) {
		if (applyMarketingStatusDecoration && (getMarketingStatus() != null)) {
			return name + getMarketingStatus().getDecorationLabel();
		} else {
			return name;
		}
	}
	
	/**
	 * Returns null when the name is null or lacks the STM32 prefix, e.g. "STM32L0" gives "L0" but
	 * "L0" gives null.
	 */
	public String getShortName() {
		if (getName() != null) {
			Matcher m = MCU_SERIE_PATTERN.matcher(getName());
			if (m.find())
				return m.group(1);
		}
		return null;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Svd getSvd() {
		return svd;
	}

	public void setSvd(Svd svd) {
		this.svd = svd;
	}

	public ArrayList<Peripheral> getListPeripherals() {
		return listPeripherals;
	}

	public void setListPeripherals(ArrayList<Peripheral> listPeripherals) {
		this.listPeripherals = listPeripherals;
	}

	public ArrayList<Firmware> getListFirmwares() {
		return listFirmwares;
	}

	public void setListFirmwares(ArrayList<Firmware> listFirmwares) {
		this.listFirmwares = listFirmwares;
	}

	public ArrayList<CDefine> getListCDefines() {
		return listCDefines;
	}

	public void setListCDefines(ArrayList<CDefine> listCDefines) {
		this.listCDefines = listCDefines;
	}

	public String getFamilyId() {
		return familyId;
	}

	public void setFamilyId(String subFamilyId) {
		this.familyId = subFamilyId;
	}

	/**
	 * Returns the ancestor just below the topmost family, not the root itself: for root A with
	 * child B and grandchild C, calling this on C moves to B because B has a parent, then stops
	 * because A has none, and returns B. A family with no resolvable parent returns itself.
	 */
	public Family getTopFamily() {
		Family family = this;
		while (true) {
			Family parentFamily = MCUIdeResources
					.getInstance()
					.getFamilyFromId(family.getFamilyId());
			if (parentFamily != null) {
				if (parentFamily.getParent() != null) {
					family = parentFamily;
				} else {
					return family;
				}
			} else {
				return family;
			}
		}
	}

	public IDevice getDevice() {
		return deviceSVD;
	}

	public void setDevice(IDevice device) {
		this.deviceSVD = device;
	}
	
	public void parseCMSIS_SVD(File cmsisFile) {
		
	}
	
	@Override
	public String getParentId(){
		return getFamilyId();
	}
	
	@Override
	public ITargetPart getParent() {
		// A null or empty parent id means no parent; otherwise the family is fetched from the
		// registry on each call.
		if ((getParentId() != null) && (!getParentId().isEmpty())) {
			return (ITargetPart) MCUIdeResources.getInstance().getFamilyFromId(getParentId());
		} else {
			return null;
		}
	}
	
	@Override
	public String toString() {
		return "Family " + this.id + " - name : " + this.name + " - parent family : " + getFamilyId(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	public boolean equals(Object target) {
		// Only ids are compared, matching hashCode and compareTo, so families with equal ids but
		// different content are equal.
		if (target == null) {
			return false;
		} else if (target instanceof Family) {
			return this.getId().equals(((Family) target).getId());
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return this.getId().hashCode();
	}

	/**
	 * Narrows String.compareTo to -1, 0 or 1, e.g. "F4" against "F7" gives -1.
	 */
	public int compareTo(Family family) {
		if (this.getId().compareTo(family.getId()) > 0)
			return 1;
		else if (this.getId().compareTo(family.getId()) < 0)
			return -1;
		else
			return 0;
	}

	@Override
	public Set<ITargetPart> getChildren(boolean includingObsoleteOnes) {
		Set<ITargetPart> targetSet = new HashSet<ITargetPart>();
		// Scans every supported target part for direct children of this family. A child family
		// adds its own descendants rather than itself, and a child Mcu is added directly. Any
		// other kind is ignored.
		for (ITargetPart target : MCUIdeResources.getInstance().getListSupportedTargetParts(includingObsoleteOnes)) {
			if ((target.getParentId() != null) && (target.getParentId().equals(getId()))) {
				if (target instanceof Family) {
					targetSet.addAll(target.getChildren(includingObsoleteOnes));
				} else if ((target instanceof Mcu) && (target.getParentId().equals(getId()))) {
					targetSet.add(target);
				}
			}
		}
		return targetSet;
	}

	@Override
	public void overwrites(ITargetPart target) {
		if (target instanceof Family) {
			this.setName(((Family) target).getName());
			this.setSvd(((Family) target).getSvd());
			this.setListPeripherals(((Family) target).getListPeripherals());
			this.setListFirmwares(((Family) target).getListFirmwares());
			this.setListCDefines(((Family) target).getListCDefines());
		}
	}
	
	@Override
	public MarketingStatus getMarketingStatus() {
		// Reads the status field directly at each level, so the first ancestor with its own status
		// wins, e.g. C and B unset but A set gives A's status. If the chain ends before any status
		// is found, the default is returned.
		if (status != null) {
			return status;
		} else {
			Family family = this;
			do {
				Family parentFamily = MCUIdeResources.getInstance().getFamilyFromId(family.getFamilyId());
				if (parentFamily != null) {
					family = parentFamily;
				}
				else {
					return MarketingStatus.getDefault();
				}
			} while (family.status == null);
			return family.status;
		}
	}
	
	@Override
	public void setMarketingStatus(MarketingStatus status) {
		this.status = status;
	}
	
	/**
	 * Return debug interface type.
	 * @return DebugInterface target debug interface type,
	 * it return debug interface contains in a set,
	 * if a debug interface type is marked as default it is returned instead,
	 * otherwise the first debug interface type contains in the set is returned. 
	 */
	@Override
	public DebugInterface getDbgIF() {
		// Works on the resolved set (own, inherited or all values). A single entry is returned as
		// is; among several, the first marked default wins. If none is marked default, the first
		// one in HashSet order is returned, which is not a defined order.
		if (getDbgIFSet().size() == 1) {
			return getDbgIFSet().iterator().next();
		} else if (getDbgIFSet().isEmpty()) {
			return null;
		}
		else {
			for (DebugInterface dbgIF : getDbgIFSet()) {
				if (dbgIF.isDefault())
					return dbgIF;
			}
		}
		return getDbgIFSet().iterator().next();
	}
	
	/**
	 * Return lsit of debug interface type.
	 * @return Set<DebugInterface> target debug interface type set,
	 * if there are no debug interface type found, all debug interface type are returned instead, 
	 */
	@Override
	public Set<DebugInterface> getDbgIFSet() {
		// A non-empty own set is returned live, so callers can change it. Otherwise the parent's
		// getDbgIFSet, which itself inherits, settles the loop on its first pass. With no parent,
		// a new set of every DebugInterface value is built, so changes to it are not kept.
		if (!dbgIFSet.isEmpty()) {
			return dbgIFSet;
		} else {
			Family family = this;
			do {
				Family parentFamily = MCUIdeResources.getInstance().getFamilyFromId(family.getFamilyId());
				if (parentFamily != null) {
					family = parentFamily;
				}
				else {
					return new HashSet<DebugInterface>(Arrays.asList(DebugInterface.values()));
				}
			} while (family.getDbgIFSet().isEmpty());
			return family.getDbgIFSet();
		}
	}
	
	@Override
	public void addDbgIF(ITargetPart.DebugInterface dbgIF) {
		// Null is ignored and duplicates collapse in the set.
		if (dbgIF != null)
			dbgIFSet.add(dbgIF);
	}
	

	@Override
	public boolean isMultiCore() {
		return false;
	}
}
