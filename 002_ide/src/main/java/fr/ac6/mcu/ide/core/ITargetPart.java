/*
 * Defines the contract for one node in a tree of target hardware parts: its identifier, name, SVD
 * description, peripheral and firmware lists, device, marketing status and debug interfaces, with
 * a parent link and child lookup. Nested enums map keys read from XML to constants, and each
 * constant carries a UI decoration label. DebugInterface also lists the probe clock frequencies in
 * hertz that it supports. The static getListSymbols walks the parent chain so that a part inherits
 * the C defines of its ancestors.
 */
package fr.ac6.mcu.ide.core;

import fr.ac6.mcu.ide.ui.UiMessages;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.CoreException;

public interface ITargetPart extends ICDefined {

	public String getId();

	public void setId(final String id) throws CoreException;

	public String getName();

	public String getName(final boolean full);

	public void setName(final String name);

	public Svd getSvd();

	public void setSvd(final Svd svd);

	public ArrayList<Peripheral> getListPeripherals();

	public void setListPeripherals(final ArrayList<Peripheral> listPeripherals);

	public ArrayList<Firmware> getListFirmwares();

	public void setListFirmwares(final ArrayList<Firmware> listFirmwares);

	public String getParentId();

	public ITargetPart getParent();

	public Set<ITargetPart> getChildren(final boolean recursive);

	@Override
	public String toString();

	@Override
	public boolean equals(final Object o);

	@Override
	public int hashCode();

	public void overwrites(final ITargetPart targetPart);

	public IDevice getDevice();

	public void setDevice(final IDevice device);

	public void parseCMSIS_SVD(final File fileToParse);

	public MarketingStatus getMarketingStatus();

	public void setMarketingStatus(final MarketingStatus marketingStatus);

	public Set<DebugInterface> getDbgIFSet();
	public void addDbgIF(final DebugInterface debugIf);
	public DebugInterface getDbgIF();

	/**
	 * Each constant keeps an XML key, a UI label and its allowed clock rates in hertz, which
	 * getReadableFrequency turns into text. SWD passes true through the four-argument constructor,
	 * so it is the default.
	 */
	public enum DebugInterface {
		/**
		 * The rates are filled in by an instance initializer on an anonymous HashSet subclass. The
		 * constructor copies them into a plain HashSet, so the field never holds that subclass.
		 */
		JTAG("JTAG", UiMessages.DebugInterfaceSelection_ComboItem_Jtag_Label, new HashSet<Double>() {
			{
				add(140000.0);
				add(281000.0);
				add(562000.0);
				add(1.125E06);
				add(2.25E06);
				add(4.5E06);
				add(9E06);
			}
		}),

		SWD("SWD", true, UiMessages.DebugInterfaceSelection_ComboItem_Swd_Label, new HashSet<Double>() {
			{
				add(5000.0);
				add(15000.0);
				add(25000.0);
				add(50000.0);
				add(100000.0);
				add(125000.0);
				add(240000.0);
				add(480000.0);
				add(950000.0);
				add(1.8E06);
				add(4E06);
			}
		});

		private final boolean isDefault;
		private final String xmlKey;
		private final String decorationLabel;
		private final Set<Double> supportedFrequencySet;

		/**
		 * Passes isDefault as false, so a constant is the default only if it uses the
		 * four-argument form with true.
		 */
		private DebugInterface(final String xmlKey, final String decorationLabel,
				final Set<Double> supportedFrequencySet) {
			this(xmlKey, false, decorationLabel, supportedFrequencySet);
		}

		private DebugInterface(final String xmlKey, final boolean isDefault, final String decorationLabel,
				final Set<Double> supportedFrequencySet) {
			this.isDefault = isDefault;
			this.xmlKey = xmlKey;
			this.decorationLabel = decorationLabel;
			this.supportedFrequencySet = new HashSet<Double>();
			this.supportedFrequencySet.addAll(supportedFrequencySet);
		}

		/**
		 * Returns the first constant, in declaration order, whose flag is set, which is SWD here.
		 * It returns null only if no constant is flagged.
		 */
		public static DebugInterface getDefault() {
			for (final DebugInterface debugIf : DebugInterface.values()) {
				if (debugIf.isDefault) {
					return debugIf;
				}
			}
			return null;
		}

