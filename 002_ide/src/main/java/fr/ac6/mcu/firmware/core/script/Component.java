package fr.ac6.mcu.firmware.core.script;

import java.util.ArrayList;
import java.util.List;

/** A part of a firmware package: the user chooses it or not, its folders go into the project */
public class Component {

	private final String name;
	private final boolean user;
	private final List<ISFile> listSDirectories = new ArrayList<>();
	private final List<SSubScript> listSSubScripts = new ArrayList<>();
	private final List<String> listSymbols = new ArrayList<>();

	/**
	 * True when the user chooses the component; false when the script always takes it.
	 */
	public Component(String name, boolean user) {
		this.name = name;
		this.user = user;
	}

	public String getName() {
		return name;
	}

	/** Whether the user chooses the component, rather than the script taking it always */
	public boolean isUser() {
		return user;
	}

	/**
	 * The parser adds to this list directly; callers receive the component's own list, not a copy.
	 */
	public List<ISFile> getListSDirectories() {
		return listSDirectories;
	}

	public List<SSubScript> getListSSubScripts() {
		return listSSubScripts;
	}

	/** The symbols that a project using the component defines */
	public List<String> getListSymbols() {
		return listSymbols;
	}
}
