package fr.ac6.mcu.ide.core;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.parser.TargetsParser;
import fr.ac6.mcu.ide.ui.dialogs.targetdefinition.SelectTargetDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Shell;

/**
 * Reads and sets the target (board and MCU) of a project or of one of its configurations. The
 * target is kept by name in the tool-chain's board and MCU options; a board defined by a file in
 * the project precedes the database board of the same name.
 */
public class MCUIdeProjectTargetPartsManager {

	/** What the board is used for, which decides what a valid board must define */
	public enum BoardUsageType {
		/**
		 * Passed to Board.isUsageCompliant, which decides whether a board counts as valid for this
		 * use.
		 */
		PRJ_BUILD, NEW_PRJ_SETUP, PRJ_DEBUG
	}

	/**
	 * Both options are found by super-class id, so an option derived from these ids matches
	 * whatever its own id is.
	 */
	public static final String MCU_OPTION_ID = "fr.ac6.managedbuild.option.gnu.cross.mcu"; //$NON-NLS-1$
	public static final String BOARD_OPTION_ID = "fr.ac6.managedbuild.option.gnu.cross.board"; //$NON-NLS-1$

	private final IProject project;
	/**
	 * Boards failing isUsageCompliant for this usage are reported as absent by getBoard and left
	 * out of getAllLocalBoardMap.
	 */
	private final BoardUsageType usage;

	public MCUIdeProjectTargetPartsManager(IProject project, BoardUsageType usage) {
		this.project = project;
		this.usage = usage;
	}

	/**
	 * @param buildObject a configuration, or a tool-chain or tool of one
	 */
	public MCUIdeProjectTargetPartsManager(IBuildObject buildObject, BoardUsageType usage) {
		// The project stays null when the object leads to no configuration, or its managed project
		// has no owner; the local-board lookups then find nothing.
		IConfiguration configuration = getConfiguration(buildObject);
		IResource owner = configuration != null && configuration.getManagedProject() != null
				? configuration.getManagedProject().getOwner() : null;
		this.project = owner != null ? owner.getProject() : null;
		this.usage = usage;
	}

	/**
	 * A tool's parent may be a tool-chain, hence the recursion: tool, then tool-chain, then
	 * configuration. Any other object yields null.
	 */
	private static IConfiguration getConfiguration(IBuildObject buildObject) {
		if (buildObject instanceof IConfiguration) {
			return (IConfiguration) buildObject;
		} else if (buildObject instanceof IToolChain) {
			return ((IToolChain) buildObject).getParent();
		} else if (buildObject instanceof ITool) {
			return getConfiguration(((ITool) buildObject).getParent());
		}
		return null;
	}

	private IConfiguration getDefaultConfiguration() {
		IManagedBuildInfo info = project != null ? ManagedBuildManager.getBuildInfo(project) : null;
		return info != null ? info.getDefaultConfiguration() : null;
	}

	/**
	 * Null when the configuration, its tool-chain or the option is missing, or when the value
	 * cannot be read as a string.
	 */
	private static String getOptionValue(IConfiguration configuration, String optionId) {
		IOption option = configuration != null && configuration.getToolChain() != null
				? configuration.getToolChain().getOptionBySuperClassId(optionId) : null;
		try {
			return option != null ? option.getStringValue() : null;
		} catch (BuildException e) {
			return null;
		}
	}

	/** The MCU of the project's default configuration */
	public Mcu getMcu() {
		return getMcu(getDefaultConfiguration(), false);
	}

	/**
	 * @return the MCU named by the configuration, else the MCU of its board, or null
	 */
	public Mcu getMcu(IBuildObject buildObject, boolean askUser) {
		IConfiguration configuration = getConfiguration(buildObject);
		Mcu mcu = MCUIdeResources.getInstance().getMcu(getOptionValue(configuration, MCU_OPTION_ID));
		// An unset or unknown MCU name falls back to the MCU of the configuration's board.
		if (mcu == null) {
			Board board = getBoard(configuration);
			mcu = board != null ? board.getMcu() : null;
		}
		return mcu;
	}

	/** The board of the project's default configuration */
	public Board getBoard() {
		return getBoard(getDefaultConfiguration());
	}