		public boolean isDefault() {
			return this.isDefault;
		}

		/**
		 * Matching ignores case, so "swd" and "Swd" both give SWD. A null key or one that matches
		 * nothing gives null.
		 */
		public static DebugInterface fromXmlKey(final String xmlKey) {
			if (xmlKey != null) {
				for (final DebugInterface debugIf : DebugInterface.values()) {
					if (xmlKey.equalsIgnoreCase(debugIf.xmlKey)) {
						return debugIf;
					}
				}
				return null;
			} else {
				return null;
			}
		}

		public String getDecorationLabel() {
			return this.decorationLabel;
		}

		public String getXmlKey() {
			return this.xmlKey;
		}

		/**
		 * Returns the field itself, not a copy, so a change made through it affects this constant
		 * for every caller.
		 */
		public Set<Double> getSupportedFrequencySet() {
			return this.supportedFrequencySet;
		}

		/**
		 * Scales the value down by the largest power of 1000 it reaches and picks the unit that
		 * matches. For example, 1.125E06 gives log10 ≈ 6.05, divided by 3 ≈ 2.02, truncated to 2,
		 * which formats as "1.125 MHz". 5000 gives group 1, "5 KHz". A null or negative input
		 * returns null.
		 */
		public static String getReadableFrequency(final Double frequency) {
			if (frequency == null) {
				return null;
			}

			if (frequency < 0) {
				return null;
			}

			final String[] units = { "Hz", "KHz", "MHz", "GHz", "THz" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			// Dividing by log10(1000), which is 3, counts whole thousands. The int cast truncates
			// toward zero.
			final int digitGroups = (int) (Math.log10(frequency) / Math.log10(1000));

			// The pattern keeps up to three decimals and groups digits, using the separators of
			// the default locale.
			return new DecimalFormat("#,###.###").format(frequency / Math.pow(1000, digitGroups)) + " " + units[digitGroups]; //$NON-NLS-1$ //$NON-NLS-2$
		}

		/**
		 * Copying into a TreeSet sorts the rates in ascending order, so last() is the highest:
		 * 9E06 for JTAG and 4E06 for SWD.
		 */
		public Double getMaxSupportedFrequency() {

			final TreeSet<Double> frequencySet = new TreeSet<Double>();
			frequencySet.addAll(this.supportedFrequencySet);

			return frequencySet.last();
		}

		/**
		 * Same sorting as above, but first() gives the lowest: 140000 for JTAG and 5000 for SWD.
		 */
		public Double getMinSupportedFrequency() {

			final TreeSet<Double> frequencySet = new TreeSet<Double>();
			frequencySet.addAll(this.supportedFrequencySet);

			return frequencySet.first();
		}
	}

	/**
	 * ACTIVE is the default and has an empty label, so only the other statuses carry a visible
	 * label. Unlike the other enums here, this one exposes no getter for its XML key.
	 */
	public enum MarketingStatus {
		NEW("New", UiMessages.TargetSelection_ComboItem_MarketingStatus_New_Label), //$NON-NLS-1$
		ACTIVE("Active", true, ""), //$NON-NLS-1$
		DEPRECATED("Deprecated", UiMessages.TargetSelection_ComboItem_MarketingStatus_Deprecated_Label), //$NON-NLS-1$
		OBSOLETE("Obsolete", UiMessages.TargetSelection_ComboItem_MarketingStatus_Obsolete_Label); //$NON-NLS-1$

		private final boolean isDefault;
		private final String xmlKey;
		private final String decorationLabel;

		private MarketingStatus(final String xmlKey, final String decorationLabel) {
			this(xmlKey, false, decorationLabel);
		}

		private MarketingStatus(final String xmlKey, final boolean isDefault, final String decorationLabel) {
			this.isDefault = isDefault;
			this.xmlKey = xmlKey;
			this.decorationLabel = decorationLabel;
		}

		public static MarketingStatus getDefault() {
			for (final MarketingStatus status : MarketingStatus.values()) {
				if (status.isDefault) {
					return status;
				}
			}
			return null;
		}

