package fr.ac6.mcu.ide.process.internal;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.MCUIdeProjectTargetPartsManager;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.core.Memory;
import fr.ac6.mcu.utils.files.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

import org.eclipse.core.resources.IProject;

/**
 * Base project is which is an empty projects which is built for a specific board or a specific family.
 * <p>
 * Depending on the <b>new Project</b> wizzard data this base project may be used or not.
 * <p>
 * <b>BaseProjectManager</b> reads the information based on the wizzard data and depending on the project
 * type, choose to use or not a base project 
 *
 */

public class BaseProjectManager {


	public static void createProjectSkeleton(IProject project) throws IOException, URISyntaxException{
		File baseProjectFolder = findBaseProject(project);

		// No base project for this target means the project is left as it is.
		if(baseProjectFolder != null && baseProjectFolder.exists()){
			FileUtils.merge(baseProjectFolder, 
					new File(project.getLocation().toOSString()), false, false);	
		}
	}

	private static File findBaseProject(IProject project) throws URISyntaxException, IOException{
		String boardName = null;
		MCUIdeProjectTargetPartsManager infoRouter = 
				new MCUIdeProjectTargetPartsManager(project,MCUIdeProjectTargetPartsManager.BoardUsageType.NEW_PRJ_SETUP);

		Board board = infoRouter.getBoard();

		if(board != null){
			boardName = board.getName();
		}

		Mcu mcu = new MCUIdeProjectTargetPartsManager(project,MCUIdeProjectTargetPartsManager.BoardUsageType.NEW_PRJ_SETUP).getMcu();

		if(mcu != null){
			String mcuName = mcu.getName();
			String familyId = mcu.getFamilyId();

			// first look into native resources folder
			// consider by default use family project
			File baseProjectDir = new File(MCUIdePlugin.getResourceLocation() +
					File.separatorChar + 
					MCUIdeResources.BASE_PROJECT_DIR);


			// A folder named exactly after the board takes precedence over the family folder.
			if(boardName != null){
				for (File baseProjectFolder : baseProjectDir.listFiles()) {
					if( baseProjectFolder.isDirectory() && 
							baseProjectFolder.getName().equals(boardName)){
						return baseProjectFolder;
					}
				}
			}
			String folderName = familyId;
			// stm32l1 base projects are split by flash size, so the folder becomes, for example,
			// "stm32l1_mdp" for a 0x40000 ROM.
			if(familyId.equals("stm32l1")){
				folderName += getLxSuffix(mcuName);
			}
			// The family folder is returned without checking that it exists; createProjectSkeleton
			// checks.
			return  new File(baseProjectDir, folderName);
		}	
		// Without an MCU there is no base project, even when a board is known.
		return null;
	}
	private static String getLxSuffix(String mcuName){
		Mcu mcu = MCUIdeResources.getInstance().getMcu(mcuName);
		for(Memory mem : mcu.getListMemories()){
			if(mem.getType().equals(Memory.Type.ROM)){
				// Sizes are compared as exact strings, so the first ROM entry with one of these
				// three sizes decides the suffix.
				if(mem.getSize().equals("0x60000")){
					return "_hd";
				}else if(mem.getSize().equals("0x40000")){
					return "_mdp";
				}else if(mem.getSize().equals("0x20000")){
					return "_md";
				}
			}
		}
		// Any other size gives no suffix, so the plain family folder is used.
		return "";
	}
}
