package fr.ac6.mcu.ide;

import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Family;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.parser.TargetsParser;
import fr.ac6.mcu.ide.registry.IMCUIdeResourcesProvider;
import fr.ac6.mcu.ide.registry.MCUIdeRegistry;
import fr.ac6.mcu.utils.files.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.xml.sax.SAXException;

/**
 * <p>
 * Resource management class for the supported families, MCUs and boards.
 * This class is implemented as a lazily created singleton.
 * It loads the target definition files using a specific parser to obtain a complete and ready to use data base of
 * all MCU/Board supported by the plugin.
 * </p>
 * <p>
 * It defines test-oriented setters that allow to change the resources location to load. Each of them resets the
 * singleton, so they affect every following call to {@link #getInstance()}.
 * </p>
 */
public final class MCUIdeResources {
	
	/**
	 * volatile makes the double-checked locking in getInstance publish a fully constructed
	 * instance. The test setters null it to force a reload.
	 */
	private static volatile MCUIdeResources resource = null;

	private static File testOrientedSupportedTargetsBoardDefFile;
	
	// Test-oriented repositories
	protected static File testOrientedCustomBoardRepository;
	protected static File testOrientedResourcesBackDoorRepository;

	public static String RESOURCES_DIR = "resources";
	public static String BOARD_DEF_DIR = "board_def";
	public static String SUPPORTED_BOARD_DIR = BOARD_DEF_DIR + File.separatorChar + "supported";
	public static String BASE_PROJECT_DIR = "base_project";
	public static String BASE_LIB_DIR = "base_lib";
	public static String TEMPLATES_DIR = "templates";
	
	
	private ArrayList<String> listServers;
	
	/**
	 * The filtered sets are derived from the IncludingObsoleteOnes sets. They stay empty until the
	 * first filtered getter call, and empty means "not yet computed".
	 */
	private Set<Board> supportedBoardSet;
	private Set<Board> supportedIncludingObsoleteOnesBoardSet;
	private Set<Mcu> supportedMcuSet;
	private Set<Mcu> supportedIncludingObsoleteOnesMcuSet;
	private Set<Family> supportedFamilySet;
	private Set<Family> supportedIncludingObsoleteOnesFamilySet;

	/**
	 * Shared between the caller and the asyncExec dialog runnables in addAdditionalTargets. It is
	 * only meaningful right after one prompt.
	 */
	boolean toOverwrite = false;
	
	
	private MCUIdeResources() {
		listServers = new ArrayList<>();
		supportedBoardSet = new HashSet<Board>();
		supportedIncludingObsoleteOnesBoardSet = new HashSet<Board>();
		supportedMcuSet = new HashSet<Mcu>();
		supportedIncludingObsoleteOnesMcuSet = new HashSet<Mcu>();
		supportedFamilySet = new HashSet<Family>();
		supportedIncludingObsoleteOnesFamilySet = new HashSet<Family>();
		// Order matters: supported targets load first, then custom boards, then additional ones.
		// Custom boards only fill gaps, and additional targets check for duplicates against what
		// is already loaded.
		loadListSupportedTargets();
		loadListCustomTargets();
		loadListAdditionalTargets();
	}
	
	/**
	 * Gets the lazy loaded unique instance of resources.
	 * When this method is called for the first time, it initialize and
	 * loads all the resources needed by the plugin.
	 * @return the unique instance of resources
	 */
	public static final MCUIdeResources getInstance() {
		// Checked first without the lock so later calls do not synchronize. The second check
		// inside the lock stops two threads from both constructing.
		if (resource == null) {
			synchronized (MCUIdeResources.class) {
				if (resource == null) {
					resource = new MCUIdeResources();
				}
			}
		}
		return resource;
	}

