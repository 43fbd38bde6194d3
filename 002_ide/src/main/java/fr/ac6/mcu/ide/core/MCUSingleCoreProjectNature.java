package fr.ac6.mcu.ide.core;

/**
 * Nature marking a project built for a single core MCU target; it adds no builder.
 */
public class MCUSingleCoreProjectNature extends MCUProjectNature {
}