		public boolean isDefault() {
			return this.isDefault;
		}

		/**
		 * Case-insensitive lookup by key; a null or unknown key returns null.
		 */
		public static MarketingStatus fromXmlKey(final String xmlKey) {
			if (xmlKey != null) {
				for (final MarketingStatus status : MarketingStatus.values()) {
					if (xmlKey.equalsIgnoreCase(status.xmlKey)) {
						return status;
					}
				}
				return null;
			} else {
				return null;
			}
		}

		public String getDecorationLabel() {
			return this.decorationLabel;
		}
	}

	// Debugging
	public enum DebugDevice {
		/**
		 * This constructor takes isDefault as its last argument. STLink is the only constant and
		 * is passed true, so getDefault returns it.
		 */
		STLink("ST-Link", UiMessages.DebugDeviceSelection_ComboItem_STLink_Label, true); //$NON-NLS-1$

		private final boolean isDefault;
		private final String xmlKey;
		private final String decorationLabel;

		private DebugDevice(final String xmlKey, final String decorationLabel, final boolean isDefault) {
			this.isDefault = isDefault;
			this.xmlKey = xmlKey;
			this.decorationLabel = decorationLabel;
		}

		public static DebugDevice getDefault() {
			for (final DebugDevice debugDev : DebugDevice.values()) {
				if (debugDev.isDefault) {
					return debugDev;
				}
			}
			return null;
		}

		public boolean isDefault() {
			return this.isDefault;
		}

		/**
		 * Case-insensitive lookup; a null key or one that matches no constant returns null.
		 */
		public static DebugDevice fromXmlKey(final String xmlKey) {
			if (xmlKey != null) {
				for (final DebugDevice debugDev : DebugDevice.values()) {
					if (xmlKey.equalsIgnoreCase(debugDev.xmlKey)) {
						return debugDev;
					}
				}
				return null;
			} else {
				return null;
			}
		}

		public String getDecorationLabel() {
			return this.decorationLabel;
		}

		public String getXmlKey() {
			return this.xmlKey;
		}
	}

	// Legacy debug device keys, translated to their common DebugDevice
	public enum DebugDeviceLegacy {
		/**
		 * Older keys are first resolved with fromXmlKey and then mapped through getCommon. For
		 * example, "ST-LinkV2-1" becomes STLinkV21, which maps to STLink.
		 */
		STLinkV2("ST-LinkV2", DebugDevice.STLink), STLinkV21("ST-LinkV2-1", DebugDevice.STLink); //$NON-NLS-1$ //$NON-NLS-2$

		private final String xmlKey;
		private final DebugDevice commonDevice;

		private DebugDeviceLegacy(final String xmlKey, final DebugDevice commonDevice) {
			this.xmlKey = xmlKey;
			this.commonDevice = commonDevice;
		}

		/**
		 * Key matching here behaves the same as in DebugDevice.fromXmlKey.
		 */
		public static DebugDeviceLegacy fromXmlKey(final String xmlKey) {
			if (xmlKey != null) {
				for (final DebugDeviceLegacy debugDev : DebugDeviceLegacy.values()) {
					if (xmlKey.equalsIgnoreCase(debugDev.xmlKey)) {
						return debugDev;
					}
				}
				return null;
			} else {
				return null;
			}
		}

		public DebugDevice getCommon() {
			return this.commonDevice;
		}
	}

	/**
	 * Recurses up through getParent until it reaches null, so the parent chain must end. Ancestor
	 * defines come first: for grandparent, parent and part, the result lists the grandparent's
	 * defines, then the parent's, then the part's own. A define repeated at different levels is
	 * kept once per level.
	 */
	public static List<CDefine> getListSymbols(final ITargetPart targetPart) {
		final ArrayList<CDefine> listSymbols = new ArrayList<>();

		if (targetPart.getParent() != null) {
			listSymbols.addAll(getListSymbols(targetPart.getParent()));
		}

		// The part's own defines come from getListCDefines, inherited from ICDefined, and are
		// added after all inherited ones.
		listSymbols.addAll(targetPart.getListCDefines());

		return listSymbols;
	}

	public boolean isMultiCore();

}