	/**
	 * Helper method that can be used to force the loading of the custom defined boards in "user" area in
	 * this singleton. This allows to take in account the last additions and removals on user-defined custom boards.
	 * This methods updates the internal data of this singleton accordingly.
	 */
	public void forceRefreshCustomBoardSet() {
		//First, update data structure if not yet done cause it is necessary for the following,
		// so there is no effect if already done
		getSupportedBoardSet(false);

		//Then, remove yet defined custom board
		Set<Board> _supportedIncludingObsoleteOnesBoardSet = new HashSet<Board>();
		_supportedIncludingObsoleteOnesBoardSet.addAll(supportedIncludingObsoleteOnesBoardSet);
		for (Board board:_supportedIncludingObsoleteOnesBoardSet) {
			if (board.isCustom()) {
				supportedIncludingObsoleteOnesBoardSet.remove(board);
				supportedBoardSet.remove(board);
			}
		}

		//Then reload all
		loadListCustomTargets();

		//And then if some has been added, update before final filtering final list
		for (Board board:supportedIncludingObsoleteOnesBoardSet) {
			// Only custom boards are re-added. Non-custom entries of the filtered set were left
			// untouched above.
			if (board.isCustom() && !board.getMarketingStatus().equals(ITargetPart.MarketingStatus.OBSOLETE)) {
				supportedBoardSet.add(board);
			}
		}

	}
	
	/**
	 * Rebuilds the lists of targets to support without the obsolete ones from the
	 * supportedIncludingObsoleteOnes* fields (supportedIncludingObsoleteOnesBoardSet, ...).
	 */
	private void filterObsoleteTargets() {

		supportedFamilySet.clear();
		supportedMcuSet.clear();
		supportedBoardSet.clear();
		
		//For Family
		for (Family family:supportedIncludingObsoleteOnesFamilySet) {
			if (!family.getMarketingStatus().equals(ITargetPart.MarketingStatus.OBSOLETE)) {
				this.supportedFamilySet.add(family);
			}
		}
		
		//For MCU
		for (Mcu mcu:supportedIncludingObsoleteOnesMcuSet) {
			if (!mcu.getMarketingStatus().equals(ITargetPart.MarketingStatus.OBSOLETE)) {
				this.supportedMcuSet.add(mcu);
			}
		}
		
		//For Board
		for (Board board:supportedIncludingObsoleteOnesBoardSet) {
			if (!board.getMarketingStatus().equals(ITargetPart.MarketingStatus.OBSOLETE)) {
				this.supportedBoardSet.add(board);
			}
		}
		
	}
	
