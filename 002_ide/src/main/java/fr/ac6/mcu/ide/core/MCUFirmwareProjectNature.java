package fr.ac6.mcu.ide.core;

/**
 * Nature marking a project holding a firmware library; it adds no builder.
 */
public class MCUFirmwareProjectNature extends MCUProjectNature {
}