	/**
	 * @return the board named by the configuration: the project's own definition, else the
	 *         database one, else the generic board of the configuration's MCU; null when none
	 */
	public Board getBoard(IConfiguration configuration) {
		String boardName = getOptionValue(configuration, BOARD_OPTION_ID);
		// An unset board option means no board, even when an MCU is set.
		if (boardName == null || boardName.isEmpty()) {
			return null;
		}
		Board board = getLocalBoard(boardName);
		if (board == null) {
			board = MCUIdeResources.getInstance().getBoardFromDb(boardName);
		}
		if (board == null) {
			Mcu mcu = MCUIdeResources.getInstance().getMcu(getOptionValue(configuration, MCU_OPTION_ID));
			// A generic board name gives a bare board bound to the configured MCU. Without a known
			// MCU, the name resolves to nothing.
			if (mcu != null && Board.getGenericNameSet().contains(boardName)) {
				board = new Board();
				board.setMcuId(mcu.getId());
			}
		}
		return board != null && board.isUsageCompliant(usage) ? board : null;
	}

	/**
	 * Asks the user for a target and stores it in the configuration.
	 * 
	 * @param save whether the project's build information is saved afterwards
	 * @return the chosen board, or null if the user cancelled
	 */
	public Board applyBoard(IConfiguration configuration, Shell shell, boolean save) {
		SelectTargetDialog dialog = new SelectTargetDialog(shell, false, project);
		// Cancelling, or picking a board whose MCU is unknown, leaves the configuration untouched.
		if (!dialog.open() || dialog.getBoard() == null || dialog.getBoard().getMcu() == null) {
			return null;
		}
		Board board = dialog.getBoard();
		try {
			// Both values are stored by name, the form that getMcu and getBoard resolve back.
			configuration.getToolChain().getOptionBySuperClassId(MCU_OPTION_ID).setValue(board.getMcu().getName());
			configuration.getToolChain().getOptionBySuperClassId(BOARD_OPTION_ID).setValue(board.getName());
		} catch (BuildException e) {
			MCUIdePlugin.log(e);
			return null;
		}
		// Without a project the options are changed but not saved.
		if (save && project != null) {
			ManagedBuildManager.saveBuildInfo(project, true);
		}
		return board;
	}

	/** The board that the project's own definition file of this name describes, or null */
	public Board getLocalBoard(String boardName) {
		if (project == null || boardName == null) {
			return null;
		}
		// Board "X" is defined by X.xml at the project root.
		IFile file = project.getFile(boardName + ".xml"); //$NON-NLS-1$
		Board board = file.exists() ? readBoard(file) : null;
		// The file is ignored when its first board has another name, so renaming the file does not
		// rename the board.
		return board != null && boardName.equals(board.getName()) ? board : null;
	}

	/** Deletes the project's own definition file of the board */
	public void removeLocalBoard(Board board) {
		IFile file = project.getFile(board.getName() + ".xml"); //$NON-NLS-1$
		try {
			file.delete(true, new NullProgressMonitor());
		} catch (CoreException e) {
			MCUIdePlugin.log(e);
		}
	}

	/**
	 * @return the boards defined by the project's own definition files, with their file
	 */
	public Map<Board, IFile> getAllLocalBoardMap(boolean includingObsoleteOnes) {
		Map<Board, IFile> boards = new HashMap<>();
		try {
			// A missing or closed project gives an empty map.
			if (project == null || !project.isAccessible()) {
				return boards;
			}
			for (IResource member : project.members()) {
				// Only root-level .xml files are read; those that are not target definitions are
				// dropped by readBoard.
				if (member instanceof IFile && "xml".equals(member.getFileExtension())) { //$NON-NLS-1$
					Board board = readBoard((IFile) member);
					if (board != null && board.isUsageCompliant(usage) && (includingObsoleteOnes
							|| !ITargetPart.MarketingStatus.OBSOLETE.equals(board.getMarketingStatus()))) {
						boards.put(board, (IFile) member);
					}
				}
			}
		} catch (CoreException e) {
			MCUIdePlugin.log(e);
		}
		return boards;
	}

	/** The custom board of a definition file, null if the file holds none */
	private static Board readBoard(IFile file) {
		try {
			// A file with no local location fails here, and the catch below turns that into null.
			TargetsParser parser = new TargetsParser(file.getLocation().toOSString());
			parser.parse();
			List<Board> boards = parser.getListBoards();
			if (boards.isEmpty()) {
				return null;
			}
			// Only the first board of the file counts. It is flagged custom to set it apart from
			// database boards.
			boards.get(0).setCustom(true);
			return boards.get(0);
		} catch (Exception e) {
			// not a target definition file
			return null;
		}
	}
}
