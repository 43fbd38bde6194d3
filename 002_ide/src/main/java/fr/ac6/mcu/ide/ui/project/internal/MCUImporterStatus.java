/*
 * Holds one shared importer status: whether an action is doable, whether its target exists, and an
 * error message. Classes in this package set it through chained setters, and callers read it
 * through the interface getters.
 */
package fr.ac6.mcu.ide.ui.project.internal;

import fr.ac6.mcu.ide.ui.project.rmi.IMCUImporterStatus;

public class MCUImporterStatus implements IMCUImporterStatus {

	private static MCUImporterStatus instance;

	/**
	 * Created lazily on the first call; later calls return the same object.
	 */
	public static MCUImporterStatus getInstance() {
		if (instance==null) {
			instance = new MCUImporterStatus();
		}
		return instance;
	}

	private MCUImporterStatus() {
		;
	}

	MCUImporterStatus setDoable(boolean doable) {
		this.doable = doable;
		return this;
	}
	MCUImporterStatus setExist(boolean exist) {
		this.exist = exist;
		return this;
	}
	MCUImporterStatus setErrorMessage(String msg) {
		this.errorMessage = msg;
		return this;
	}
	/**
	 * Clears to an empty message and both flags false.
	 */
	MCUImporterStatus reset() {
		return setErrorMessage("")
				.setDoable(false)
				.setExist(false);
	}

	public boolean doable;
	public boolean exist;
	public String errorMessage;
	@Override
	public boolean isDoable() {
		return doable;
	}
	@Override
	public boolean exist() {
		return exist;
	}
	@Override
	public String getErrorMessage() {
		return errorMessage;
	}


}