	/**
	 * Load from the supported target set of defined declaration file into the embedded plugin resources.
	 * <p>
	 * This method looks for the resources folder of the plugin to lookup for the targets definition files.
	 * </p>
	 * <p>
	 * The update of the supported element is done during this method.
	 * </p>
	 */
	private void loadListSupportedTargets() {

		List<File> boardDefFileList = new ArrayList<File>();

		// Manage supported targets 
		if (testOrientedSupportedTargetsBoardDefFile != null) {
			// This block is used by tests
			boardDefFileList.add(testOrientedSupportedTargetsBoardDefFile);
		} else {
			try {				
				
				// Only .xml files directly in board_def are read. The supported subfolder is not
				// scanned here.
				File boardDefinitions = new File(MCUIdePlugin.getResourceLocation() + File.separatorChar + BOARD_DEF_DIR);

				// listFiles returns null if the path is missing or not a directory, which would
				// throw a NullPointerException here.
				for (File boardDefFile:boardDefinitions.listFiles()) {
					if (boardDefFile.getName().endsWith(".xml")) {
						boardDefFileList.add(boardDefFile);
					}
				}

			} catch (URISyntaxException e) {
				MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loading board definition error", "Board definition not found", e);
				e.printStackTrace();
			} catch (IOException e) {
				MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loading board definition error", "Board definition not found", e);
				e.printStackTrace();
			}
		}
		
		try {
			TargetsParser targetParser;
			for (File boardDefFile : boardDefFileList) {

				targetParser = new TargetsParser(boardDefFile.getAbsolutePath());
				
				try {
					// A CoreException is reported and loading continues. The getters below then
					// return whatever the parser collected.
					targetParser.parse();
				} catch (CoreException e) {
					MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loading board definition error", "Board definition not found", e);
					e.printStackTrace();
				}
				
				for (Family family:targetParser.getListFamilies()) {
					supportedIncludingObsoleteOnesFamilySet.add(family);
				}
				
				for (Mcu mcu:targetParser.getListMcus()) {
					supportedIncludingObsoleteOnesMcuSet.add(mcu);
				}
				
				for (Board board:targetParser.getListBoards()) {
					supportedIncludingObsoleteOnesBoardSet.add(board);
				}
				
				listServers.addAll(targetParser.getListServers());

			}

			ArrayList<String> testServerUrl = MCUIdePlugin.getTestServersUrl();
			if (testServerUrl != null) {
				// Test servers go to the front of the list, once, so they take priority over
				// servers from the definition files.
				listServers.addAll(0, testServerUrl);
			}

		} catch (IOException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loading board definition error", "Board definition not found", e);
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loading board definition error", "Board definition not found", e);
			e.printStackTrace();
		} catch (SAXException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loading board definition error", "Board definition not found", e);
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Load the custom boards from the definition files of the custom board location.
	 * <p>
	 * This method looks for the custom board folder (created if missing) to lookup for the targets definition files
	 * to add to the data structure. Loaded boards are marked as custom.
	 * </p>
	 * <p>
	 * The update of the supported element is done during this method.
	 * </p>
	 */
	private void loadListCustomTargets() {

		try {
			// Manage custom board
			File customBoardDefinitions = new File(MCUIdePlugin.getCustomBoardLocation());
			// Created on first use so listFiles below returns an empty array rather than null.
			if (!customBoardDefinitions.exists()) {
				//Then create the data folder
				customBoardDefinitions.mkdirs();
			}
			Board pBoard;
			for (File boardDefFile:customBoardDefinitions.listFiles()) {
				if (boardDefFile.getName().endsWith(".xml")) {
					TargetsParser targetParser = new TargetsParser(boardDefFile.getAbsolutePath());
					
					try {
						targetParser.parse();
					} catch (CoreException e) {
						MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loading board definition error", "Board definition not found", e);
						e.printStackTrace();
					}
					
					for (Board board:targetParser.getListBoards()) {
						pBoard = board;
						pBoard.setCustom(true);
						// An equal board already loaded from supported definitions wins. The
						// custom definition is ignored, but setCustom(true) has already been
						// applied to the parsed instance.
						if (!supportedIncludingObsoleteOnesBoardSet.contains(pBoard)) {
							supportedIncludingObsoleteOnesBoardSet.add(pBoard);
						}
					}
				}
			}

		} catch (IOException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loading board definition error", "Board definition not found", e);
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loading board definition error", "Board definition not found", e);
			e.printStackTrace();
		} catch (SAXException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loading board definition error", "Board definition not found", e);
			e.printStackTrace();
		}
	}

	/**
	 * Load definition files from the Extension Point Target Definition Directory into the embedded plugin resources.
	 * <p>
	 * This method looks for the resources folder of IMCUIdeResourcesProvider(s) referenced in the plugin Extension
	 * Point, and for the additional directory of the plugin if any, to lookup for the targets definition files to
	 * add to the data structure.
	 * </p>
	 * <p>
	 * The update of the supported element is done during this method.
	 * </p>
	 */
	private void loadListAdditionalTargets() {
		// A set is used so a directory returned by several providers is loaded once.
		Set<File> targetDefinitionDirectorySet = new HashSet<File>();
		for (IMCUIdeResourcesProvider targetDefinitionDirectoryProvider : MCUIdeRegistry.getInstance().getTargetDefinitionDirectoryProviderSet()) {
			File targetDefinitionDirectory = targetDefinitionDirectoryProvider.getTargetDefinitionFileRepository();
			if (targetDefinitionDirectory != null && targetDefinitionDirectory.exists() && targetDefinitionDirectory.isDirectory()) {
				targetDefinitionDirectorySet.add(targetDefinitionDirectory);
			}
		}
		try {
			// Manage additional targets
			for (File targetDefinitionDirectory:targetDefinitionDirectorySet) {
				// Provider directories load before the plugin's additional directory, so on
				// duplicates the additional definitions prompt to overwrite the provider ones.
				addAdditionalTargets(targetDefinitionDirectory, true);
			}
			if (MCUIdePlugin.hasAdditional()) {
				File targetDefinitionDirectory = MCUIdePlugin.getAdditionalFile();
				if (targetDefinitionDirectory != null && targetDefinitionDirectory.exists() && targetDefinitionDirectory.isDirectory()) {
					addAdditionalTargets(targetDefinitionDirectory, false);
				}
			}
		} catch (IOException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loading additional board definition error", "Board definition not found", e);
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loading additional board definition error", "Board definition not found", e);
			e.printStackTrace();
		} catch (SAXException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loading additional board definition error", "Board definition not found", e);
			e.printStackTrace();
		}
	}

	/**
	 * Add definition files from the given directory (ensures the directory is "existing") into the embedded plugin resources.
	 * Duplicated elements are overwritten only if the user confirms it.
	 * @param targetDefinitionDirectory the directory containing the .xml definition files
	 * @param areBoardTested the tested status to set on the loaded boards
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	private void addAdditionalTargets(File targetDefinitionDirectory, boolean areBoardTested) throws ParserConfigurationException, SAXException, IOException {
		TargetsParser targetParser;
		for (File boardDefFile : targetDefinitionDirectory.listFiles()) {
			if (boardDefFile.getName().endsWith(".xml")) {
				targetParser = new TargetsParser(boardDefFile.getAbsolutePath());

				try {
					targetParser.parse();
				} catch (CoreException e) {
					MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loading board definition error", "Board definition not found", e);
					e.printStackTrace();
				}
				
				for (Family pFamily : targetParser.getListFamilies()) {
					
					boolean isDuplicated = false;
					Family oldFamily = null;

					// Set membership uses equals/hashCode, but the stored instance is needed so it
					// can be updated in place. Overwriting it keeps every existing reference to
					// that family valid.
					if (supportedIncludingObsoleteOnesFamilySet.contains(pFamily)) {
						for (Family lFamily : supportedIncludingObsoleteOnesFamilySet) {
							if (lFamily.equals(pFamily)) {
								isDuplicated = true;
								oldFamily = lFamily;
								break;
							}
						}
					}
					if (isDuplicated) {
						//TODO : Check if the shell is the good one
						boolean toOverwrite = MessageDialog.openConfirm(MCUIdePlugin.getShell(), "This serie already exists",
								"Do you want to overwrite the serie :" + pFamily.getId());
						if (toOverwrite) {
							// The instance already in the set absorbs the new definition; pFamily
							// itself is discarded either way.
							oldFamily.overwrites(pFamily);
						}
					} else {
						supportedIncludingObsoleteOnesFamilySet.add(pFamily);
					}
				}
				
				for (Mcu pMcu:targetParser.getListMcus()) {

					boolean isDuplicated = false;
					Mcu oldMcu = null;

					if (supportedIncludingObsoleteOnesMcuSet.contains(pMcu)) {
						for (Mcu lMcu : supportedIncludingObsoleteOnesMcuSet) {
							if (lMcu.equals(pMcu)) {
								isDuplicated = true;
								oldMcu = lMcu;
								break;
							}
						}
					}
					if (isDuplicated) {
						// Reset before each prompt so an answer given for an earlier duplicate
						// cannot leak into this one. The field, not a local, is used because the
						// anonymous runnable must assign it.
						this.toOverwrite = false;
						// Confirmation dialogs need the SWT UI thread; syncExec runs the runnable
						// there and waits for the answer before toOverwrite is read below.
						Thread msgThread = new Thread(new Runnable() {
							@Override
							public void run() {
								Display.getDefault().syncExec(new Runnable() {
									@Override
									public void run()
									{
										toOverwrite = MessageDialog.openConfirm(MCUIdePlugin.getShell(), "This mcu already exists",
												"Do you want to overwrite the mcu :" + pMcu.getId());
									}
								});
							}
						});
						msgThread.run();
						try {
							msgThread.join();
							if (toOverwrite) {
								oldMcu.overwrites(pMcu);
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						supportedIncludingObsoleteOnesMcuSet.add(pMcu);
					}
				}

				Board oldBoard;
				for (Board pBoard:targetParser.getListBoards()) {
					// Tested is set before the validity check, so skipped boards are marked as
					// well, though they are never stored.
					pBoard.setTested(areBoardTested);
					boolean isDuplicated = false;
					boolean isValid = true;
					oldBoard = null;
					//Ensure the board is based on a known MCU
					Mcu mcu = getMcuFromId(pBoard.getMcuId());
					if (mcu == null) {
						isValid = false;
						MessageDialog.openError(MCUIdePlugin.getShell(), "Not existing MCU",
								"The following board has an unknown MCU : \n- Board: " + pBoard.getName() + "\n" + "- Unknown Mcu: " + pBoard.getMcuId());
					}
					if (isValid) {
						if (supportedIncludingObsoleteOnesBoardSet.contains(pBoard)) {
							for (Board lBoard : supportedIncludingObsoleteOnesBoardSet) {
								if (lBoard.equals(pBoard)) {
									isDuplicated = true;
									oldBoard = lBoard;
									break;
								}
							}
						}
						if (isDuplicated) {
							this.toOverwrite = false;
							// Same pattern as for MCUs: the answer is read once the user has given it.
							Thread msgThread = new Thread(new Runnable() {
								@Override
								public void run() {
									Display.getDefault().syncExec(new Runnable() {
										@Override
										public void run()
										{
											toOverwrite = MessageDialog.openConfirm(MCUIdePlugin.getShell(), "This board already exists",
													"Do you want to overwrite the board :" + pBoard.getName());
										}
									});
								}
							});
							msgThread.run();
							try {
								msgThread.join();
								if (toOverwrite) {
									oldBoard.overwrites(pBoard);
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} else {
							supportedIncludingObsoleteOnesBoardSet.add(pBoard);
						}
					}
				}
			}
		}
	}

	/**
	 * Load the first board described in the given board definition file and mark it as custom.
	 * <p>
	 * The supported element sets are not updated by this method.
	 * </p>
	 * @param defFile The file containing the target definition.
	 * @return the loaded board, or null if the file is not a valid existing .xml file or cannot be parsed
	 */
	private Board loadCustomBoard(File defFile) {

		Board nBoard = null;

		if (defFile != null && defFile.exists()) {
			// Manage custom board
			if ( defFile.getName().endsWith(".xml")) {
				try {
					TargetsParser targetParser = new TargetsParser(defFile.getAbsolutePath());					
					try {
						targetParser.parse();
					} catch (CoreException e) {
						MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loading board definition error", "Board definition not found", e);
						e.printStackTrace();
					}
					// Only the first board of the file is returned. An empty list throws
					// IndexOutOfBoundsException, which is not caught here.
					nBoard = targetParser.getListBoards().get(0);
					nBoard.setCustom(true);
				} catch (ParserConfigurationException e) {
					MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loading board definition error", "Board definition not found", e);
					e.printStackTrace();
				} catch (SAXException e) {
					MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loading board definition error", "Board definition not found", e);
					e.printStackTrace();
				} catch (IOException e) {
					MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loading board definition error", "Board definition not found", e);
					e.printStackTrace();
				}
			}
		}
		return nBoard;

	}	


	
	public Set<Board> getSupportedBoardSet(boolean includingObsoleteOnes) {
		if (!includingObsoleteOnes) {
			// An empty set is taken to mean not yet filtered. If every entry is obsolete,
			// filterObsoleteTargets runs again on each call. It rebuilds all three filtered sets,
			// not just this one.
			if (supportedBoardSet.isEmpty()) {
				filterObsoleteTargets();
			}
			return supportedBoardSet;
		} else {
			return supportedIncludingObsoleteOnesBoardSet;
		}
	}
	
	public Set<Mcu> getSupportedMcuSet(boolean includingObsoleteOnes) {
		if (!includingObsoleteOnes) {
			if (supportedMcuSet.isEmpty()) {
				filterObsoleteTargets();
			}
			return supportedMcuSet;
		} else {
			return supportedIncludingObsoleteOnesMcuSet;
		}
	}
	
	public Set<Family> getSupportedFamilySet(boolean includingObsoleteOnes) {
		if (!includingObsoleteOnes) {
			if (supportedFamilySet.isEmpty()) {
				filterObsoleteTargets();
			}
			return supportedFamilySet;
		} else {
			return supportedIncludingObsoleteOnesFamilySet;
		}
	}
	
	/**
	 * Return the set of families that should be showed in the list of 'allowed' targets
	 * taking into account the "includeObsolete" filter
	 * @param includingObsoleteOnes Filter ruling or not on obsolete status for families
	 * @return the sorted set of top families of the supported families having a parent
	 */
	public Set<Family> getSupportedShowFamilySet(boolean includingObsoleteOnes) {
		// TreeSet orders by Family's natural ordering and collapses families that share the same
		// top family into one entry. Root families, those without a parent, are excluded.
		Set<Family> familySet = new TreeSet<Family>();
		for (Family fam:getSupportedFamilySet(includingObsoleteOnes)) {
			if (fam.getParent() == null) {
				continue;
			}
			familySet.add(fam.getTopFamily());
		}
		return familySet;
	}

	/**
	 * Adds a board to manage in the supported list board.
	 * <p>
	 * This is used in custom board management when the internal IDE supported element set need to be updated.
	 * </p> 
	 * <p>
	 * If the board already exists in the base, it is replaced by the given one.
	 * If the filtered list is already computed, the board is added to it unless it is obsolete.
	 * </p>
	 * @param boardToAdd a re-contextualized board (xml file path is correct)
	 */
	public void addBoardToSupportedBoardSet(Board boardToAdd) {
		// Removing first makes the new instance replace an equal one. add on a HashSet keeps the
		// existing element when an equal one is present.
		if (supportedIncludingObsoleteOnesBoardSet.contains(boardToAdd)) {
			supportedIncludingObsoleteOnesBoardSet.remove(boardToAdd);
		}
		
		supportedIncludingObsoleteOnesBoardSet.add(boardToAdd);

		//If final list already computed, then update it
		if (!supportedBoardSet.isEmpty()) {
			if (supportedBoardSet.contains(boardToAdd)) {
				supportedBoardSet.remove(boardToAdd);
			}
			//Filter according to the marketing status of the new board no to add obsolete ones
			if (!boardToAdd.getMarketingStatus().equals(ITargetPart.MarketingStatus.OBSOLETE)) {
				supportedBoardSet.add(boardToAdd);
			}
		}

	}

	/**
	 * Removes a board to manage from the supported list board.
	 * <p>
	 * This is used in custom board management when the internal IDE supported element set need to be updated.
	 * </p>
	 * <p>
	 * If the board is a custom one present in the base, its definition file and its associated OpenOCD script
	 * file are deleted too.
	 * </p>
	 * @param boardToRemove the board to remove
	 */
	public void removeBoardFromSupportedBoardSet(Board boardToRemove) {

		// Files of a custom board are deleted only when it was in the full set. The filtered set
		// is cleaned in any case.
		if (supportedIncludingObsoleteOnesBoardSet.contains(boardToRemove)) {

			supportedIncludingObsoleteOnesBoardSet.remove(boardToRemove);

			//If board provided by the user the delete also the associated files
			if (boardToRemove.isCustom()) {
				File defFile = boardToRemove.getDefFile();
				if (defFile != null && defFile.exists()) {
					defFile.delete();
				}

				File scriptFile = getCustomBoardOpenOCDGlobalScriptFile(boardToRemove);
				if (scriptFile != null && scriptFile.exists()) {
					scriptFile.delete();
				}

			}

		}

		if (supportedBoardSet.contains(boardToRemove)) {
			supportedBoardSet.remove(boardToRemove);
		}

	}


	/**
	 * 
	 * @return The list of online servers to access resources
	 */
	public ArrayList<String> getListServers() {
		// The live list is returned, so callers' changes affect this singleton.
		return listServers;
	}

	/**
	 * Sets the list of online servers to access resources
	 * @param listServers
	 */
	public void setListServers(ArrayList<String> listServers) {
		this.listServers = listServers;
	}

	
	/**
	 * Gets a Board from its name.
	 * 
	 * @param boardName the board name
	 * @return the associated board in the database if it exists
	 */
	public Board getBoardFromDb(String boardName) {
		//Search for obsolete ones too
		if (boardName != null && !boardName.isEmpty()) {
			for (Board board:getSupportedBoardSet(true)) {
				if (boardName.equals(board.getName())) {
					return board;
				}
			}
		}
		return null;
	}
	
	/**
	 * Gets a Mcu from its name.
	 * @param mcuName The Mcu name
	 * @return The corresponding Mcu
	 */
	public Mcu getMcu(String mcuName) {
		//Search for obsolete ones too
		if (mcuName != null && !mcuName.isEmpty()) {
			for (Mcu mcu:getSupportedMcuSet(true)) {
				// Matching is case-insensitive, and the first match in hash order is returned when
				// names collide.
				if (mcu.getName().toLowerCase().equals(mcuName.toLowerCase())) {
					return mcu;
				}
			}
		}
		return null;
	}

	/**
	 * Gets a Mcu from its id (id is unique).
	 * @param mcuId the Mcu ID to search for
	 * @return the associated MCU part if exists in base, null otherwise
	 */
	public Mcu getMcuFromId(String mcuId) {
		if (mcuId != null && !mcuId.isEmpty()) {
			for (Mcu mcu:getSupportedMcuSet(true)) {
				// Ids are compared exactly, unlike the name lookups.
				if (mcu.getId().equals(mcuId)) {
					return mcu;
				}
			}
		}
		return null;
	}

	/**
	 * Gets a Family from its name.
	 * @param familyName The Family name
	 * @return The corresponding family
	 */
	public Family getFamily(String familyName) {
		//Search for obsolete ones too
		if (familyName != null && !familyName.isEmpty()) {
			for (Family family:getSupportedFamilySet(true)) {
				if (family.getName().toLowerCase().equals(familyName.toLowerCase())) {
					return family;
				}
			}
		}
		return null;
	}

	/**
	 * Gets a Family from its id (id is unique).
	 * @param familyId the Family ID to search for
	 * @return the associated family part if exists in base, null otherwise
	 */
	public Family getFamilyFromId(String familyId) {
		if (familyId != null && !familyId.isEmpty()) {
			for (Family family:getSupportedFamilySet(true)) {
				if (family.getId().equals(familyId)) {
					return family;
				}
			}
		}
		return null;
	}

	public Set<ITargetPart> getListSupportedTargetParts(boolean includingObsoleteOnes) {

		Set<ITargetPart> targetSet = new HashSet<ITargetPart>();
		targetSet.addAll(getSupportedFamilySet(includingObsoleteOnes));
		targetSet.addAll(getSupportedBoardSet(includingObsoleteOnes));
		targetSet.addAll(getSupportedMcuSet(includingObsoleteOnes));
		return targetSet;
	}

	/**
	 * Gets the cfg file for a given board for global OpenOCD Script dedicated to build board
	 * @param board the board to get the associated script for
	 * @return the OpenOCD configuration file to use for the given board
	 */
	private File getCustomBoardOpenOCDGlobalScriptFile(Board board) {
		File script = null;
		if (board != null && board.isCustom()) {
			String pathToScript = MCUIdePlugin.getCustomBoardOpenOCDScriptLocation();
			File scriptDir = new File(pathToScript);
			if (scriptDir.exists()) {
				// for each file
				for (File scriptFile : scriptDir.listFiles()) {
					if (scriptFile.getName().endsWith(".cfg")) {
						//Compare the file name formatted (maybe to adapt/remove if new different format policy is chosen)
						if (formattedStr(FileUtils.stripExtension(scriptFile.getName()))
								.equals(formattedStr(board.getName()))) {
							script = scriptFile;
						}
					}
				}
			}
		}
		return script;
	}

	/**
	 * A string formatter to create cfg file names (currently used for global OpenOCD Script dedicated to build custom board)
	 * @param input the name to format
	 * @return the lower-cased input without non-word characters and underscores
	 */
	//TODO : Define a lot of caracters to remove from names
	public static String formattedStr(String input) {
		// For example, "My-Board_V2" becomes "myboardv2". \W already keeps underscores, so the
		// second pass strips them.
		return input.toLowerCase().replaceAll("\\W", "")
				.replaceAll("_", "");
	}
	
	
	
	/*****************************************************************************************************************/
	/*** Test oriented features and methods, not to use outside MCU E4 plugin test                                 ***/
	/*****************************************************************************************************************/
	
	/**
	 * <p>
	 * FIXME: Test oriented feature!!!
	 * </p>
	 * <p>
	 * Internal method used by junit tests to set the .xml board definition file to load
	 * if the default resources path is not the good one.
	 * </p>
	 * @param supportedTargetsBoardDefFile
	 */
	public static void setTestOrientedSupportedTargetsBoardDefFile(File supportedTargetsBoardDefFile) {
		testOrientedSupportedTargetsBoardDefFile = supportedTargetsBoardDefFile;
		//To reset singleton with updated data
		resource = null;
	}
	
	/**
	 * FIXME: Test oriented feature!!!
	 * <p>
	 * Internal method used by junit tests to set the custom board repository.
	 * </p>
	 * @param customBoardRepository
	 */
	public static void setTestOrientedCustomBoardRepository(File customBoardRepository) {
		testOrientedCustomBoardRepository = customBoardRepository;
		//To reset singleton with updated data
		resource = null;
	}

	/**
	 * FIXME: Test oriented feature!!!
	 * <p>
	 * Internal method used by junit tests to set the resources back door repository.
	 * </p>
	 * @param resourcesBackDoorRepository
	 */
	public static void setTestOrientedResourcesBackDoorRepository(File resourcesBackDoorRepository) {
		testOrientedResourcesBackDoorRepository = resourcesBackDoorRepository;
		//To reset singleton with updated data
		resource = null;
	}

}
