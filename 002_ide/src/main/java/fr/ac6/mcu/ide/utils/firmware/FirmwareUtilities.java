/*
 * Resolves the firmware of a given type for a target by walking up its chain of parent parts,
 * merging each part's own entry over the inherited one. getFirmwareScript uses the merged
 * firmware's script tag as a version, looks up a script keyed by the formatted target name and
 * type, and climbs to the parent part when none is found. hasFirmware and firmwareScriptExists
 * only test those lookups for null.
 */
package fr.ac6.mcu.ide.utils.firmware;

import fr.ac6.mcu.firmware.MCUFirmwarePlugin;
import fr.ac6.mcu.firmware.core.FirmwareScript;
import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.core.Firmware.TagFormat;
import fr.ac6.mcu.ide.core.Firmware.Type;
import fr.ac6.mcu.ide.core.ITargetObject;
import fr.ac6.mcu.ide.core.ITargetPart;

import java.io.File;

public class FirmwareUtilities {

	public static boolean hasFirmware(ITargetObject target, Type libType) {
		if (getFirmware(target, libType) != null)
			return true;
		return false;
	}

	public static Firmware getFirmware(ITargetPart target, Type type) {
		if ((target == null) || (type == null)) {
			return null;
		}
		if (target.getParent() == null) {
			return getElementFirmware(target, type);
		} else {
			// The recursion reaches the root first, so for a chain board, mcu, family the family's
			// entry is the base and each nearer part overrides it in turn.
			return unionFirmware(getElementFirmware(target, type), getFirmware(target.getParent(), type));
		}
	}

	private static Firmware unionFirmware(Firmware topFirmware, Firmware bottomFirmware) {
		Firmware firmware = null;
		if (bottomFirmware != null) {
			// If the nearer part has no entry of this type, the ancestor's firmware is returned as
			// is.
			if (topFirmware == null || (!topFirmware.getType().equals(bottomFirmware.getType()))) {
				return bottomFirmware;
			} else {
				// union top & bottom
				firmware = new Firmware(bottomFirmware);
				if (topFirmware.getName() != null && !topFirmware.getName().isEmpty())
					firmware.setName(topFirmware.getName());
				if (topFirmware.getRelease() != null && !topFirmware.getRelease().isEmpty())
					firmware.setRelease(topFirmware.getRelease());
				if (topFirmware.getListCDefines() != null && topFirmware.getListCDefines().size() > 0)
					firmware.setListCDefines(topFirmware.getListCDefines());
				return firmware;
			}
		} else
			return topFirmware;
	}

	private static Firmware getElementFirmware(ITargetPart target, Type type) {
		if (target == null || type == null)
			return null;
		// The first firmware of a matching type wins, and later entries of the same type are
		// ignored.
		for (Firmware firmware : target.getListFirmwares()) {
			if (firmware.getType().equals(type)) {
				return firmware;
			}
		}
		return null;
	}

	public static FirmwareScript getFirmwareScript(ITargetPart target, Type libType) {
		if (target == null || libType == null) {
			return null;
		}
		Firmware firmware = getFirmware(target, libType);

		// get the script version of the firmware
		String version = null;
		FirmwareScript fs = null;
		if (firmware != null)
			version = firmware.getLastTag(TagFormat.SCRIPT);

		// add backdoor
		if (target instanceof Board && (!((Board) target).isTested()))
			fs = MCUFirmwarePlugin.getFirmwareScriptFrom(
					new File(MCUIdePlugin.getAdditionalFile().getAbsolutePath(), "stm32_firmwares"),
					MCUIdeResources.formattedStr(target.getName()) + "_" + libType.toString(), version);

		if (fs == null)
			fs = MCUFirmwarePlugin.getFirmwareScript(
					MCUIdeResources.formattedStr(target.getName()) + "_" + libType.toString(), version);

		if (fs != null)
			return fs;
		else
			// get inherited package script
			return getFirmwareScript(target.getParent(), libType);
	}

	public static boolean firmwareScriptExists(ITargetPart target, Type libType) {
		if (getFirmwareScript(target, libType) != null)
			return true;
		return false;
	}

}
